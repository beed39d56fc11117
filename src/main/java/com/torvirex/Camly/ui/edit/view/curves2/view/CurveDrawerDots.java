/*
 * Draws the curve for free anchor editing. It replaces the section grid with a fixed
 * three-by-three grid, shows no labels, and draws the anchor dots after the base drawing so they
 * sit over the curve.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class CurveDrawerDots extends CurveDrawer {


    public CurveDrawerDots(final CurveModel model, final Context context) {
        super(model, context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // Anchors flagged as selected by the controller are drawn at the larger
        // pointWidthSelected.
        drawPoints(canvas, COLOR_POINT, COLOR_POINT_SELECTED, pointWidth, pointWidthSelected);
    }

    @Override
    protected void drawTexts(Canvas canvas, int colorText, float maxSize) {
        //none
    }

    @Override
    protected void drawGrid(final Canvas canvas, final int colorGrid, final float gridWidth) {
        if (paint == null) return;
        if (canvas == null) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gridWidth);
        paint.setColor(colorGrid);

        final float left = convertX01ToScreen(0); // left
        final float right = convertX01ToScreen(1.0f); // right

        final float top = convertY01ToScreen(1.0f); //top
        final float bottom = convertY01ToScreen(0); //bottom

        final RectF rect = new RectF(left, top, right, bottom);

        // Fixed at three regardless of sectionCount, giving two vertical and two horizontal lines
        // at one and two thirds of the plot.
        final int cellsCount = 3;

        for (int i = 1; i < cellsCount; i++) {
            final float x = rect.width() * i / (float) (cellsCount);
            canvas.drawLine(rect.left + x, rect.top, rect.left + x, rect.bottom, paint);
        }

        for (int i = 1; i < cellsCount; i++) {
            final float y = rect.height() * i / (float) (cellsCount);
            canvas.drawLine(rect.left, rect.top + y, rect.right, rect.top + y, paint);
        }

        paint.setPathEffect(dashEffect);
        paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        final Path p = new Path();
        p.moveTo(rect.left, rect.bottom);
        p.lineTo(rect.right, rect.top);

        canvas.drawPath(p, paint);

        // Cleared for the same reason as in the base grid, because the shared Paint draws the
        // border and curve afterwards.
        paint.setPathEffect(null);
    }
}
