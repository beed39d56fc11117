// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): adds random grain: each pixel is mixed with a random grey at 0.41 *
// noiseValue, as the Noise tool's preview mixes its noise texture.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_noisefilter extends ScriptC {

    private float noiseValue;

    public ScriptC_noisefilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_noiseValue(float v) {
        noiseValue = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        java.util.Random random = new java.util.Random();
        forEachPixel(in, out, (c, u, v) -> {
            float grain = random.nextFloat();
            for (int k = 0; k < 3; k++) {
                c[k] = c[k] + (grain - c[k]) * 0.41f * noiseValue;
            }
        });
    }
}
