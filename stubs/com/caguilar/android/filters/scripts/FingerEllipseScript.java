// Stand-in for the generated RenderScript finger ellipse scripts of com.caguilar.android.filters
// (not served): the part shared by the GPUImageElipsFilter and GPUImageAnaglifElipsFilter shaders.
// Inside the ellipse with foci (x1, y1) and (x2, y2) the picture is read moved towards focus 1 by
// (mx, my), scaled by the distance from focus 1; outside it is left as it is.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

abstract class FingerEllipseScript extends ScriptC {

    private float x1;

    private float y1;

    private float x2;

    private float y2;

    Allocation inTexture;

    FingerEllipseScript(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    FingerEllipseScript(RenderScript rs) {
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

    /** Writes the colour at (u, v) into c, with the read moved by (mx, my); moved is scratch space. */
    abstract void shift(float u, float v, float mx, float my, float[] c, float[] moved);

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
            shift(u, v, mx, my, c, moved);
            c[3] = 1f;
        });
    }
}
