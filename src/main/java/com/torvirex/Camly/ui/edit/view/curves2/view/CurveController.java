/*
 * Turns vertical drags into changes to one of five fixed anchors of a CurveModel, and keeps the
 * model's sampled curve line in step. A press picks an anchor by horizontal band and marks it
 * selected. Each move shifts that anchor's y by a quarter of the finger's travel, and release
 * clears the selection. After every change the anchors are passed to SplineHelper and the curve is
 * resampled into the model's own list.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

public class CurveController {

    private CurveModel model;
    protected SplineHelper spline = new SplineHelper();

    /**
     * Holds the previous touch position. It is replaced on every event, so each move applies only
     * the step since the last one.
     */
    private PointF lastPressed = null;

    private CurvePoint currentPoint;


    public CurveController(CurveModel model) {
        setModel(model);
    }

    public boolean onTouch(float x, float y, int action) {

        if (action == MotionEvent.ACTION_DOWN) {
            lastPressed = new PointF(x, y);

            // Five bands of width 0.2 pick the anchor, so the model needs at least five points. A
            // touch right of the curve area takes the rightmost anchor.
            int pointId = 0;
            if (x < 0.2f) pointId = 0;
            else if (x < 0.4f) pointId = 1;
            else if (x < 0.6f) pointId = 2;
            else if (x < 0.8f) pointId = 3;
            else pointId = 4;

            currentPoint = model.getPoints().get(pointId);
            currentPoint.isSelected = true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // This is a relative, damped drag: with lastPressed.y 0.5 and y 0.6, diff is -0.1 and
            // the anchor rises by 0.025, then is clamped to [0, 1].
            final float diff = lastPressed.y - y;
            currentPoint.y -= diff / 4f;
            currentPoint.y = Math.min(currentPoint.y, 1);
            currentPoint.y = Math.max(currentPoint.y, 0);
            updateCurveSpline();
        }

        lastPressed = new PointF(x, y);

        if (action == MotionEvent.ACTION_OUTSIDE
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            model.clearSelection();
        }

        return true;
    }

    public void setModel(CurveModel model) {
        this.model = model;
        updateCurveSpline();
    }

    private void updateCurveSpline() {
        updateCurveSpline(255, model.getCurveLinePoints());
        model.setCurveLinePoints255(model.getCurveLinePoints());
    }

    /**
     * Rewrites curveLinePoints in place with pointsCount + 1 samples at x = i / pointsCount, so
     * 255 gives 256 samples from 0 to 1. Left of the first anchor and right of the last, y is held
     * at that anchor's y. With fewer than two anchors the list is left unchanged.
     */
    private void updateCurveSpline(float pointsCount, List<PointF> curveLinePoints) {
        if (spline == null) return;
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() < 2) return;
        if (curveLinePoints == null) return;
        if (pointsCount <= 0) return;

        final CurvePoint startPoint = model.getPoints().get(0);
        final CurvePoint endPoint = model.getPoints().get(model.getPoints().size() - 1);

        // The spline must see the current anchors before interpolate is called below.
        spline.updatePoints(model.getPoints());

        curveLinePoints.clear();

        for (int i = 0; i <= pointsCount; i++) {
            final float x = i * 1.0f / pointsCount;
            float y;
            if (x <= startPoint.x) {
                y = startPoint.y;
            } else if (x >= endPoint.x) {
                y = endPoint.y;
            } else {
                y = spline.interpolate(x);
            }

            y = Math.min(1.0f, y);
            y = Math.max(0.0f, y);

            curveLinePoints.add(new PointF(x, y));
        }
    }
}
