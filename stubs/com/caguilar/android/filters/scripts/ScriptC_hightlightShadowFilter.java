// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage highlight/shadow, with the luminance taken
// from the blurred texture. Shadows (0 neutral) act below the light barrier, highlights (|h| = 1
// neutral) above it, with a soft band between; a negative value turns the direction around.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_hightlightShadowFilter extends ScriptC {

    private Allocation texture;

    private float highlights;

    private float shadows;

    private float lightBarrier;

    public ScriptC_hightlightShadowFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_texture(Allocation v) {
        texture = v;
    }

    public void set_highlights(float v) {
        highlights = v;
    }

    public void set_shadows(float v) {
        shadows = v;
    }

    public void set_lightBarrier(float v) {
        lightBarrier = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] blur = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            sample(texture, u, v, blur);
            float lum = Math.max(0.001f, Math.min(1f, (blur[0] + blur[1] + blur[2]) * 0.3f));
            float s = Math.abs(shadows);
            float shadow = (float) (Math.pow(lum, 1.0 / (s + 1.0)) - 0.76 * Math.pow(lum, 2.0 / (s + 1.0))) - lum;
            shadow = Math.max(0f, Math.min(1f, shadow)) * Math.signum(shadows);
            float h = Math.abs(highlights);
            float highlight = 1f - (float) (Math.pow(1f - lum, 1.0 / (2.0 - h)) - 0.8 * Math.pow(1f - lum, 2.0 / (2.0 - h))) - lum;
            highlight = Math.max(-1f, Math.min(0f, highlight)) * Math.signum(highlights);
            float shadowWeight = Math.max(0f, Math.min(1f, (lightBarrier - lum) * 5f + 0.5f));
            float gain = (lum + shadow * shadowWeight + highlight * (1f - shadowWeight)) / lum;
            for (int k = 0; k < 3; k++) {
                c[k] *= gain;
            }
        });
    }
}
