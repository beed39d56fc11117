// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage darken blend,
// min(overlay * base.a, base * overlay.a) + overlay * (1 - base.a) + base * (1 - overlay.a), alpha 1.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendDarkenFilter extends BlendScript {

    public ScriptC_blendDarkenFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        for (int k = 0; k < 3; k++) {
            b[k] = Math.min(o[k] * b[3], b[k] * o[3]) + o[k] * (1f - b[3]) + b[k] * (1f - o[3]);
        }
        b[3] = 1f;
    }
}
