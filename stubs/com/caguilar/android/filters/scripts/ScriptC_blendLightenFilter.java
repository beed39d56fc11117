// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage lighten blend, max(base, overlay).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_blendLightenFilter extends BlendScript {

    public ScriptC_blendLightenFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    @Override
    void blend(float[] b, float[] o) {
        for (int k = 0; k < 4; k++) {
            b[k] = Math.max(b[k], o[k]);
        }
    }
}
