/*
 * Renders a CurveModel onto a canvas in layers: shadow frame, grid, frame, then the sampled curve
 * and control points. When isShadowEnable is set, a darker pass is drawn under the curve and
 * points. All drawing maps model coordinates in 0–1 to pixels through convertX01ToScreen and
 * convertY01ToScreen. These use the padding and view size fields and flip y so that 0 is at the
 * bottom. One Paint is shared, and each helper sets the style, width and color it needs before
 * drawing, so no helper relies on what the previous one left behind.
 */
package com.torvirex.Camly.ui.edit.view.curves.view;

import com.torvirex.Camly.ui.edit.view.curves2.view.CurvePoint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.annotation.FloatRange;

import com.torvirex.Camly.utils.Utils;

import java.util.List;

public class CurveDrawer {
    private final static int COLOR_BORDER = Color.WHITE;
    private final static int COLOR_GRID = Color.parseColor("#80ffffff");
    private final static int COLOR_LINE = Color.WHITE;
    private final static int COLOR_POINT = Color.WHITE;
    private final static int COLOR_POINT_SELECTED = Color.WHITE;
    private final static int COLOR_SHADOW = Color.parseColor("#63000000");
    private final static int COLOR_SHADOW_BORDER = Color.parseColor("#63000000");

    /**
     * Sizes are in dp; the constructor converts each to pixels once through Utils.dpToPx, storing
     * the result in the matching instance field.
     */
    private final static float STROKE_WIDTH = 3;
    private final static float POINT_WIDTH = 11;
    private final static float POINT_WIDTH_SELECTED = 18;
    private final static float BORDER_WIDTH = 2;
    private final static float BORDER_SHADOW_WIDTH = 6;
    private final static float GRID_WIDTH = 1;

    private final static float PADDING_BASE = 0;

    private final float strokeWidth;
    private final float pointWidth;
    private final float pointWidthSelected;
    private final float borderWidth;
    private final float borderShadowWidth;
    private final float gridWidth;

    private CurveModel model;
    private Paint paint;

    private boolean isShadowEnable = true;

    private float paddingBottom = PADDING_BASE;
    private float paddingLeft = PADDING_BASE;
    private float paddingRight = PADDING_BASE;
    private float paddingTop = PADDING_BASE;

    /**
     * These start at 1 and are overwritten from the canvas on each draw.
     */
    private float viewHeight = 1;
    private float viewWidth = 1;

    /**
     * One reused path, reset in each drawCurve call rather than allocated per frame.
     */
    private Path curvePath = new Path();

    /**
     * Number of grid cells per side; 0 or 1 draws no inner lines.
     */
    private int sectionCount = 0;

    public CurveDrawer(CurveModel model, Context context) {
        this.model = model;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        strokeWidth = Utils.dpToPx(STROKE_WIDTH, context);
        pointWidth = Utils.dpToPx(POINT_WIDTH, context);
        pointWidthSelected = Utils.dpToPx(POINT_WIDTH_SELECTED, context);
        borderWidth = Utils.dpToPx(BORDER_WIDTH, context);
        borderShadowWidth = Utils.dpToPx(BORDER_SHADOW_WIDTH, context);
        gridWidth = Utils.dpToPx(GRID_WIDTH, context);

        // Padding starts from PADDING_BASE, converted like the sizes; the view replaces it with
        // its own padding before each draw.
        paddingBottom = Utils.dpToPx(PADDING_BASE, context);
        paddingLeft = Utils.dpToPx(PADDING_BASE, context);
        paddingRight = Utils.dpToPx(PADDING_BASE, context);
        paddingTop = Utils.dpToPx(PADDING_BASE, context);
    }

    public void setModel(CurveModel model) {
        this.model = model;
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
    }

    public void setViewWidth(float viewWidth) {
        this.viewWidth = viewWidth;
    }

    public void setViewHeight(float viewHeight) {
        this.viewHeight = viewHeight;
    }

    /**
     * The call order sets the layering, since later calls paint over earlier ones, so the curve
     * and points end up above the grid and frame.
     */
    public void draw(Canvas canvas) {
        if (paint == null){
            return;
        }
        if (canvas == null){
            return;
        }

        // The canvas size replaces whatever setViewWidth and setViewHeight stored, so the mapping
        // uses the canvas dimensions.
        viewHeight = canvas.getHeight();
        viewWidth = canvas.getWidth();


        drawBorderShadow(canvas, COLOR_SHADOW_BORDER, borderShadowWidth);
        drawGrid(canvas, COLOR_GRID, gridWidth);
        drawBorder(canvas, COLOR_BORDER, borderWidth);

        if (isShadowEnable) {
            // Shadow strokes and dots are 3 px wider than the white ones drawn over them, leaving
            // a 1.5 px dark rim on each side.
            drawCurve(canvas, COLOR_SHADOW, strokeWidth + 3);
            drawPoints(canvas, COLOR_SHADOW, COLOR_SHADOW, pointWidth + 3, pointWidthSelected + 3);
        }

        drawCurve(canvas, COLOR_LINE, strokeWidth);
        drawPoints(canvas, COLOR_POINT, COLOR_POINT_SELECTED, pointWidth, pointWidthSelected);
    }


    /**
     * Draw a frame
     */
    private void drawBorder(Canvas canvas, int colorBorder, float borderWidth){
        if (paint == null){
            return;
        }
        if (canvas == null){
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(colorBorder);

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        // Top uses y=1 because convertY01ToScreen flips the axis.
        float top = convertY01ToScreen(1);
        float bottom  = convertY01ToScreen(0);

        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Draw a shadow frame
     */
    private void drawBorderShadow(Canvas canvas, int colorBorder, float borderWidth){
        if (paint == null){
            return;
        }
        if (canvas == null){
            return;
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(colorBorder);

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        float top = convertY01ToScreen(1);
        float bottom  = convertY01ToScreen(0);

        // The frame is grown outward by half the stroke width, so the inner edge of this stroke
        // lies on the frame line and the shadow spreads outward.
        left -= borderWidth/2;
        right += borderWidth/2;
        top -= borderWidth/2;
        bottom  += borderWidth/2;

        canvas.drawRect(left, top, right, bottom, paint);
    }

    /**
     * Draw grid
     */
    private void drawGrid(Canvas canvas, int colorBorder, float gridWidth){
        if (paint == null){
            return;
        }
        if (canvas == null){
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gridWidth);
        paint.setColor(colorBorder);

        float left = convertX01ToScreen(0);
        float right = convertX01ToScreen(1);
        float top = convertY01ToScreen(1);
        float bottom  = convertY01ToScreen(0);

        RectF rect = new RectF(left, top, right, bottom);

        // Draws sectionCount - 1 lines per axis. Example: 3 sections across a 300 px frame
        // starting at 0 put vertical lines at 100 and 200.
        for (int i = 1; i < sectionCount; i++) {
            float shift = rect.width() * i / sectionCount;
            canvas.drawLine(rect.left + shift, rect.top, rect.left + shift, rect.bottom, paint);
        }

        for (int i = 1; i < sectionCount; i++) {
            float shift = rect.height() * i / sectionCount;
            canvas.drawLine(rect.left, rect.top + shift, rect.right, rect.top + shift, paint);
        }
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    /**
     * Convert 0-1 float to screen point, with padding
     */
    private float convertX01ToScreen(@FloatRange(from = 0, to = 1) float val01){
        // Example: paddingLeft 10, paddingRight 0 and viewWidth 210 map 0.5 to 10 + 0.5 * 200 =
        // 110.
        return paddingLeft + val01*(viewWidth - paddingLeft - paddingRight);
    }

    /**
     * Convert 0-1 float to screen point, with padding, bottom is 0
     */
    private float convertY01ToScreen(@FloatRange(from = 0, to = 1) float val01){
        // Flips y, so 1 maps to paddingTop and 0 to viewHeight - paddingBottom. With no padding
        // and a height of 400, 0.25 maps to 300.
        return paddingTop + (1-val01)*(viewHeight - paddingTop - paddingBottom);
    }

    /**
     * Draw curve on canvas
     */
    private void drawCurve(Canvas canvas, int color, float strokeWidth){
        if (paint == null){
            return;
        }
        if (curvePath == null){
            return;
        }
        if (model == null){
            return;
        }
        if (canvas == null){
            return;
        }
        if (model.getCurveLinePoints() == null){
            return;
        }
        if (model.getCurveLinePoints().size() <= 0){
            return;
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);

        // draw

        List<PointF> points = model.getCurveLinePoints();

        PointF firstPoint = points.get(0);
        curvePath.reset();
        float x = convertX01ToScreen(firstPoint.x);
        float y = convertY01ToScreen(firstPoint.y);
        // The path starts at the first sample, and the loop below also starts at index 0, so the
        // polyline begins with a zero-length segment.
        curvePath.moveTo(x, y);
        for (int i = 0; i < points.size(); i++) {

            PointF point = points.get(i);

            x = convertX01ToScreen(point.x);
            y = convertY01ToScreen(point.y);
            curvePath.lineTo(x, y);
        }

        canvas.drawPath(curvePath, paint);
    }

    private void drawPoints(
            Canvas canvas,
            int colorFree,
            int colorSelected,
            float pointWidth,
            float pointWidthSelected){
        if (paint == null){
            return;
        }
        if (model == null){
            return;
        }
        if (canvas == null){
            return;
        }
        if (model.getPoints() == null){
            return;
        }
        if (model.getPoints().size() <= 0){
            return;
        }

        // Points are filled discs, so the stroke width is reset and the style switched to FILL.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        // draw

        List<CurvePoint> points = model.getPoints();

        for (int i = 0; i < points.size(); i++) {
            CurvePoint point = points.get(i);

            float x, y, r;
            int color;
            boolean isSelected = point.isSelected;

            x = convertX01ToScreen(point.x);
            y = convertY01ToScreen(point.y);
            // A selected point gets the larger size and the selected color; the size is a
            // diameter, halved into the radius for drawCircle.
            r = isSelected ? pointWidthSelected : pointWidth;
            color = isSelected ? colorSelected : colorFree;
            paint.setColor(color);
            canvas.drawCircle(x, y, r / 2, paint);
        }
    }
}
