/*
 * Paints the curve editor: a grid of section lines with a dashed diagonal, a border, section
 * labels along the bottom, and the model's sampled curve as a polyline. All geometry lives in a
 * unit square with y pointing up and is mapped to pixels using the paddings and the canvas size
 * read at the start of each draw. One Paint is shared, so each step sets its own style, width and
 * colour, and the grid clears its dash effect when done. Anchor dots come only from subclasses,
 * through drawPoints.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.FloatRange;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

import java.util.List;

public class CurveDrawer {

    private static final int COLOR_GRID = Color.parseColor("#7fffffff");
    private static final int COLOR_LINE = Color.WHITE;
    private static final int COLOR_BORDER = Color.WHITE;

    protected static final int COLOR_POINT = Color.WHITE;
    protected static final int COLOR_POINT_SELECTED = Color.WHITE;

    private static final int COLOR_TEXT = Color.parseColor("#ffffffff");

    private static final int COLOR_SHADOW = Color.parseColor("#63000000");
    private static final int COLOR_SHADOW_BORDER = Color.parseColor("#63000000");

    /**
     * These sizes are in dp; the constructor converts them to pixels for the final fields below.
     */
    private static final float STROKE_WIDTH = 3.0f;
    private static final float POINT_WIDTH = 11.0f;
    private static final float POINT_WIDTH_SELECTED = 18.0f;
    private static final float BORDER_WIDTH = 2.0f;
    private static final float BORDER_SHADOW_WIDTH = 6.0f;
    private static final float GRID_WIDTH = 1.0f;
    private static final float MAX_TEXT_SIZE = 13.0f;
    private static final float TEXT_PADDING_SIZE = 5.0f;

    private static final float PADDING_BASE = 0f;
    public static final int DASH_STROKE = 12;
    public static final int DASH_SPACE = 6;

    private final float strokeWidth;
    protected final float pointWidth;
    protected final float pointWidthSelected;
    private final float borderWidth;
    private final float borderShadowWidth;
    private final float gridWidth;
    private final float dashStroke;
    private final float dashSpace;
    private final float textPaddings;

    private boolean isShadowEnable = true;

    private int lineColor = Color.parseColor("#ffffffff");

    /**
     * Overwritten in pixels by the constructor, and again on every drawTexts call.
     */
    private float maxTextSize = 100;

    private float paddingBottom = PADDING_BASE;
    private float paddingLeft = PADDING_BASE;
    private float paddingRight = PADDING_BASE;
    private float paddingTop = PADDING_BASE;

    /**
     * Replaced by the canvas size on every draw, so the setters only affect conversions made
     * before the first draw.
     */
    private float viewHeight = 1;
    private float viewWidth = 1;

    private float aspectRation;


    protected Paint paint;
    private CurveModel model;

    private Path curvePath = new Path();

    /**
     * Dashes of DASH_STROKE dp separated by DASH_SPACE dp, used for the diagonal reference line.
     */
    protected PathEffect dashEffect;

    private String[] texts = {"Darks", "Shadows", "Midtones", "Highlights", "Lights"};
    /**
     * Stays zero until setSectionCount is called, which means no section lines and no labels.
     * Labels are read from texts by section index, so the count must not exceed five.
     */
    private int sectionCount = 0;

    public CurveDrawer(final CurveModel model, final Context context) {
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

        paddingBottom = Utils.dpToPx(PADDING_BASE, context);
        paddingLeft = Utils.dpToPx(PADDING_BASE, context);
        paddingRight = Utils.dpToPx(PADDING_BASE, context);
        paddingTop = Utils.dpToPx(PADDING_BASE, context);

        dashStroke = Utils.dpToPx(DASH_STROKE, context);
        dashSpace = Utils.dpToPx(DASH_SPACE, context);

        maxTextSize = Utils.dpToPx(MAX_TEXT_SIZE, context);
        textPaddings = Utils.dpToPx(TEXT_PADDING_SIZE, context);

        dashEffect = new DashPathEffect(new float[]{dashStroke, dashSpace}, 0);

        // The resource strings replace the default labels, and each array index is the section
        // index that drawTexts uses.
        final Resources res = context.getResources();
        texts = new String[5];
        texts[0] = res.getString(com.torvirex.camlypro.R.string.edit_tool_lights_curves_shadows);
        texts[1] = res.getString(com.torvirex.camlypro.R.string.edit_tool_lights_curves_darks);
        texts[2] = res.getString(com.torvirex.camlypro.R.string.edit_tool_lights_curves_midtones);
        texts[3] = res.getString(com.torvirex.camlypro.R.string.edit_tool_lights_curves_lights);
        texts[4] = res.getString(com.torvirex.camlypro.R.string.edit_tool_lights_curves_highlights);
    }

    public float getAspectRation() {
        return aspectRation;
    }

    public void setAspectRation(float aspectRation) {
        this.aspectRation = aspectRation;
    }

    public void setLineColor(int lineColor) {
        this.lineColor = lineColor;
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

    public void draw(Canvas canvas) {
        if (paint == null) return;
        if (canvas == null) return;

        viewHeight = canvas.getHeight();
        viewWidth = canvas.getWidth();

        // The call order sets the layering: grid and border first, then labels, then the curve on
        // top.
        drawGrid(canvas, COLOR_GRID, gridWidth);

        drawBorder(canvas, COLOR_GRID, gridWidth);

        drawTexts(canvas, COLOR_TEXT, gridWidth);

        if (isShadowEnable) {
        }

        drawCurve(canvas, lineColor, strokeWidth);
    }

    protected void drawTexts(Canvas canvas, int colorText, float maxSize) {
        if (paint == null) return;
        if (canvas == null) return;


        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(gridWidth);
        paint.setColor(colorText);

        final float left = convertX01ToScreen(0); // left
        final float right = convertX01ToScreen(1.0f); // right

        final float top = convertY01ToScreen(1.0f); //top
        final float bottom = convertY01ToScreen(0); //bottom
        final float ytop = convertY01ToScreen(0.1f);
        // Label size scales with the plot width, so 600 px wide gives 20 px before
        // drawTextAtCenter shrinks it to fit.
        maxTextSize = (right - left) / 30f;
        for (int i = 0; i < sectionCount; i++) {
            // Each label gets its section's horizontal span, inset by textPaddings on both sides,
            // and the bottom tenth of the plot from y = 0.1 down to 0.
            final float l = left + (((right - left) * i) / (float) (sectionCount)) + textPaddings; //left
            final float r = left + (((right - left) * (i + 1)) / (float) (sectionCount)) - textPaddings; //right

            final RectF rect = new RectF(l, ytop, r, bottom);
            drawTextAtCenter(texts[i], rect, maxTextSize, paint, canvas);
        }
    }

    private void drawTextAtCenter(String text, RectF rectForDraw, float maxTextSize, Paint paint, Canvas canvas) {
        // Shrinks the text from maxTextSize in 1 px steps until its bounds are smaller than the
        // box in both width and height, then draws it centred. The shared paint keeps the final
        // text size.
        paint.setStyle(Paint.Style.FILL);

        final Rect textRect = new Rect();
        float targetTextSize = maxTextSize;

        paint.setTextSize(targetTextSize);
        paint.getTextBounds(text, 0, text.length(), textRect);
        // уменьшаем размер шрифта, пока текст не поместится в прямоугольник
        while (textRect.width() >= rectForDraw.width() || textRect.height() >= rectForDraw.height()) {
            // Stops below 1 px, so a box too small for any size cannot keep the loop running.
            if (targetTextSize < 1) break;

            targetTextSize -= 1;

            paint.setTextSize(targetTextSize);
            paint.getTextBounds(text.toString(), 0, text.length(), textRect);
        }

        final int startX = (int) (rectForDraw.left + (rectForDraw.width() - textRect.width()) / 2f);
        // textRect.top is negative above the baseline, so this centres the glyph box vertically. A
        // 100 px box at top 900 with textRect.top -20 gives a baseline at 960, with the glyph
        // spanning 940 to 960.
        final int startY = (int) (rectForDraw.top + (rectForDraw.height() + textRect.top) / 2f - textRect.top);

        canvas.drawText(text, startX, startY, paint);
    }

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

        // Draws the section dividers only, not the outer edges: sectionCount 5 gives four lines at
        // 20, 40, 60 and 80 percent of the width.
        for (int i = 1; i < sectionCount; i++) {
            final float x = rect.width() * i / (float) (sectionCount);
            canvas.drawLine(rect.left + x, rect.top, rect.left + x, rect.bottom, paint);
        }

        // A dashed, double-width line from (0, 0) to (1, 1) marks the identity curve as a
        // reference.
        paint.setPathEffect(dashEffect);
        paint.setStrokeWidth(paint.getStrokeWidth() * 2.0f);
        final Path p = new Path();

        p.moveTo(rect.left, rect.bottom);
        p.lineTo(rect.right, rect.top);
        canvas.drawPath(p, paint);

        // The effect must be cleared, since the shared Paint would otherwise dash the border,
        // labels and curve.
        paint.setPathEffect(null);
    }

    private void drawBorder(Canvas canvas, int colorBorder, float borderWidth) {
        if (paint == null) return;
        if (canvas == null) return;


        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidth);
        paint.setColor(colorBorder);

        final float left = convertX01ToScreen(0); // left
        final float right = convertX01ToScreen(1.0f); // right

        final float top = convertY01ToScreen(1.0f); //top
        final float bottom = convertY01ToScreen(0); //bottom

        canvas.drawRect(left, top, right, bottom, paint);
    }

    public void setSectionCount(int sectionCount) {
        this.sectionCount = sectionCount;
    }

    //x - left 0, right - 1, y - bottom 0,  top - 1
    protected float convertX01ToScreen(@FloatRange(from = 0.0f, to = 1.0f) float x) {
        // Maps unit x to pixels inside the horizontal paddings: with width 600 and no padding, 0.5
        // maps to 300.
        return paddingLeft + (viewWidth - paddingLeft - paddingRight) * x;
    }

    //x - left 0, right - 1, y - bottom 0,  top - 1
    protected float convertY01ToScreen(@FloatRange(from = 0.0f, to = 1.0f) float y) {
        // y is flipped because screen y grows downward: with height 400 and no padding, 1 maps to
        // 0 and 0.25 to 300.
        return paddingTop + (viewHeight - paddingTop - paddingBottom) * (1.0f - y);
    }


    /**
     * Draws nothing when the model has no sampled points. The points are expected in the unit
     * square, as the controllers produce them.
     */
    private void drawCurve(final Canvas canvas, final int color, final float strokeWidth) {
        if (paint == null) return;
        if (curvePath == null) return;
        if (model == null) return;
        if (canvas == null) return;
        if (model.getCurveLinePoints() == null) return;
        if (model.getCurveLinePoints().size() <= 0) return;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);

        final List<PointF> curveLinePoints = model.getCurveLinePoints();

        PointF point;

        // The path is reused across frames and reset here. It starts at the first sample, and the
        // loop then draws to every sample, the first included.
        point = curveLinePoints.get(0);
        curvePath.reset();

        final float startXScr = convertX01ToScreen(point.x);
        final float startYScr = convertY01ToScreen(point.y);
        curvePath.moveTo(startXScr, startYScr);

        for (int i = 0; i < curveLinePoints.size(); i++) {
            point = curveLinePoints.get(i);
                float xScr = convertX01ToScreen(point.x);
                float yScr = convertY01ToScreen(point.y);
            curvePath.lineTo(xScr, yScr);
        }

        canvas.drawPath(curvePath, paint);
    }

    protected void drawPoints(final Canvas canvas,
                              final int colorFree,
                              final int colorSelected,
                              final float pointWidth,
                              final float pointWidthSelected) {
        if (paint == null) return;
        if (model == null) return;
        if (canvas == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 0) return;

        // Points are filled circles of diameter pointWidth or pointWidthSelected. Both default
        // colours are white, so selection shows through size alone.
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);

        final List<CurvePoint> curveLinePoints = model.getPoints();

        float pointWidthResult;
        int color = Color.WHITE;

        for (int i = 0; i < curveLinePoints.size(); i++) {
            CurvePoint curvePoint = curveLinePoints.get(i);
            final boolean isSelected = curvePoint.isSelected;

            final float xScr = convertX01ToScreen(curvePoint.x);
            final float yScr = convertY01ToScreen(curvePoint.y);

            pointWidthResult = isSelected ? pointWidthSelected : pointWidth;
            color = isSelected ? colorSelected : colorFree;

            paint.setColor(color);
            canvas.drawCircle(xScr, yScr, pointWidthResult / 2.0f, paint);
        }
    }
}
