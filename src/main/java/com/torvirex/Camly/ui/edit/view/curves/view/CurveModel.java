/*
 * Holds the curve's control points, kept sorted by x through addCurvePoint and sort, and the
 * sampled curve lists that the controller fills and the drawer reads. A new model starts as the
 * straight line from (0,0) to (1,1).
 */
package com.torvirex.Camly.ui.edit.view.curves.view;

import com.torvirex.Camly.ui.edit.view.curves2.view.CurvePoint;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CurveModel {
    /**
     * The getters return these lists themselves, so callers' edits change the model directly.
     */
    private List<CurvePoint> points = new ArrayList<>();
    private List<PointF> curveLinePoints = new ArrayList<>();
    private List<PointF> curveLinePoints255 = new ArrayList<>();

    public CurveModel(){
        // add initial points
        points.add(new CurvePoint(0, 0, false));
        points.add(new CurvePoint(1, 1, false));
        curveLinePoints.add(new PointF(0, 0));
        curveLinePoints.add(new PointF(1, 1));
        curveLinePoints255.add(new PointF(0, 0));
        curveLinePoints255.add(new PointF(1, 1));
    }

    public List<PointF> getCurveLinePoints255() {
        return curveLinePoints255;
    }

    /**
     * Stores the given list as is; the controller passes curveLinePoints, so both getters then
     * return one list.
     */
    public void setCurveLinePoints255(List<PointF> curveLinePoints255) {
        this.curveLinePoints255 = curveLinePoints255;
    }

    public void clearSelection(){
        for (CurvePoint point : points) {
            point.isSelected = false;
        }
    }

    /**
     * Get current spline points data
     */
    public List<CurvePoint> getPoints() {
        return points;
    }

    /**
     * Get current linear array of spline
     */
    public List<PointF> getCurveLinePoints() {
        return curveLinePoints;
    }

    /**
     * Add new point
     * Method automatically sorts points
     */
    public boolean addCurvePoint(CurvePoint curvePoint){
        points.add(curvePoint);
        sort();
        return true;
    }

    /**
     * Sort points
     */
    public void sort(){
        // Collections.sort is stable, so points with equal x keep their current order.
        Collections.sort(points, new CurvePointComparator());
    }


}
