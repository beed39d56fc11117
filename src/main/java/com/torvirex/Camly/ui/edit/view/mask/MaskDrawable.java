/*
 * Draws a coloured cover with a shaped hole. The shape is fixed at construction, setColor sets the
 * paint, and draw builds the hole from the current bounds each time, filling everything outside
 * it.
 */
package com.torvirex.Camly.ui.edit.view.mask;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A coloured mask with a window of a plain shape: it fills everything it is drawn on with its
 * colour except the shape inside its bounds, where the photo shows through.
 */
public class MaskDrawable extends Drawable {

    /**
     * Any shape value other than OVAL or ROUND_RECT is drawn as a rectangle.
     */
    public static final int SHAPE_RECT = 0;
    public static final int SHAPE_OVAL = 1;
    public static final int SHAPE_ROUND_RECT = 2;

    private final int shape;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MaskDrawable(int shape) {
        this.shape = shape;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        // The window is rebuilt from the bounds on every draw, so a change to the bounds takes
        // effect on the next draw.
        RectF window = new RectF(getBounds());
        Path path = new Path();
        if (shape == SHAPE_OVAL) {
            path.addOval(window, Path.Direction.CW);
        } else if (shape == SHAPE_ROUND_RECT) {
            // The corner radius is an eighth of the shorter side. A 180x80 window gets 10.
            float radius = Math.min(window.width(), window.height()) / 8;
            path.addRoundRect(window, radius, radius, Path.Direction.CW);
        } else {
            path.addRect(window, Path.Direction.CW);
        }
        // Inverse fill paints everything outside the shape, leaving the window unpainted.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported translucent because the window lets the content beneath show through.
        return PixelFormat.TRANSLUCENT;
    }
}
