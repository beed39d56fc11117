// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage linear burn blend, clamp(base + overlay - 1), base alpha.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendLinearBurnFilter extends BlendScript {

    public ScriptC_blendLinearBurnFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        for (int k = 0; k < 3; k++) {
            b[k] = Math.max(0f, Math.min(1f, b[k] + o[k] - 1f));
        }
    }
}
