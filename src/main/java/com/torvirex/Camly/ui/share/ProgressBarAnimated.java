/*
 * Draws a progress bar whose filled part is covered by a repeating bitmap that scrolls sideways.
 * onAttachedToWindow starts a loop that invalidates the view about every 100 ms until
 * onDetachedFromWindow sets isDetached. Each onDraw takes a horizontal shift from the clock, clips
 * to the filled width and tiles the bitmap loaded in init.
 */
package com.torvirex.Camly.ui.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

public class ProgressBarAnimated extends ProgressBar {
    int x = 0;
    private Drawable drawable;
    private float roundRadius;
    private int bgColor = Color.parseColor("#586678");
    private Paint paint = new Paint();
    private RectF rect = new RectF();

    public ProgressBarAnimated(Context context) {
        super(context);
        init();
    }

    public ProgressBarAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProgressBarAnimated(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ProgressBarAnimated(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The share_progress drawable must be a BitmapDrawable, since it is cast without a check. With
     * a max of 0, only the superclass draws.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.onDraw(canvas);
        }

        if(getMax() != 0) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            int height = getHeight();
            int width = getWidth();
            // Integer scale, at least 1. A 20 x 30 bitmap in a 45 px tall view gives scale 1, so
            // each tile is drawn 20 wide and 45 tall.
            int scale = Math.max(1, height / bitmap.getHeight());
            int itemWidth = bitmap.getWidth() * scale;
            int itemHeight = height;
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect dst = new Rect(0, 0, itemWidth, itemHeight);
            // Tiles move one pixel every 50 ms and wrap after one tile width, so a 20 px tile
            // returns to the same position every second.
            int shift = (int) ((System.currentTimeMillis() / 50) % itemWidth);
            shift = Math.min(shift, itemWidth);
            shift = Math.max(0, shift);

            // Filled width rounded to the nearest pixel: width 300, progress 40 and max 100 give
            // 120.
            int rightValue = (int) Math.round(1.0 * width * getProgress() / getMax());
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                canvas.clipRect(new Rect(0, 0, rightValue, height));
                // SRC_IN keeps tile pixels only where the superclass has already painted, inside
                // the software layer set in init.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            } else {
                // need to use rect before apply clipping path
                rect.set(0,0,getWidth(),getHeight());
                canvas.drawRoundRect(rect, roundRadius, roundRadius, paint);

                Path path = new Path();
                path.addRoundRect(rect, roundRadius, roundRadius, Path.Direction.CW);
                canvas.clipRect(new Rect(0, 0, rightValue, height));
                canvas.clipPath(path);
            }

            // One tile more than fits, plus the tile at i = -1, so the gap the shift opens on the
            // left is covered. A 300 px view with 20 px tiles draws tiles -1 through 15.
            int count = width / itemWidth + 1;
            for (int i = -1; i < count; i++) {
                dst.left = i * itemWidth + shift;
                dst.right = (i + 1) * itemWidth + shift;
                canvas.drawBitmap(bitmap, src, dst, paint);
            }
        }
    }

    private boolean isDetached = false;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isDetached = false;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                ProgressBarAnimated.this.postInvalidate();
                // Reposts itself on the main looper; after detach it stops at its next run, which
                // still invalidates once.
                if (!isDetached) {
                    new Handler(Looper.getMainLooper()).postDelayed(this, 100);
                }
            }
        };
        runnable.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        isDetached = true;
        super.onDetachedFromWindow();
    }

    /**
     * Runs from every constructor. The paint color and roundRadius are used only by the pre-API 11
     * drawing path.
     */
    private void init(){
        try{
            // setLayerType is available from API 11
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }catch(Throwable ex){
            ex.printStackTrace();
        }

        paint.setColor(bgColor);
        paint.setAntiAlias(true);

        // Round Corner for progress bitmap
        roundRadius = Utils.dpToPx(5f, getContext());

        drawable = getContext().getResources().getDrawable(R.drawable.share_progress);
    }
}
