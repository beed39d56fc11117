/*
 * Adapts a RenderScript linear distortion kernel for the right variant to IFingerShiftFilter.
 * setValues maps four values onto an ordered area range, a shift and an ortogonalCenter, and
 * invoke_filter binds the source before running the kernel.
 */
package com.tormeren;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

import com.caguilar.android.filters.scripts.ScriptC_fingerAnagliphLinearRightDistortionFilter;
import com.torvirex.camlypro.R;

public class FingerAnagliphLinearRightDistortion extends ScriptC_fingerAnagliphLinearRightDistortionFilter implements IFingerShiftFilter {

    public FingerAnagliphLinearRightDistortion(RenderScript rs, Resources resources) {
        super(rs, resources, R.raw.fingeranagliphlinearrightdistortionfilter);
    }

    public FingerAnagliphLinearRightDistortion(RenderScript rs) {
        super(rs);
    }

    @Override
    public void setValues(float[] v)
    {
        // The first two entries bound the area in either order, the third is the shift and the
        // fourth the ortogonalCenter; fewer than four entries throws.
        setArea(v[0], v[1]);
        set_shift(v[2]);
        set_ortogonalCenter(v[3]);
    }

    private void setArea(float area1, float area2)
    {
        // Swaps the bounds when needed so areaFrom never exceeds areaTo: (0.6, 0.1) becomes from
        // 0.1, to 0.6, and equal bounds stay as they are.
        if (area1 > area2) {
            float temp = area2;
            area2 = area1;
            area1 = temp;
        }
        set_areaFrom(area1);
        set_areaTo(area2);
    }

    @Override
    public void invoke_filter(ScriptC context, Allocation src, Allocation dst) {
        // inTexture is reset to src on every invocation, ahead of delegating to the generated
        // invoke.
        set_inTexture(src);
        super.invoke_filter(context, src, dst);
    }
}
