/*
 * Full-screen overlay on which FingerPaintController draws its loupe, above the paint view.
 * PaintView creates it, passes itself in through setPaintView and forwards its invalidate and
 * visibility calls, so the loupe redraws whenever the paint view does. onDraw shifts the canvas
 * down 45dp and hands drawing to drawLoupeView only while a FingerPaintController is active and
 * isLoopVisible returns true, so with any other controller the view draws nothing.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;

import com.torvirex.Camly.utils.Utils;

public class LoupeView extends View {

    private PaintView paintView;

    public LoupeView(Context context) {
        super(context);
    }

    public void setPaintView(PaintView paintView) {
        this.paintView = paintView;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Uses a software layer on API 11 and above, as PaintView also does for itself.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Any Throwable from drawing is printed and swallowed, so a failed loupe draw does not
        // propagate out of onDraw.
        try {

            canvas.translate(0, Utils.dpToPx(45, getContext()));

            canvas.save();

            if (paintView != null
                    && paintView.getImageMatrix() != null
                    && paintView.getDrawable() != null
                    && paintView.getDrawable() instanceof BitmapDrawable) {

                Bitmap bitmap = ((BitmapDrawable) paintView.getDrawable()).getBitmap();
                if (bitmap != null && !bitmap.isRecycled() && paintView.getPaintController() instanceof FingerPaintController) {
                    FingerPaintController controller = ((FingerPaintController)paintView.getPaintController());
                    if(controller.isLoopVisible()) {
                        controller.drawLoupeView(canvas, bitmap, paintView.getImageMatrix());
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
