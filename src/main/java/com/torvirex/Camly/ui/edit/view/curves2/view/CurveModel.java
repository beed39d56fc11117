/*
 * Holds the curve state: the editable control points, kept sorted by x, plus two PointF lists of
 * line points. Construction and reset restore the identity curve, which is five points evenly
 * spaced from (0,0) to (1,1) in all three lists. The getters return the fields themselves, so
 * changes made through them act on the model's own lists.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CurveModel {
    private List<CurvePoint> points = new ArrayList<CurvePoint>();
    private List<PointF> curveLinePoints = new ArrayList<>();
    /**
     * setCurveLinePoints255 can replace this list wholesale; reset then clears and refills
     * whichever list is current.
     */
    private List<PointF> curveLinePoints255 = new ArrayList<>();

    public CurveModel() {
        reset();
    }

    public List<PointF> getCurveLinePoints255() {
        return curveLinePoints255;
    }

    public void setCurveLinePoints255(List<PointF> curveLinePoints255) {
        this.curveLinePoints255 = curveLinePoints255;
    }

    /**
     * Unselects every control point and leaves the list and the positions unchanged.
     */
    public void clearSelection() {
        for (CurvePoint cp : points) {
            cp.isSelected = false;
        }
    }
    public void reset() {
        points.clear();
        curveLinePoints.clear();
        curveLinePoints255.clear();
        points.add(new CurvePoint(0.0f, 0.0f, false));
        points.add(new CurvePoint(.25f, .25f, false));
        points.add(new CurvePoint(.50f, .50f, false));
        points.add(new CurvePoint(.75f, .75f, false));
        points.add(new CurvePoint(1.0f, 1.0f, false));

        curveLinePoints.add(new PointF(0.0f, 0.0f));
        curveLinePoints.add(new PointF(.25f, .25f));
        curveLinePoints.add(new PointF(.50f, .50f));
        curveLinePoints.add(new PointF(.75f, .75f));
        curveLinePoints.add(new PointF(1.0f, 1.0f));

        curveLinePoints255.add(new PointF(0.0f, 0.0f));
        curveLinePoints255.add(new PointF(.25f, .25f));
        curveLinePoints255.add(new PointF(.50f, .50f));
        curveLinePoints255.add(new PointF(.75f, .75f));
        curveLinePoints255.add(new PointF(1.0f, 1.0f));
    }
    public List<CurvePoint> getPoints() {
        return points;
    }

    public List<PointF> getCurveLinePoints() {
        return curveLinePoints;
    }

    /**
     * Appends the point and then re-sorts by x, so the list stays ordered. A point whose x equals
     * another's is kept rather than rejected, and the method returns true in every case.
     */
    public boolean addCurvePoint(CurvePoint curvePoint) {
        points.add(curvePoint);
        sort();
        return true;
    }

    public void sort() {
        Collections.sort(points, new CurvePointComparator());
    }

}
