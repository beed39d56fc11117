/*
 * Turns normalized touch input (0–1 on both axes, y up) into edits of a CurveModel's control
 * points, and keeps the model's sampled curve in step. A press picks the nearest control point or,
 * failing that, inserts a new one on the drawn curve. Drags move that point, drop it when it
 * reaches a neighbour in x, and resample; release clears the selection. The control points must
 * stay sorted by x, since the overlap check reads neighbours by list index and sampling treats the
 * first and last entries as the ends. currentPoint is the only state carried between the events of
 * one gesture.
 */
package com.torvirex.Camly.ui.edit.view.curves.view;

import com.torvirex.Camly.ui.edit.view.curves2.view.CurvePoint;
import com.torvirex.Camly.ui.edit.view.curves2.view.SplineHelper;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.List;

public class CurveController {
    /**
     * Interpolator that is fed the current control points before each resampling.
     */
    private SplineHelper spline = new SplineHelper();

    private CurveModel model;
    /**
     * Point being dragged in the current gesture, set on press and cleared on release or cancel.
     * If removePointOverlap drops it from the model it stays set, so later moves in that gesture
     * change a point the model no longer holds and leave the curve unchanged.
     */
    private CurvePoint currentPoint;

    /**
     * Attaching the model samples its curve at once, so the model must be non-null here.
     */
    public CurveController(CurveModel model){
        setModel(model);
    }

    /**
     * Returns false only when a press hits neither a point nor the curve, or a move arrives with
     * no point held. A false answer to a press tells Android not to send the rest of that gesture.
     * Other actions return true even when nothing changed.
     */
    public boolean onTouch(float x01, float y01, int action){
        if (action == MotionEvent.ACTION_DOWN){
            currentPoint = getPointAtCoordinate(x01, y01);
            if (currentPoint == null){
                // if not contain points
                // create point
                PointF pointOnCurve = getPointAtCoordinateCurve(x01, y01);
                if (pointOnCurve == null){
                    return false;
                }
                currentPoint = new CurvePoint(pointOnCurve.x, pointOnCurve.y, true);
                model.addCurvePoint(currentPoint);
            }
            // The selection flag makes the drawer render this point larger.
            currentPoint.isSelected = true;
            updateCurveSpline();
        }


        if (action == MotionEvent.ACTION_MOVE) {
            // Touch move
            if (currentPoint == null){
                // no focused point
                return false;
            } else {
                // update position and spline
                currentPoint.x = x01;
                currentPoint.y = y01;
                // The overlap check runs after the new position is stored and before resampling,
                // so a point that reached a neighbour is gone before the spline is rebuilt.
                removePointOverlap();
                updateCurveSpline();
            }
        }

        if (action == MotionEvent.ACTION_CANCEL ||
                action == MotionEvent.ACTION_OUTSIDE ||
                action == MotionEvent.ACTION_UP){
            // Ends the gesture: every point is deselected, and the next press must pick a point
            // anew.
            model.clearSelection();
            currentPoint = null;
        }
        return true;
    }

    public void setModel(CurveModel model){
        this.model = model;
        updateCurveSpline();
    }

    /**
     * Get nearest point, if click is near point
     */
    private CurvePoint getPointAtCoordinate(float x, float y){
        if (model == null){
            return null;
        }
        if (model.getPoints() == null){
            return null;
        }
        if (model.getPoints().size() == 0){
            return null;
        }
        CurvePoint lastPoint = null;
        // Starting the best distance at 1 ignores points 1 or more away, and the strict < keeps
        // the earliest point on ties. Example: a touch at (0.5, 0.5) and a point at (0.52, 0.54)
        // give sqrt(0.0004 + 0.0016) ≈ 0.045, under the 0.06 slop, so that point is picked.
        double leastDistance = 1;
        for (CurvePoint point : model.getPoints()){
            double distance = Math.sqrt((point.x - x) * (point.x - x)
                    + (point.y - y) * (point.y - y));
            if (distance < leastDistance){
                leastDistance = distance;
                lastPoint = point;
            }
        }
        final double pointTouchSlopRadius = 0.06;
        if (leastDistance < pointTouchSlopRadius){
            return lastPoint;
        } else {
            return null;
        }
    }

    /**
     * Get nearest curve line point, if click is near the curve
     */
    private PointF getPointAtCoordinateCurve(float x, float y){
        if (model == null){
            return null;
        }
        if (model.getCurveLinePoints() == null){
            return null;
        }
        if (model.getCurveLinePoints().size() == 0){
            return null;
        }
        PointF lastPoint = null;
        // Same nearest search, run over the 256 sampled curve points instead of the control
        // points.
        double leastDistance = 1;
        for (PointF point : model.getCurveLinePoints()){
            double distance = Math.sqrt((point.x - x) * (point.x - x)
                    + (point.y - y) * (point.y - y));
            if (distance < leastDistance){
                leastDistance = distance;
                lastPoint = point;
            }
        }
        final double pointTouchSlopRadius = 0.06;
        if (leastDistance < pointTouchSlopRadius){
            return lastPoint;
        } else {
            return null;
        }
    }

    private void removePoint(CurvePoint removePoint){
        if (model == null){
            // no model
            return;
        }
        if (model.getPoints() == null){
            return;
        }
        if (model.getPoints().size() <= 0){
            // has no points to remove
            return;
        }
        if (!model.getPoints().contains(removePoint)){
            return;
        }
        if (removePoint == null){
            return;
        }

        List<CurvePoint> points = model.getPoints();

        // With only two points left, a replacement end is appended before removal so the model
        // keeps two: removing index 0 appends (0,0), otherwise (1,1). Example: removing (0.7,0.9)
        // from [(0,0),(0.7,0.9)] leaves [(0,0),(1,1)].
        if (points.size() == 2){
            int removeIndex = points.indexOf(removePoint);
            CurvePoint aditionalPoint = new CurvePoint(1, 1, false);
            if (removeIndex == 0) {
                aditionalPoint.x = 0;
                aditionalPoint.y = 0;
            }
            points.add(aditionalPoint);
        }

        // Re-sorting is needed because an appended (0,0) lands at the end of the list, out of x
        // order.
        points.remove(removePoint);

        // reSorting
        model.sort();
    }

    /**
     * Check if current point intersect with siblings.
     * If it intersect, this method removes the current point
     */
    private void removePointOverlap(){
        if (model == null){
            // no model
            return;
        }
        if (model.getPoints() == null){
            return;
        }
        if (model.getPoints().size() <= 1){
            // has no points to remove
            return;
        }
        if (currentPoint == null){
            return;
        }
        if (!model.getPoints().contains(currentPoint)){
            return;
        }

        CurvePoint nextPoint = null;
        CurvePoint prevPoint = null;
        List<CurvePoint> points = model.getPoints();
        int curIndex = points.indexOf(currentPoint);
        if (curIndex == -1){
            return;
        }
        int nextIndex = curIndex + 1;
        int prevIndex = curIndex - 1;

        // get siblings
        if (nextIndex >= 0 && nextIndex < points.size()){
            nextPoint = points.get(nextIndex);
        }
        if (prevIndex >= 0 && prevIndex < points.size()){
            prevPoint = points.get(prevIndex);
        }

        // check
        if (nextPoint != null && currentPoint.x >= nextPoint.x){
            // current point reached the next point
            removePoint(currentPoint); // delete
        }

        if (prevPoint != null && currentPoint.x <= prevPoint.x){
            // current point reached the previous point
            removePoint(currentPoint); // delete
        }
    }

    /**
     * Update interpolated array
     *
     */
    private void updateCurveSpline(){
        // Samples 255 intervals, giving 256 points from x=0 to x=1, into the model's existing
        // curve list. It then points curveLinePoints255 at that same list, so both getters share
        // one list afterwards. model is read before the inner null check, so it must be non-null.
        updateCurveSpline(255, model.getCurveLinePoints());
        model.setCurveLinePoints255(model.getCurveLinePoints());
    }

    /**
     * Fill line points with the interpolated spline
     */
    private void updateCurveSpline(
            final float pointCount,
            final List<PointF> linePoints) {
        if (spline == null){
            return;
        }
        if (model == null){
            return;
        }
        if (model.getPoints() == null){
            return;
        }
        if (model.getPoints().size() < 2){
            return;
        }
        if (linePoints == null){
            return;
        }
        if (pointCount <= 0 ){
            return;
        }

        // Outside the span of the first and last control points, the curve is held flat at their y
        // values.
        final CurvePoint startPoint = model.getPoints().get(0);
        final CurvePoint endPoint = model.getPoints().get(model.getPoints().size() - 1);

        spline.updatePoints(model.getPoints());
        // Cleared in place, so anyone holding this list sees the new samples.
        linePoints.clear();

        for(int x = 0; x<= pointCount; x++) {
            // Float division by 255: x=0 gives 0, x=51 gives 0.2 and x=255 gives 1. With the first
            // point at (0.2, 0.1), every x01 up to 0.2 yields y 0.1.
            float x01 = x / pointCount;
            float y01 = 0;
            if (x01 <= startPoint.x) {
                // start
                y01 = startPoint.y;
            } else if (x01 >= endPoint.x) {
                // end
                y01 = endPoint.y;
            } else {
                // middle
                y01 = spline.interpolate(x01);
            }
            // The clamp keeps spline overshoot inside the 0–1 drawing range.
            y01 = Math.min(1, y01);
            y01 = Math.max(0, y01);
            linePoints.add(new PointF(x01, y01));
        }
    }
}
