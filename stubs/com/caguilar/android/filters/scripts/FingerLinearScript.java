// Stand-in for the generated RenderScript finger/anaglyph line scripts of com.caguilar.android.filters
// (not served): the part shared by the four GPUImageAnaglifDistortion{Left,Rightl,Top,Botom}Filter
// shaders. Inside the band [areaFrom, areaTo] across the stroke, red stays, green and blue are read
// moved along the stroke by shiftValue and 2 * shiftValue; a read past an edge wraps around and
// that channel is inverted.
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

abstract class FingerLinearScript extends ScriptC {

    float areaFrom;
    float areaTo;
    float shift;
    float ortogonalCenter;
    private Allocation inTexture;
    private final boolean vertical;

    /** vertical: the band runs across y and the channels move along x (Left and Right). */
    FingerLinearScript(RenderScript rs, Resources resources, int id, boolean vertical) {
        super(rs, resources, id);
        this.vertical = vertical;
    }

    FingerLinearScript(RenderScript rs, boolean vertical) {
        super(rs);
        this.vertical = vertical;
    }

    public void set_areaFrom(float v) {
        areaFrom = v;
    }

    public void set_areaTo(float v) {
        areaTo = v;
    }

    public void set_shift(float v) {
        shift = v;
    }

    public void set_ortogonalCenter(float v) {
        ortogonalCenter = v;
    }

    public void set_inTexture(Allocation v) {
        inTexture = v;
    }

    /** The shader's weight of the shift at position along (the coordinate that moves). */
    abstract float weight(float along);

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        float[] moved = new float[4];
        forEachPixel(in, out, (c, u, v) -> {
            float across = vertical ? v : u;
            float along = vertical ? u : v;
            c[3] = 1f;
            if (across < areaFrom || across > areaTo) {
                return;
            }
            float sin = (float) Math.sin((across - areaFrom) * 3.14f / (areaTo - areaFrom));
            float shiftValue = weight(along) * sin * sin * sin * shift * 4f;
            for (int k = 1; k <= 2; k++) {
                float pos = along + shiftValue * k;
                boolean wrapped = pos > 1f || pos < 0f;
                pos = pos > 1f ? pos - 1f : (pos < 0f ? pos + 1f : pos);
                sample(inTexture, vertical ? pos : u, vertical ? v : pos, moved);
                c[k] = wrapped ? 1f - moved[k] : moved[k];
            }
        });
    }
}
