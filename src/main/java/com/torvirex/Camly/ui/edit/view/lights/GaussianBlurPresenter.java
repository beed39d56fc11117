package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Radial blur area: an ellipse, in bitmap coordinates, that stays sharp; outside it the picture
 * is blurred, with a soft edge between. Moved by scroll, sized by pinch, turned by rotation.
 */
public class GaussianBlurPresenter {

    /** The soft edge ends at this multiple of the sharp area's size. */
    protected static final float SOFT_EDGE = 1.5f;
    private static final float MIN_RADIUS = 8;

    protected float centerX;
    protected float centerY;
    protected float radiusX;
    protected float radiusY;
    protected float angleDegrees;
    protected boolean isAreaSet = false;

    protected Paint paintArea;
    private float strokeWidth = 2;

    public void onInit(Context context) {
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        paintArea = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintArea.setStyle(Paint.Style.STROKE);
        paintArea.setColor(Color.WHITE);
    }

    /**
     * Draws on a canvas in bitmap coordinates: the blurred region is cleared (DST_OUT), the sharp
     * area is kept.
     */
    public void onDrawMask(Canvas canvas) {
        if (!isAreaSet) {
            return;
        }
        canvas.save();
        moveToArea(canvas);
        canvas.scale(radiusX, radiusY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setShader(new RadialGradient(0, 0, SOFT_EDGE,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.BLACK},
                new float[]{0, 1 / SOFT_EDGE, 1}, Shader.TileMode.CLAMP));
        canvas.drawPaint(paint);
        canvas.restore();
    }

    protected void moveToArea(Canvas canvas) {
        canvas.translate(centerX, centerY);
        canvas.rotate(angleDegrees);
    }

    /**
     * Places the area in the middle of the picture the first time; an area already placed stays.
     */
    public void onResetMaskSize(Bitmap bm) {
        if (isAreaSet || bm == null) {
            return;
        }
        centerX = bm.getWidth() / 2f;
        centerY = bm.getHeight() / 2f;
        radiusX = Math.min(bm.getWidth(), bm.getHeight()) / 4f;
        radiusY = radiusX;
        isAreaSet = true;
    }

    public void onScale(ScaleGestureDetector detector, Bitmap bitmap) {
        float max = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float factor = detector.getScaleFactor();
        radiusX = Math.min(max, Math.max(MIN_RADIUS, radiusX * factor));
        radiusY = Math.min(max, Math.max(MIN_RADIUS, radiusY * factor));
    }

    public void onRotation(double angle, Point p1, Point p2, Bitmap bitmap) {
        angleDegrees += (float) Math.toDegrees(angle);
    }

    /**
     * distanceX/Y are screen pixels; the image matrix's scale turns them into bitmap pixels.
     */
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY, Bitmap bitmap, Matrix matrix) {
        float scale = matrix.mapRadius(1);
        if (scale <= 0) {
            return;
        }
        centerX = Math.min(bitmap.getWidth(), Math.max(0, centerX - distanceX / scale));
        centerY = Math.min(bitmap.getHeight(), Math.max(0, centerY - distanceY / scale));
    }

    /**
     * Draws the outline of the sharp area on a canvas in view coordinates.
     */
    public void onDrawArea(Canvas canvas, Matrix matrix, int alpha) {
        if (paintArea == null || !isAreaSet) {
            return;
        }
        canvas.save();
        canvas.concat(matrix);
        moveToArea(canvas);
        paintArea.setAlpha(alpha);
        paintArea.setStrokeWidth(strokeWidth / Math.max(0.0001f, matrix.mapRadius(1)));
        drawArea(canvas, paintArea);
        canvas.restore();
    }

    protected void drawArea(Canvas canvas, Paint paint) {
        canvas.drawOval(new RectF(-radiusX, -radiusY, radiusX, radiusY), paint);
    }
}
