/*
 * Overrides the circular mask and outline with a straight band: the sharp region lies between two
 * parallel lines at the area's angle, and both sides fade into the blur.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

/**
 * Linear blur area: a band of half-width radiusY through the centre, at the area's angle, stays
 * sharp; both sides are blurred, with a soft edge.
 */
public class GaussianBlurPresenterLine extends GaussianBlurPresenter {

    @Override
    public void onDrawMask(Canvas canvas) {
        if (!isAreaSet) {
            return;
        }
        canvas.save();
        // Translating and rotating first makes the gradient's y axis perpendicular to the band.
        moveToArea(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // With radiusY 100, edge is 150. The stops 0.5 ± 1/3 fall at y ±100: the region inside
        // stays sharp, it fades to fully cleared at ±150, and the CLAMP mode keeps everything
        // beyond cleared.
        float edge = radiusY * SOFT_EDGE;
        paint.setShader(new LinearGradient(0, -edge, 0, edge,
                new int[]{Color.BLACK, Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK},
                new float[]{0, 0.5f - 0.5f / SOFT_EDGE, 0.5f + 0.5f / SOFT_EDGE, 1}, Shader.TileMode.CLAMP));
        // drawPaint covers the whole canvas. DST_OUT clears where the gradient is black and leaves
        // the transparent middle intact.
        canvas.drawPaint(paint);
        canvas.restore();
    }

    @Override
    protected void drawArea(Canvas canvas, Paint paint) {
        // Each line reaches 4×(radiusX+centerX+centerY) either way. For example, radiusX 100 and
        // centre (400,300) give 3200. The two lines mark the sharp band's edges at ±radiusY, not
        // the end of the soft edge.
        float length = (radiusX + centerX + centerY) * 4;
        canvas.drawLine(-length, -radiusY, length, -radiusY, paint);
        canvas.drawLine(-length, radiusY, length, radiusY, paint);
    }
}
