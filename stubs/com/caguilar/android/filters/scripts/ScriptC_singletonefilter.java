// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): tints the picture to one hue: each pixel keeps its saturation and
// value and takes the hue angle (0..1 of the hue circle).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_singletonefilter extends ScriptC {

    private float angle;

    public ScriptC_singletonefilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_angle(float v) {
        angle = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float hue = (angle - (float) Math.floor(angle)) * 360f;
        float[] hsv = new float[3];
        forEachPixel(in, out, (c, u, v) -> {
            android.graphics.Color.RGBToHSV(Math.round(c[0] * 255), Math.round(c[1] * 255), Math.round(c[2] * 255), hsv);
            hsv[0] = hue;
            int rgb = android.graphics.Color.HSVToColor(hsv);
            c[0] = ((rgb >> 16) & 0xff) / 255f;
            c[1] = ((rgb >> 8) & 0xff) / 255f;
            c[2] = (rgb & 0xff) / 255f;
        });
    }
}
