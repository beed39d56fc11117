package com.torvirex.Camly.ui.edit.view.mask;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

/**
 * A mask whose window is the opaque part of an image: the colour covers everything else. The image
 * is released with recycleDrawable once the mask has been drawn.
 */
public class MaskDrawableImage extends MaskDrawable {

    private Bitmap window;

    public MaskDrawableImage(Bitmap window) {
        super(SHAPE_RECT);
        this.window = window;
    }

    @Override
    public void draw(Canvas canvas) {
        int layer = canvas.saveLayer(null, null);
        canvas.drawPaint(paint);
        if (window != null && !window.isRecycled()) {
            Paint cut = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            cut.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(window, new Rect(0, 0, window.getWidth(), window.getHeight()), getBounds(), cut);
        }
        canvas.restoreToCount(layer);
    }

    public void recycleDrawable() {
        if (window != null && !window.isRecycled()) {
            window.recycle();
        }
        window = null;
    }
}
