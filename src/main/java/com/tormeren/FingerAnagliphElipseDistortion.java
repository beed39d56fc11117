/*
 * Adapts a RenderScript ellipse distortion kernel for the anagliph variant to IFingerShiftFilter,
 * so callers can pass four touch values and then run it from a source into a destination. The
 * two-argument constructor loads the kernel from a raw resource bundled with the app.
 */
package com.tormeren;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

import com.caguilar.android.filters.scripts.ScriptC_fingerAnagliphEllipseDistortionFilter;
import com.torvirex.camlypro.R;

public class FingerAnagliphElipseDistortion extends ScriptC_fingerAnagliphEllipseDistortionFilter implements IFingerShiftFilter {

    public FingerAnagliphElipseDistortion(RenderScript rs, Resources resources) {
        super(rs, resources, R.raw.fingeranagliphellipsedistortionfilter);
    }

    public FingerAnagliphElipseDistortion(RenderScript rs) {
        super(rs);
    }

    @Override
    public void setValues(float[] v)
    {
        // Expects at least four entries, read in order as x1, y1, x2, y2; a shorter array throws
        // ArrayIndexOutOfBoundsException before any later value is set.
        set_x1(v[0]);
        set_y1(v[1]);
        set_x2(v[2]);
        set_y2(v[3]);
    }

    @Override
    public void invoke_filter(ScriptC context, Allocation src, Allocation dst)
    {
        // Binds src as inTexture on every call before delegating, so the kernel reads from the
        // same source it is run against.
        set_inTexture(src);
        super.invoke_filter(context, src, dst);
    }
}
