/*
 * Wraps a RenderScript color matrix kernel and, on construction, gives it an intensity of 1.0 and
 * a 4x4 identity color matrix as its starting state.
 */
package com.tormeren;

import android.content.res.Resources;
import android.support.v8.renderscript.Matrix4f;
import android.support.v8.renderscript.RenderScript;

import com.caguilar.android.filters.scripts.ScriptC_colormatrixfilter;

public class ColorMatrixFilter extends ScriptC_colormatrixfilter {

    public ColorMatrixFilter(RenderScript rs, Resources resources, int id)
    {
        super(rs, resources, id);
        set_intensityValue(1.0F);
        // Each of the sixteen entries is set explicitly, with 1 where both indices are equal and 0
        // elsewhere, which builds the identity matrix before it is handed to the kernel.
        Matrix4f colorMatrix = new Matrix4f();
        colorMatrix.set(0, 0, 1.0F);
        colorMatrix.set(1, 0, 0.0F);
        colorMatrix.set(2, 0, 0.0F);
        colorMatrix.set(3, 0, 0.0F);
        colorMatrix.set(0, 1, 0.0F);
        colorMatrix.set(1, 1, 1.0F);
        colorMatrix.set(2, 1, 0.0F);
        colorMatrix.set(3, 1, 0.0F);
        colorMatrix.set(0, 2, 0.0F);
        colorMatrix.set(1, 2, 0.0F);
        colorMatrix.set(2, 2, 1.0F);
        colorMatrix.set(3, 2, 0.0F);
        colorMatrix.set(0, 3, 0.0F);
        colorMatrix.set(1, 3, 0.0F);
        colorMatrix.set(2, 3, 0.0F);
        colorMatrix.set(3, 3, 1.0F);
        set_colorMatrix(colorMatrix);
    }
}
