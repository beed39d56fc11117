// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage sharpen, c * (1 + 4k) - k * (left + right + top + bottom), read from `in`.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * Computes each pixel in Java from its four neighbours in in, whereas the generated class packs
 * script, in and out and sends all three to the script; script is ignored here.
 */
public class ScriptC_sharpfilter extends ScriptC {

    private float sharpness;

    public ScriptC_sharpfilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_sharpness(float v) {
        sharpness = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float dx = 1f / width(in);
        float dy = 1f / height(in);
        float[] n = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            float[] edges = new float[3];
            float[][] steps = {{-dx, 0f}, {dx, 0f}, {0f, -dy}, {0f, dy}};
            for (float[] step : steps) {
                sample(in, u + step[0], v + step[1], n);
                for (int k = 0; k < 3; k++) {
                    edges[k] += n[k];
                }
            }
            for (int k = 0; k < 3; k++) {
                c[k] = c[k] * (1f + 4f * sharpness) - sharpness * edges[k];
            }
        });
    }
}
