// Stand-in for the generated RenderScript class of the com.caguilar.android.filters scripts (not
// served): GPUImage colour matrix, mix(rgba, rgba * colorMatrix, intensity).
package com.caguilar.android.filters.scripts;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Matrix4f;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_colormatrixfilter extends ScriptC {

    private float intensityValue;

    private Matrix4f colorMatrix;

    public ScriptC_colormatrixfilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    public void set_intensityValue(float v) {
        intensityValue = v;
    }

    /**
     * Keeps the matrix in a Java field here; a reflected RenderScript setter also sends it to the
     * script via setVar.
     */
    public void set_colorMatrix(Matrix4f v) {
        colorMatrix = v;
    }

    public void invoke_filter(ScriptC script, Allocation in, Allocation out) {
        forEachPixel(in, out, (c, u, v) -> {
            float[] m = new float[4];
            for (int j = 0; j < 4; j++) {
                for (int i = 0; i < 4; i++) {
                    m[j] += c[i] * colorMatrix.get(j, i);
                }
            }
            for (int k = 0; k < 4; k++) {
                c[k] = c[k] + (m[k] - c[k]) * intensityValue;
            }
        });
    }
}
