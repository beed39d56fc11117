package com.torvirex.Camly.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Geometry of the crop quads that the edit history keeps. A quad is four corners in the order
 * top-left, top-right, bottom-right, bottom-left, most often in fractions of the picture.
 */
public class UtilsRect {

    public static PointF[] clonePoints(PointF[] points) {
        PointF[] result = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new PointF(points[i].x, points[i].y);
        }
        return result;
    }

    public static PointF[] createStartRect10() {
        return rectToPoints(new RectF(0, 0, 1, 1));
    }

    public static PointF[] rectToPoints(RectF rect) {
        return new PointF[]{
                new PointF(rect.left, rect.top),
                new PointF(rect.right, rect.top),
                new PointF(rect.right, rect.bottom),
                new PointF(rect.left, rect.bottom)};
    }

    private static float[] toArray(PointF[] points) {
        float[] result = new float[points.length * 2];
        for (int i = 0; i < points.length; i++) {
            result[i * 2] = points[i].x;
            result[i * 2 + 1] = points[i].y;
        }
        return result;
    }

    /**
     * The matrix that takes the four corners of src onto those of dst.
     */
    public static Matrix getMatrixPolyToPoly(PointF[] src, PointF[] dst) {
        Matrix matrix = new Matrix();
        matrix.setPolyToPoly(toArray(src), 0, toArray(dst), 0, 4);
        return matrix;
    }

    public static PointF[] applayMatrixToPoints(PointF[] points, Matrix matrix) {
        float[] values = toArray(points);
        matrix.mapPoints(values);
        PointF[] result = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new PointF(values[i * 2], values[i * 2 + 1]);
        }
        return result;
    }

    public static double distance(PointF a, PointF b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }

    public static PointF[] getScaled(PointF[] points, int width, int height) {
        PointF[] result = new PointF[points.length];
        for (int i = 0; i < points.length; i++) {
            result[i] = new PointF(points[i].x * width, points[i].y * height);
        }
        return result;
    }

    /**
     * Cuts the quad, given in fractions of the bitmap, out of it and straightens it into an upright
     * bitmap whose width is the quad's edge 0-1 and whose height is its edge 0-3.
     */
    public static Bitmap cropBitmap(PointF[] quad, Bitmap bitmap) {
        PointF[] scaled = getScaled(quad, bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, (int) Math.round(distance(scaled[0], scaled[1])));
        int height = Math.max(1, (int) Math.round(distance(scaled[0], scaled[3])));
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = getMatrixPolyToPoly(scaled, rectToPoints(new RectF(0, 0, width, height)));
        new Canvas(result).drawBitmap(bitmap, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }
}
