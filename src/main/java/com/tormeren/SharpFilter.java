package com.tormeren;

import android.content.res.Resources;
import android.support.v8.renderscript.RenderScript;

import com.caguilar.android.filters.scripts.ScriptC_sharpfilter;

public class SharpFilter extends ScriptC_sharpfilter {

    public SharpFilter(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
    }

    /**
     * 0 leaves the picture unchanged, positive values sharpen and negative ones soften.
     */
    public void setSharp(float sharp) {
        set_sharpness(sharp);
    }
}
