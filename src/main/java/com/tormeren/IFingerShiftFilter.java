/*
 * Common contract for finger-driven RenderScript filters: set four touch-derived values, then run
 * the kernel from src into dst.
 */
package com.tormeren;

import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.ScriptC;

public interface IFingerShiftFilter {
    public void setValues(float[] points);
    public void invoke_filter(ScriptC context, Allocation src, Allocation dst);
}
