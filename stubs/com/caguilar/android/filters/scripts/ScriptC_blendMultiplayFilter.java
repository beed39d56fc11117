// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage multiply blend,
// overlay * base + overlay * (1 - base.a) + base * (1 - overlay.a).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendMultiplayFilter extends BlendScript {

    public ScriptC_blendMultiplayFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        float ba = b[3];
        float oa = o[3];
        for (int k = 0; k < 4; k++) {
            b[k] = o[k] * b[k] + o[k] * (1f - ba) + b[k] * (1f - oa);
        }
    }
}
