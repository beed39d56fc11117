// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage bulge distortion about the centre (0.5, 0.5), with
// the picture's aspect ratio (height / width).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_bulgeDistortionFilter extends ScriptC {

    private float scale;

    private float radius;

    private Allocation inTexture;

    public ScriptC_bulgeDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public ScriptC_bulgeDistortionFilter(RenderScript rs) {
        super(rs);
    }

    public void set_scale(float v) {
        scale = v;
    }

    public void set_radius(float v) {
        radius = v;
    }

    public void set_inTexture(Allocation v) {
        inTexture = v;
    }

    /**
     * Computed pixel by pixel in Java in this stub; a reflected RenderScript invoke_ method
     * instead packs its arguments and runs the script's compiled filter function.
     */
    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float aspect = (float) height(in) / width(in);
        forEachPixel(in, out, (c, u, v) -> {
            float ax = u - 0.5f;
            float ay = v * aspect + 0.5f - 0.5f * aspect - 0.5f;
            float dist = (float) Math.sqrt(ax * ax + ay * ay);
            float su = u;
            float sv = v;
            if (dist < radius) {
                float percent = 1f - ((radius - dist) / radius) * scale;
                percent = percent * percent;
                su = (u - 0.5f) * percent + 0.5f;
                sv = (v - 0.5f) * percent + 0.5f;
            }
            sample(inTexture, su, sv, c);
        });
    }
}
