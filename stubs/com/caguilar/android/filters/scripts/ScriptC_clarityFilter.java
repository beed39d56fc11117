// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): local contrast against the blurred texture,
// mix(blurred, rgb, 1 + force): force 0 leaves the picture, 1 doubles the local detail, -1 smooths
// it away.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_clarityFilter extends ScriptC {

    private Allocation texture;

    private float force;

    public ScriptC_clarityFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_texture(Allocation v) {
        texture = v;
    }

    public void set_force(float v) {
        force = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] blur = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            sample(texture, u, v, blur);
            for (int k = 0; k < 3; k++) {
                c[k] = blur[k] + (c[k] - blur[k]) * (1f + force);
            }
        });
    }
}
