// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): smooths flat areas towards the blurred texture and keeps edges, as
// GPUImageFaceBlurFilter: w = min(|lum(in) - lum(blurred)| * force * 20 + force^4, 1),
// out = mix(blurred, in, w), lum = RGB average.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_noiseReduction extends ScriptC {

    private Allocation texture;

    private float force;

    public ScriptC_noiseReduction(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_texture(Allocation v) {
        texture = v;
    }

    public void set_force(float v) {
        force = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] blur = new float[4];
        float base = force * force * force * force;
        forEachPixel(in, out, (c, u, v) -> {
            sample(texture, u, v, blur);
            float diff = ((c[0] + c[1] + c[2]) - (blur[0] + blur[1] + blur[2])) * 0.333f;
            float w = Math.min(Math.abs(diff * force * 20f) + base, 1f);
            for (int k = 0; k < 4; k++) {
                c[k] = blur[k] + (c[k] - blur[k]) * w;
            }
        });
    }
}
