// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): anaglyph colour split: red stays, green and blue are read from the
// picture moved by shift (relative to the size) along the direction angle (radians).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_anaglifFilter extends ScriptC {

    private float shift;

    private float angle;

    public ScriptC_anaglifFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_shift(float v) {
        shift = v;
    }

    public void set_angle(float v) {
        angle = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float dx = (float) (shift * Math.cos(angle));
        float dy = (float) (shift * Math.sin(angle));
        float[] moved = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            sample(in, u + dx, v + dy, moved);
            c[1] = moved[1];
            c[2] = moved[2];
        });
    }
}
