// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage saturation, mix(luminance, rgb, saturationValue).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Unlike the generated class, which sends all three arguments to the script, invoke_filter ignores
 * script.
 */
public class ScriptC_saturationfilter extends ScriptC {

    private float saturationValue;

    public ScriptC_saturationfilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_saturationValue(float v) {
        saturationValue = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        forEachPixel(in, out, (c, u, v) -> {
            float lum = c[0] * 0.2125f + c[1] * 0.7154f + c[2] * 0.0721f;
            for (int k = 0; k < 3; k++) {
                c[k] = lum + (c[k] - lum) * saturationValue;
            }
        });
    }
}
