// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): the anaglyph smudge of GPUImageAnaglifElipsFilter: inside the ellipse red stays, green
// and blue are read moved towards focus 1, blue twice as far.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

public class ScriptC_fingerAnagliphEllipseDistortionFilter extends FingerEllipseScript {

    public ScriptC_fingerAnagliphEllipseDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public ScriptC_fingerAnagliphEllipseDistortionFilter(RenderScript rs) {
        super(rs);
    }

    @Override
    void shift(float u, float v, float mx, float my, float[] c, float[] moved) {
        sample(inTexture, u, v, c);
        sample(inTexture, u + mx, v + my, moved);
        c[1] = moved[1];
        sample(inTexture, u + 2f * mx, v + 2f * my, moved);
        c[2] = moved[2];
    }
}
