// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): the GPUImageAnaglifDistortionRightlFilter shader, weight |x - (1 - (ortogonalCenter - 0.5) * 2)|.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_fingerAnagliphLinearRightDistortionFilter extends FingerLinearScript {

    public ScriptC_fingerAnagliphLinearRightDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id, true);
    }

    public ScriptC_fingerAnagliphLinearRightDistortionFilter(RenderScript rs) {
        super(rs, true);
    }

    @Override
    float weight(float along) {
        return Math.abs(along - (1f - (ortogonalCenter - 0.5f) * 2f));
    }
}
