// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): tone mapping: the local brightness (the blurred texture) is pulled
// towards the light barrier (brighter for dark pictures) and the local detail is boosted, both by
// force (0 leaves the picture unchanged).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_hdrFilter extends ScriptC {

    private Allocation texture;

    private float force;

    private float lightBarrier;

    public ScriptC_hdrFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_texture(Allocation v) {
        texture = v;
    }

    public void set_force(float v) {
        force = v;
    }

    public void set_lightBarrier(float v) {
        lightBarrier = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] blur = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            sample(texture, u, v, blur);
            float lum = blur[0] * 0.2125f + blur[1] * 0.7154f + blur[2] * 0.0721f;
            float lift = (lightBarrier - lum) * 0.5f;
            for (int k = 0; k < 3; k++) {
                c[k] = c[k] + force * (lift + (c[k] - blur[k]));
            }
        });
    }
}
