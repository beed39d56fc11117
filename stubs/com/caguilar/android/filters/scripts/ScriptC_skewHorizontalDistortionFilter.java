// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): horizontal keystone: each row is scaled about the
// middle by 1 + (angle - 1) * (y - 0.5), so angle 1 leaves the picture unchanged; uncovered parts
// are transparent.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_skewHorizontalDistortionFilter extends ScriptC {

    private Allocation inTexture;

    private float angle;

    public ScriptC_skewHorizontalDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_inTexture(Allocation v) {
        inTexture = v;
    }

    public void set_angle(float v) {
        angle = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        forEachPixel(in, out, (c, u, v) -> {
            float scale = 1f + (angle - 1f) * (v - 0.5f);
            float su = 0.5f + (u - 0.5f) / scale;
            if (su < 0f || su > 1f) {
                c[0] = c[1] = c[2] = c[3] = 0f;
            } else {
                sample(inTexture, su, v, c);
            }
        });
    }
}
