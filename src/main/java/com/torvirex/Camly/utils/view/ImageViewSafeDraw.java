/*
 * ImageView that skips drawing when its bitmap drawable holds no bitmap or a recycled one, and
 * catches anything thrown while drawing.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewSafeDraw extends ImageView {

    public ImageViewSafeDraw(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImageViewSafeDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewSafeDraw(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (this.getDrawable() != null && this.getDrawable() instanceof BitmapDrawable) {
                // A bitmap drawable is drawn only while its bitmap is present and not recycled; a
                // null drawable or any other drawable type goes to the else branch and draws
                // normally.
                if (((BitmapDrawable) this.getDrawable()).getBitmap() != null && !((BitmapDrawable) this.getDrawable()).getBitmap().isRecycled()) {
                    super.onDraw(canvas);
                }
            } else {
                super.onDraw(canvas);
            }
        } catch (Throwable e) {
            // Any Throwable, errors included, is printed and dropped, so a failed draw leaves that
            // frame empty instead of ending the app.
            e.printStackTrace();
        }
    }
}
