// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage screen blend, 1 - (1 - overlay) * (1 - base).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendScreenfilter extends BlendScript {

    public ScriptC_blendScreenfilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        for (int k = 0; k < 4; k++) {
            b[k] = 1f - (1f - o[k]) * (1f - b[k]);
        }
    }
}
