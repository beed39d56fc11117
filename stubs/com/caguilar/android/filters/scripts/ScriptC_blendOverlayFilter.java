// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage overlay blend (the base picks the formula per channel),
// alpha 1.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendOverlayFilter extends BlendScript {

    public ScriptC_blendOverlayFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        for (int k = 0; k < 3; k++) {
            if (2f * b[k] < b[3]) {
                b[k] = 2f * o[k] * b[k] + o[k] * (1f - b[3]) + b[k] * (1f - o[3]);
            } else {
                b[k] = o[3] * b[3] - 2f * (b[3] - b[k]) * (o[3] - o[k]) + o[k] * (1f - b[3]) + b[k] * (1f - o[3]);
            }
        }
        b[3] = 1f;
    }
}
