// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): the GPUImageAnaglifDistortionBotomFilter shader, weight |y - (1 - (ortogonalCenter - 0.5) * 2)|.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_fingerAnagliphLinearBottomDistortionFilter extends FingerLinearScript {

    public ScriptC_fingerAnagliphLinearBottomDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id, false);
    }

    public ScriptC_fingerAnagliphLinearBottomDistortionFilter(RenderScript rs) {
        super(rs, false);
    }

    @Override
    float weight(float along) {
        return Math.abs(along - (1f - (ortogonalCenter - 0.5f) * 2f));
    }
}
