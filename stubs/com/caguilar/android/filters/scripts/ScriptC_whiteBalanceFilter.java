// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage white balance: tint in YIQ, then
// mix(rgb, overlay(rgb, warm filter (0.93, 0.54, 0)), temperature).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

/**
 * The setters only keep Java fields and invoke_filter ignores script, whereas the generated class
 * hands the set values and all three invoke_filter arguments to the script.
 */
public class ScriptC_whiteBalanceFilter extends ScriptC {

    private float temperature;

    private float tint;

    public ScriptC_whiteBalanceFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_temperature(float v) {
        temperature = v;
    }

    public void set_tint(float v) {
        tint = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] warm = {0.93f, 0.54f, 0f};
        forEachPixel(in, out, (c, u, v) -> {
            float y = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
            float i = 0.596f * c[0] - 0.274f * c[1] - 0.322f * c[2];
            float q = 0.212f * c[0] - 0.523f * c[1] + 0.311f * c[2];
            q = Math.max(-0.5226f, Math.min(0.5226f, q + tint * 0.5226f * 0.1f));
            float[] rgb = {y + 0.956f * i + 0.621f * q, y - 0.272f * i - 0.647f * q, y - 1.105f * i + 1.702f * q};
            for (int k = 0; k < 3; k++) {
                float p = rgb[k] < 0.5f ? 2f * rgb[k] * warm[k] : 1f - 2f * (1f - rgb[k]) * (1f - warm[k]);
                c[k] = rgb[k] + (p - rgb[k]) * temperature;
            }
        });
    }
}
