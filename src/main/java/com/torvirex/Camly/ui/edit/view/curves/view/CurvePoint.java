package com.torvirex.Camly.ui.edit.view.curves.view;

/**
 * One control point of a curve, in the unit square. The editor moves the live object, so points
 * are compared by identity.
 */
public class CurvePoint {
    public float x;
    public float y;
    public boolean isSelected;

    public CurvePoint(float x, float y, boolean isSelected) {
        this.x = x;
        this.y = y;
        this.isSelected = isSelected;
    }
}
