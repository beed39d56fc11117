/*
 * Wraps a RenderScript bulge kernel and turns one signed force into its scale and radius settings.
 */
package com.tormeren;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

import com.caguilar.android.filters.scripts.ScriptC_bulgeDistortionFilter;

public class BulgeDistortionFilter extends ScriptC_bulgeDistortionFilter {

    public BulgeDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public BulgeDistortionFilter(RenderScript rs) {
        super(rs);
    }


    public void setForce(float force) {
        // Negative and non-negative forces use different factors and radii: force -1 gives scale
        // -0.4 with radius 0.40, force 1 gives scale 0.75 with radius 0.82, and force 0 gives
        // scale 0 with radius 0.82.
        if (force < 0) {
            set_scale(0.4f * force);
            set_radius(0.40f);
        } else {
            set_scale(0.75f * force);
            set_radius(.82f);
        }
    }

}
