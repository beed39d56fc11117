// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage normal blend, the overlay over the base:
// overlay + base * base.a * (1 - overlay.a).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendNormalFilter extends BlendScript {

    public ScriptC_blendNormalFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        float ba = b[3];
        for (int k = 0; k < 3; k++) {
            b[k] = o[k] + b[k] * ba * (1f - o[3]);
        }
        b[3] = o[3] + ba * (1f - o[3]);
    }
}
