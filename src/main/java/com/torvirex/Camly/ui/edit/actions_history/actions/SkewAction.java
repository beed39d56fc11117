/*
 * Applies a skew or perspective matrix to a bitmap. The transform is stored twice: as two corner
 * quads that applyTransform fits onto incoming points, and as a matrix normalized by the rect size
 * that applyWithOOM scales back to the bitmap's pixel size. The output is a white-filled copy of
 * the input size.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.torvirex.Camly.utils.UtilsRect;

public class SkewAction extends BaseAction{

    private PointF[] from = new PointF[4];
    private PointF[] to = new PointF[4];
    /**
     * Transient; applyWithOOM reads only matrixValues, which survives serialization.
     */
    private transient Matrix matrix = new Matrix();
    private float[] matrixValues = new float[9];
    private RectF bitmapRect = new RectF(0,0,1,1);

    @Override
    public PointF[] applyTransform(PointF[] points){

        Matrix matrix = UtilsRect.getMatrixPolyToPoly(from, points);

        points = UtilsRect.applayMatrixToPoints(to, matrix);

        return UtilsRect.clonePoints(points);
    }

    public void setTransformRotation(Matrix matrix, RectF bitmapRect){

        // From holds the rect corners and to holds them after the matrix; applyTransform fits from
        // onto the given points and moves to with the result.
        from = UtilsRect.rectToPoints(bitmapRect);
        to = UtilsRect.applayMatrixToPoints(from, matrix);
    }

    public void setResultMatrix(Matrix matrix, RectF bitmapRect){

        matrix = new Matrix(matrix);
        // Normalizes output to fractions of the rect. Example: with a 1000-wide rect, a 100
        // translation becomes 0.1, and applyWithOOM turns that into 200 on a 2000-wide bitmap.
        matrix.postScale(1/bitmapRect.width(), 1/bitmapRect.height());

        float[] values = new float[9];

        matrix.getValues(values);

        this.matrix = matrix;
        this.matrixValues = values;
        this.bitmapRect = bitmapRect;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {

        Bitmap result;

        // The copy keeps the input size, and the white fill shows wherever the skewed image does
        // not cover.
        result = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);

        Matrix drawMatrix = new Matrix();
        drawMatrix.setValues(matrixValues);
        drawMatrix.postScale(bitmap.getWidth(), bitmap.getHeight());

        canvas.concat(drawMatrix);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // The bitmap is drawn into bitmapRect's coordinates, which the concatenated matrix maps to
        // output pixels.
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), bitmapRect, paint);


        return result;
    }
}
