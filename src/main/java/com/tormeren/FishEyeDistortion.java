/*
 * Wraps a RenderScript fish-eye kernel. setForce passes the force straight through as the
 * refractive index and derives a matching radius by piecewise-linear lookup in a fixed pair of
 * tables.
 */
package com.tormeren;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

import com.caguilar.android.filters.scripts.ScriptC_fishEyeDistortionFilter;

public class FishEyeDistortion extends ScriptC_fishEyeDistortionFilter {

    public FishEyeDistortion(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public FishEyeDistortion(RenderScript rs) {
        super(rs);
    }

    public void setForce(float force) {
        set_refractiveIndex(force);
        // The two tables are paired by index: yValues falls from 1.0 to 0.0 while xValues rises
        // from 0.5 to 1.0, so each force in [0, 1] maps to one radius, larger forces giving
        // smaller radii.
        double[] xValues = new double[]{0.5, 0.5, 0.5, 0.5, 0.51, 0.52, 0.53, 0.55, 0.56, 0.57, 0.60, 0.63, 0.66, 0.69, 0.73, 0.77, 0.81, 0.85, 0.89, 0.93, 0.97, 1.0};
        double[] yValues = new double[]{1.0, 0.94, 0.9, 0.83, 0.77, 0.72, 0.69, 0.65,
                0.63, 0.6, 0.55, 0.5, 0.45, 0.4, 0.35, 0.3, 0.25, 0.2, 0.15, 0.1, 0.05, 0.0};

        double r = 0;

        // Linearly interpolate the radius for the given refractive index
        for (int i = 0; i < yValues.length - 1; i++) {
            double y1 = yValues[i + 1];
            double y2 = yValues[i];
            double x1 = xValues[i];
            double x2 = xValues[i + 1];

            // An exact match on either end of a segment takes that table radius directly;
            // otherwise only a force strictly inside the segment is interpolated.
            if (force == yValues[i]) {
                r = xValues[i];
                break;
            } else if (force == yValues[i + 1]) {
                r = xValues[i + 1];
                break;
            } else if (force < yValues[i] && force > yValues[i + 1]) {
                // Example: force 0.67 lies between yValues 0.69 (x 0.53) and 0.65 (x 0.55), so k =
                // (0.67 - 0.65) / 0.04 = 0.5 and r = 0.55 + 0.5 * (0.53 - 0.55) = 0.54.
                double k = (force - y1) / (y2 - y1);
                r = x2 + k * (x1 - x2);
                break;
            }
        }

        // A force above 1 or below 0 matches no segment, so r stays 0.
        set_radius((float) r);
    }
}
