// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): the smudge of GPUImageElipsFilter: inside the ellipse with
// foci (x1, y1) and (x2, y2) the picture is read moved towards focus 1.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_fingerEllipseDistortionFilter extends ScriptC {

    private float x1;

    private float y1;

    private float x2;

    private float y2;

    private Allocation inTexture;

    public ScriptC_fingerEllipseDistortionFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public ScriptC_fingerEllipseDistortionFilter(RenderScript rs) {
        super(rs);
    }

    public void set_x1(float v) {
        x1 = v;
    }

    public void set_y1(float v) {
        y1 = v;
    }

    public void set_x2(float v) {
        x2 = v;
    }

    public void set_y2(float v) {
        y2 = v;
    }

    public void set_inTexture(Allocation v) {
        inTexture = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float dist12 = (float) Math.hypot(x1 - x2, y1 - y2);
        float limit = 1.2f * dist12;
        float[] moved = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            float distance1 = (float) Math.hypot(x1 - u, y1 - v);
            float distance = distance1 + (float) Math.hypot(x2 - u, y2 - v);
            if (distance > limit) {
                c[3] = 1f;
                return;
            }
            float diff = (limit - distance) / limit * 1.2f;
            float mx = diff * (x1 - x2) * distance1 / limit;
            float my = diff * (y1 - y2) * distance1 / limit;
            sample(inTexture, u + 2f * mx, v + 2f * my, moved);
            c[0] = moved[0];
            c[1] = moved[1];
            c[2] = moved[2];
            c[3] = 1f;
        });
    }
}
