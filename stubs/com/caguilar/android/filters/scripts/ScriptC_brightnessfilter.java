// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage brightness, rgb + brightnessValue.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_brightnessfilter extends ScriptC {

    private float brightnessValue;

    public ScriptC_brightnessfilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    /**
     * Only a Java field is set here; RenderScript's reflected setter also calls setVar.
     */
    public void set_brightnessValue(float v) {
        brightnessValue = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        forEachPixel(in, out, (c, u, v) -> {
            for (int k = 0; k < 3; k++) {
                c[k] += brightnessValue;
            }
        });
    }
}
