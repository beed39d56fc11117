// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage tone curve, each channel looked up in its channel of a 256x1 curve texture.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_tonecurvefilter extends ScriptC {

    private Allocation toneCurveTexture;

    public ScriptC_tonecurvefilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_toneCurveTexture(Allocation v) {
        toneCurveTexture = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] curve = new float[4];
        int size = width(toneCurveTexture);
        forEachPixel(in, out, (c, u, v) -> {
            for (int k = 0; k < 3; k++) {
                sample(toneCurveTexture, (c[k] * (size - 1) + 0.5f) / size, 0.5f, curve);
                c[k] = curve[k];
            }
        });
    }
}
