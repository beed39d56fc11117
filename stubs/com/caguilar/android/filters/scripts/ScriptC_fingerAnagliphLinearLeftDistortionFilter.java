// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): the GPUImageAnaglifDistortionLeftFilter shader, weight 1 - |x - 2 * ortogonalCenter|.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_fingerAnagliphLinearLeftDistortionFilter extends FingerLinearScript {

    public ScriptC_fingerAnagliphLinearLeftDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id, true);
    }

    public ScriptC_fingerAnagliphLinearLeftDistortionFilter(RenderScript rs) {
        super(rs, true);
    }

    @Override
    float weight(float along) {
        return 1f - Math.abs(along - ortogonalCenter * 2f);
    }
}
