/*
 * Applies gesture callbacks from RotateController to one shared android.graphics.Matrix. Rotation
 * and pinch scaling are pre-applied around the centre of initialRect, and scroll distances are
 * post-applied as a translation with a multiplier for each axis. The isMatrixEditEnable flag gates
 * all these edits. The setters store the Matrix and RectF they are given, so every later gesture
 * changes the caller's own objects.
 */
package com.torvirex.Camly.ui.edit.view.size.controller;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.torvirex.Camly.ui.edit.view.scale.RotateController;

public class MatrixController extends RotateController {

    /**
     * Edited in place by every gesture callback, and replaced only through setMatrix.
     */
    public Matrix matrix = new Matrix();
    /**
     * Only its centre is read; it is the pivot for rotation and scaling.
     */
    public RectF initialRect = new RectF();

    /**
     * Разрешает или запрещает редактирование матрицы: увеличить, уменьшить, повернуть, переместить
     */
    private boolean isMatrixEditEnable = true;

    /**
     * Перемещение по соответствующей оси домножается на соответствующий параметр
     */
    private float scaleXTranslate = 1;
    /**
     * With the default of 1 on both axes, the content follows the finger exactly.
     */
    private float scaleYTranslate = 1;

    public float getScaleXTranslate() {
        return scaleXTranslate;
    }

    public void setScaleXTranslate(float scaleXTranslate) {
        this.scaleXTranslate = scaleXTranslate;
    }

    public float getScaleYTranslate() {
        return scaleYTranslate;
    }

    public void setScaleYTranslate(float scaleYTranslate) {
        this.scaleYTranslate = scaleYTranslate;
    }

    public MatrixController(Context context) {
        super(context);
    }

    public boolean isMatrixEditEnable() {
        return isMatrixEditEnable;
    }

    public void setMatrixEditEnable(boolean matrixEditEnable) {
        isMatrixEditEnable = matrixEditEnable;
    }

    @Override
    public void onRotation(double angle, Point p1, Point p2) {
        if (isMatrixEditEnable) {
            float[] values = new float[9];
            matrix.getValues(values);
            double res = angle;
            double mul = values[Matrix.MSCALE_X] * values[Matrix.MSCALE_Y];
            if (mul < 0) {
                res = -1 * angle;
            }
            res = Math.toDegrees(res);
            matrix.preRotate((float) res, initialRect.centerX(), initialRect.centerY());
        }
    }

    /**
     * Lets the two axes be scaled separately, around the same pivot as the pinch gesture.
     */
    public void onScale(float scaleFactorX, float scaleFactorY) {
        if (isMatrixEditEnable) {
            matrix.preScale(scaleFactorX, scaleFactorY, initialRect.centerX(), initialRect.centerY());
        }
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (isMatrixEditEnable) {
            float scaleFactor = detector.getScaleFactor();
            matrix.preScale(scaleFactor, scaleFactor, initialRect.centerX(), initialRect.centerY());
        }
        // Returns true even when editing is disabled, so the scale gesture keeps going.
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (isMatrixEditEnable) {
            // Scroll distances are the old position minus the new one, so they are negated. For
            // example, distanceX 10 with scaleXTranslate 2 moves the content by -20. postTranslate
            // works in screen space, after the existing rotation and scale.
            matrix.postTranslate(-distanceX*scaleXTranslate, -distanceY*scaleYTranslate);
        }
        return true;
    }

    public void setInitialRect(RectF initialRect) {
        this.initialRect = initialRect;
    }

    public void setMatrix(Matrix matrix) {
        this.matrix = matrix;
    }


}
