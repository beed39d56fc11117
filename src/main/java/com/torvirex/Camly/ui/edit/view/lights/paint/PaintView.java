/*
 * ImageView that hosts the active PaintController and a LoupeView overlay. Every constructor runs
 * init, which adds the loupe to the EditActivity main layout, so the view's context must be an
 * EditActivity; the loupe is removed on detach and mirrors this view's invalidate and visibility
 * calls. onDraw replaces ImageView's own drawing with a dark fill and then hands canvas, bitmap
 * and image matrix to the controller. Touches go to both ImageView and the controller, and
 * LinePaintController is the starting tool.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.EditActivity;

public class PaintView extends ImageView {
    private PaintController paintController;
    private LoupeView loupeView;

    public PaintView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ((EditActivity)getContext()).getMainLayout().removeView(loupeView);
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // loupeView is null until init assigns it, so a call made before then only invalidates
        // this view.
        if(loupeView != null) {
            loupeView.invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        if(loupeView != null) {
            loupeView.setVisibility(visibility);
        }
    }

    public PaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PaintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        loupeView = new LoupeView(getContext());
        loupeView.setPaintView(this);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        ((EditActivity)getContext()).getMainLayout().addView(loupeView, params);

        // The starting controller; switchPaintController gives it this view and calls its init.
        switchPaintController(new LinePaintController());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    public void switchPaintController(PaintController newController) {
        if(paintController !=null) {
            paintController.recycle();
        }
        if(newController instanceof BasePaintController) {
            ((BasePaintController)newController).setPaintView(this);
        }
        paintController = newController;
        paintController.init(getContext());
        invalidate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Every constructor runs init, which sets paintController, so it is non-null here.
        paintController.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ImageView sees the event first, the controller gets it even when ImageView handled it,
        // and the event counts as consumed if either one handled it.
        boolean handledByView = super.onTouchEvent(event);
        boolean handledByController = false;
        if(paintController!=null) {
            handledByController = paintController.onTouchEvent(event, this);
        }

        return handledByView || handledByController;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PaintView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public PaintController getPaintController() {
        return paintController;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called, so nothing is drawn unless the drawable is a BitmapDrawable
        // with a live bitmap; then the dark rgb(35, 35, 35) fill covers the canvas before the
        // controller draws.
        if(getImageMatrix() != null
                && getDrawable() != null
                && getDrawable() instanceof BitmapDrawable) {

            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                canvas.drawColor(Color.rgb(35, 35, 35));

                if (paintController != null) {
                    paintController.draw(canvas, bitmap, getImageMatrix());
                }
            }
        }
    }
}
