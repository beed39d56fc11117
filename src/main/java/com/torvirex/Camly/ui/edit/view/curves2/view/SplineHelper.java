/*
 * A curve editor keeps its control points in order of x. It passes them to updatePoints, which
 * stores copies of the coordinates and the spline's second derivatives. interpolate then maps any
 * x to the curve's y.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import java.util.List;

/**
 * Natural cubic spline through control points sorted by x: second derivatives are solved once
 * in updatePoints, interpolate evaluates the spline between the points.
 */
public class SplineHelper {
    private float[] xs = new float[0];
    private float[] ys = new float[0];
    private double[] y2 = new double[0];

    public void updatePoints(List<CurvePoint> points) {
        int n = points.size();
        xs = new float[n];
        ys = new float[n];
        for (int i = 0; i < n; i++) {
            xs[i] = points.get(i).x;
            ys[i] = points.get(i).y;
        }
        y2 = new double[n];
        double[] u = new double[n];
        // Forward sweep of the tridiagonal system; the end entries stay zero, which makes the
        // spline natural. A point whose x does not increase is skipped, and its second derivative
        // stays zero.
        for (int i = 1; i < n - 1; i++) {
            double span = xs[i + 1] - xs[i - 1];
            double left = xs[i] - xs[i - 1];
            double right = xs[i + 1] - xs[i];
            if (span <= 0 || left <= 0 || right <= 0) {
                continue;
            }
            double sig = left / span;
            double p = sig * y2[i - 1] + 2;
            y2[i] = (sig - 1) / p;
            double slopes = (ys[i + 1] - ys[i]) / right - (ys[i] - ys[i - 1]) / left;
            u[i] = (6 * slopes / span - sig * u[i - 1]) / p;
        }
        // Back substitution. For the points (0,0) and (1,1) the loop yields all zeros, so
        // interpolate(0.25) gives a=0.75, b=0.25 and returns 0.25, a straight line.
        for (int k = n - 2; k >= 0; k--) {
            y2[k] = y2[k] * y2[k + 1] + u[k];
        }
    }

    public float interpolate(float x) {
        int n = xs.length;
        if (n == 0) {
            // With no points the curve is the identity.
            return x;
        }
        if (n == 1 || x <= xs[0]) {
            return ys[0];
        }
        if (x >= xs[n - 1]) {
            return ys[n - 1];
        }
        int lo = 0;
        int hi = n - 1;
        // Binary search that keeps xs[lo] <= x < xs[hi] until the two indices are adjacent.
        while (hi - lo > 1) {
            int mid = (hi + lo) / 2;
            if (xs[mid] > x) {
                hi = mid;
            } else {
                lo = mid;
            }
        }
        double h = xs[hi] - xs[lo];
        if (h <= 0) {
            return ys[lo];
        }
        double a = (xs[hi] - x) / h;
        double b = (x - xs[lo]) / h;
        return (float) (a * ys[lo] + b * ys[hi]
                + ((a * a * a - a) * y2[lo] + (b * b * b - b) * y2[hi]) * h * h / 6.0);
    }
}
