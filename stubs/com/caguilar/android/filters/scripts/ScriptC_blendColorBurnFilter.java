// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage colour burn blend, 1 - (1 - base) / overlay.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendColorBurnFilter extends BlendScript {

    public ScriptC_blendColorBurnFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        for (int k = 0; k < 4; k++) {
            b[k] = o[k] > 0f ? 1f - (1f - b[k]) / o[k] : (b[k] >= 1f ? 1f : 0f);
        }
    }
}
