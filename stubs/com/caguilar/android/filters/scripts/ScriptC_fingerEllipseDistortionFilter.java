// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): the smudge of GPUImageElipsFilter: inside the ellipse the picture is read moved towards
// focus 1, twice the shift.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_fingerEllipseDistortionFilter extends FingerEllipseScript {

    public ScriptC_fingerEllipseDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public ScriptC_fingerEllipseDistortionFilter(RenderScript rs) {
        super(rs);
    }

    @Override
    void shift(float u, float v, float mx, float my, float[] c, float[] moved) {
        sample(inTexture, u + 2f * mx, v + 2f * my, moved);
        c[0] = moved[0];
        c[1] = moved[1];
        c[2] = moved[2];
    }
}
