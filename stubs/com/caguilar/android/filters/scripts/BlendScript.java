// Stand-in for the generated RenderScript blend scripts of com.caguilar.android.filters (not served):
// the shared two-input part. The base is `in`, the overlay is `texture`, sampled by relative position
// (it may have another size). Colours are premultiplied, as GPUImage's blend shaders see them.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

abstract class BlendScript extends ScriptC {

    private Allocation texture;

    BlendScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_texture(Allocation v) {
        texture = v;
    }

    /** base and overlay are premultiplied rgba; returns the premultiplied rgba result in base. */
    abstract void blend(float[] base, float[] overlay);

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] overlay = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            sample(texture, u, v, overlay);
            for (int k = 0; k < 3; k++) {
                c[k] *= c[3];
                overlay[k] *= overlay[3];
            }
            blend(c, overlay);
            if (c[3] > 0f) {
                for (int k = 0; k < 3; k++) {
                    c[k] /= c[3];
                }
            }
        });
    }
}
