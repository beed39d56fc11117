/*
 * Orders curve points by x for sorting. A null comes before any point, and points with equal x
 * compare equal whatever their y.
 */
package com.torvirex.Camly.ui.edit.view.curves.view;

import com.torvirex.Camly.ui.edit.view.curves2.view.CurvePoint;

import java.util.Comparator;

public class CurvePointComparator implements Comparator<CurvePoint> {
    @Override
    public int compare(CurvePoint lhs, CurvePoint rhs) {
        int result = 0;
        if (lhs == rhs
                || (lhs == null && rhs == null)){
            result = 0;
        } else if (lhs == null && rhs != null){
            result = -1;
        } else if (lhs != null && rhs == null){
            result = 1;
        } else if (lhs.x > rhs.x) {
            result = 1;
        } else if (lhs.x < rhs.x) {
            result = -1;
        }
        return result;
    }
}
