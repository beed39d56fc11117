// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage exposure, rgb * 2^exposureValue.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_exposurefilter extends ScriptC {

    private float exposureValue;

    public ScriptC_exposurefilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_exposureValue(float v) {
        exposureValue = v;
    }

    /**
     * Computed in Java here; reflected RenderScript invoke_ methods run the script's own compiled
     * function.
     */
    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float gain = (float) Math.pow(2.0, exposureValue);
        forEachPixel(in, out, (c, u, v) -> {
            for (int k = 0; k < 3; k++) {
                c[k] *= gain;
            }
        });
    }
}
