// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): the GPUImageAnaglifDistortionTopFilter shader, weight 1 - |y - 2 * ortogonalCenter|.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_fingerAnagliphLinearTopDistortionFilter extends FingerLinearScript {

    public ScriptC_fingerAnagliphLinearTopDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id, false);
    }

    public ScriptC_fingerAnagliphLinearTopDistortionFilter(RenderScript rs) {
        super(rs, false);
    }

    @Override
    float weight(float along) {
        return 1f - Math.abs(along - ortogonalCenter * 2f);
    }
}
