/*
 * Lets the user edit a free set of curve anchors. A press grabs the nearest anchor within 0.06 in
 * unit coordinates, or else adds a new anchor on the sampled curve, and a drag moves it to the
 * finger's absolute position. An anchor dragged onto or past a list neighbour in x is removed.
 * Every change resamples the curve through the inherited spline, using private copies of the
 * parent's update methods that act on this class's own model field.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

public class CurveControllerDots extends CurveController {

    /**
     * Set by the overridden setModel, which the parent constructor also calls, so this field holds
     * the model from construction on.
     */
    private CurveModel model;

    private CurvePoint currentPoint;

    public CurveControllerDots(CurveModel model) {
        super(model);
    }

    @Override
    public boolean onTouch(float x, float y, int action) {

        if (action == MotionEvent.ACTION_DOWN) {

            currentPoint = getPointAtCoordinate(x, y);

            // When no anchor is hit, the new anchor is placed at the nearest curve sample, not at
            // the touch, so adding it leaves the curve's shape unchanged. A touch farther than
            // 0.06 from the curve returns false and leaves currentPoint null, so the following
            // moves are ignored.
            if (currentPoint == null) {
                final PointF point = getPointAtCoordinateCurve(x, y);
                if (point == null) return false;

                currentPoint = new CurvePoint(point.x, point.y, true);
                model.addCurvePoint(currentPoint);
            }


            currentPoint.isSelected = true;

            updateCurveSpline();
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (currentPoint == null) return false;


            // Unlike the parent's relative drag, the anchor jumps straight to the touch and is
            // clamped to the unit square.
            currentPoint.x = x;
            currentPoint.y = y;

            currentPoint.x = Math.max(0, currentPoint.x);
            currentPoint.x = Math.min(1, currentPoint.x);
            currentPoint.y = Math.max(0, currentPoint.y);
            currentPoint.y = Math.min(1, currentPoint.y);

            // Runs before resampling, so an anchor that has just been removed is left out of the
            // new curve.
            removePointOverlap();

            updateCurveSpline();
        }

        if (action == MotionEvent.ACTION_OUTSIDE
                || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_UP) {
            model.clearSelection();
            // Clearing the reference makes any move without a new press return false.
            currentPoint = null;
        }

        return true;
    }

    @Override
    public void setModel(CurveModel model) {
        this.model = model;
        updateCurveSpline();
    }

    //ближайшая к x,y опорная точка или null, если она дальше радиуса касания
    private CurvePoint getPointAtCoordinate(float x, float y) {
        if (model == null) return null;
        if (model.getPoints() == null) return null;
        if (model.getPoints().size() == 0) return null;

        // Starting at 1.0 with a strict comparison means a tie keeps the earlier point in list
        // order. Example: a touch at (0.5, 0.52) and an anchor at (0.5, 0.5) are 0.02 apart,
        // inside the 0.06 radius, so that anchor is returned.
        double distance = 1.0;
        CurvePoint result = null;

        for (CurvePoint point : model.getPoints()) {
            final double tempDistance = Math.sqrt((point.x - x) * (point.x - x) + ((point.y - y) * (point.y - y)));
            if (tempDistance < distance) {
                distance = tempDistance;
                result = point;
            }
        }

        final double pointTouchSlopRadius = 0.06;

        boolean isNear = distance < pointTouchSlopRadius;
        if (!isNear) {
            result = null;
        }

        return result;
    }

    //ближайшая к x,y точка кривой или null, если она дальше радиуса касания
    private PointF getPointAtCoordinateCurve(float x, float y) {
        if (model == null) return null;
        if (model.getCurveLinePoints() == null) return null;
        if (model.getCurveLinePoints().size() == 0) return null;

        // Only the sampled points are searched, so a hit always lands on a sample, and these are
        // spaced 1/255 apart in x.
        double distance = 1.0;
        PointF result = null;

        for (PointF point : model.getCurveLinePoints()) {
            final double tempDistance = Math.sqrt((point.x - x) * (point.x - x) + ((point.y - y) * (point.y - y)));
            if (tempDistance < distance) {
                distance = tempDistance;
                result = point;
            }
        }

        final double pointTouchSlopRadius = 0.06;

        boolean isNear = distance < pointTouchSlopRadius;
        if (!isNear) {
            result = null;
        }

        return result;
    }

    private void removePoint(CurvePoint removePoint) {
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 0) return;
        if (!model.getPoints().contains(removePoint)) return;
        if (removePoint == null) return;

        final List<CurvePoint> points = model.getPoints();

        // Removal keeps at least two anchors: with exactly two, a replacement is added first, at
        // (0, 0) if the first anchor goes and at (1, 1) otherwise.
        if (points.size() == 2) {
            final int removeIndex = points.indexOf(removePoint);

            final CurvePoint aditionalPoint = new CurvePoint(1, 1, false);
            if (removeIndex == 0) {
                aditionalPoint.x = 0;
                aditionalPoint.y = 0;
            }

            points.add(aditionalPoint);
        }

        points.remove(removePoint);
        model.sort();
    }


    private void removePointOverlap() {
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() <= 1) return;
        if (currentPoint == null) return;
        if (!model.getPoints().contains(currentPoint)) return;

        final List<CurvePoint> points = model.getPoints();

        // List neighbours are treated as the x-neighbours of the dragged anchor.
        final int index = points.indexOf(currentPoint);
        if (index == -1) return;

        final int indexR = index + 1;
        final int indexL = index - 1;

        CurvePoint pointR = null;
        CurvePoint pointL = null;

        if (indexR >= 0 && indexR < points.size()) {
            pointR = points.get(indexR);
        }

        if (indexL >= 0 && indexL < points.size()) {
            pointL = points.get(indexL);
        }

        // Reaching or crossing a neighbour in x removes the dragged anchor. It stays in
        // currentPoint but not in the list, so further moves in this gesture no longer change the
        // curve.
        if (pointR != null) {
            if (currentPoint.x >= pointR.x) {
                removePoint(currentPoint);
            }
        }

        if (pointL != null) {
            if (currentPoint.x <= pointL.x) {
                removePoint(currentPoint);
            }
        }
    }


    private void updateCurveSpline() {
        updateCurveSpline(255, model.getCurveLinePoints());
        model.setCurveLinePoints255(model.getCurveLinePoints());
    }

    private void updateCurveSpline(float pointsCount, List<PointF> curveLinePoints) {
        if (spline == null) return;
        if (model == null) return;
        if (model.getPoints() == null) return;
        if (model.getPoints().size() < 2) return;
        if (curveLinePoints == null) return;
        if (pointsCount <= 0) return;

        final CurvePoint startPoint = model.getPoints().get(0);
        final CurvePoint endPoint = model.getPoints().get(model.getPoints().size() - 1);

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
