// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage contrast, (rgb - 0.5) * contrastValue + 0.5.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_contrastfilter extends ScriptC {

    private float contrastValue;

    public ScriptC_contrastfilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    /**
     * Only stores the field here; reflected RenderScript setters also pass it through setVar.
     */
    public void set_contrastValue(float v) {
        contrastValue = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        forEachPixel(in, out, (c, u, v) -> {
            for (int k = 0; k < 3; k++) {
                c[k] = (c[k] - 0.5f) * contrastValue + 0.5f;
            }
        });
    }
}
