// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage colour dodge blend, alpha 1.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendColorDodgeFilter extends BlendScript {

    public ScriptC_blendColorDodgeFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        float product = o[3] * b[3];
        for (int k = 0; k < 3; k++) {
            float right = o[k] * (1f - b[3]) + b[k] * (1f - o[3]);
            float overlayColor = o[3] > 0f ? Math.max(0f, Math.min(0.99f, o[k] / Math.max(o[3], 0.01f))) : 0f;
            float first = product + right;
            float second = b[k] * o[3] / (1f - overlayColor) + right;
            b[k] = o[k] * b[3] + b[k] * o[3] > product ? first : second;
        }
        b[3] = 1f;
    }
}
