// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage sphere refraction about the centre (0.5, 0.5),
// with the picture's aspect ratio (height / width); outside the sphere the picture is black.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_fishEyeDistortionFilter extends ScriptC {

    private float refractiveIndex;

    private float radius;

    private Allocation inTexture;

    public ScriptC_fishEyeDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public ScriptC_fishEyeDistortionFilter(RenderScript rs) {
        super(rs);
    }

    /**
     * Stored in a Java field only; RenderScript's reflected setters also call setVar so the script
     * sees the value.
     */
    public void set_refractiveIndex(float v) {
        refractiveIndex = v;
    }

    public void set_radius(float v) {
        radius = v;
    }

    public void set_inTexture(Allocation v) {
        inTexture = v;
    }

    /**
     * Evaluated in Java here, not by invoking the script's compiled filter function as reflected
     * RenderScript invoke_ methods do.
     */
    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float aspect = (float) height(in) / width(in);
        forEachPixel(in, out, (c, u, v) -> {
            float px = u - 0.5f;
            float py = v * aspect + 0.5f - 0.5f * aspect - 0.5f;
            float dist = (float) Math.sqrt(px * px + py * py);
            if (dist > radius) {
                c[0] = c[1] = c[2] = c[3] = 0f;
                return;
            }
            float d = dist / radius;
            float depth = radius * (float) Math.sqrt(1f - d * d);
            float len = (float) Math.sqrt(px * px + py * py + depth * depth);
            float nx = len > 0f ? px / len : 0f;
            float ny = len > 0f ? py / len : 0f;
            float nz = len > 0f ? depth / len : 1f;
            // refract((0, 0, -1), n, eta)
            float eta = refractiveIndex;
            float dot = -nz;
            float k = 1f - eta * eta * (1f - dot * dot);
            float rx = 0f;
            float ry = 0f;
            if (k >= 0f) {
                float f = eta * dot + (float) Math.sqrt(k);
                rx = -f * nx;
                ry = -f * ny;
            }
            sample(inTexture, (rx + 1f) * 0.5f, (ry + 1f) * 0.5f, c);
        });
    }
}
