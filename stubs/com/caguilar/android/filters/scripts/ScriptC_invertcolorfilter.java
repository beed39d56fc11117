// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): partial invert, mix(1 - rgb, rgb, invertionValue): 1 leaves
// the picture unchanged, 0 inverts it fully (as the Invert tool's preview, force = 1 - value).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_invertcolorfilter extends ScriptC {

    private float invertionValue;

    public ScriptC_invertcolorfilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_invertionValue(float v) {
        invertionValue = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        forEachPixel(in, out, (c, u, v) -> {
            for (int k = 0; k < 3; k++) {
                c[k] = (1f - c[k]) + (c[k] - (1f - c[k])) * invertionValue;
            }
        });
    }
}
