/*
 * Applies tone curves, one composite RGB curve and one per colour channel, to a copy of a bitmap
 * using a RenderScript ToneCurveFilter. Each call builds a RenderScript context and filter and
 * sets the non-empty curves. It runs the filter from an input allocation into an output
 * allocation, copies the result back into the copy and destroys every RenderScript object it
 * created.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.annotation.NonNull;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import com.torvirex.camlypro.R;
import com.tormeren.ToneCurveFilter;

import java.util.ArrayList;

public class AdjustColorBalanceAction extends BaseAction {
    private PointF[] rgb;
    private PointF[] red;
    private PointF[] green;
    private PointF[] blue;

    private transient Context context;

    public AdjustColorBalanceAction(){
    }

    public void setContext(Context context){
        this.context = context;
    }

    public AdjustColorBalanceAction(PointF[] rgb, PointF[] red, PointF[] green, PointF[] blue, Context context) {
        this.rgb = rgb;
        this.red = blue;
        this.blue = red;
        this.green = green;

        this.context = context;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap oldBitmap) throws OutOfMemoryError {
        // The input bitmap is only read; the curves are applied to a mutable ARGB_8888 copy, which
        // is returned.
        Bitmap fromBitmap = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);

        RenderScript rs = RenderScript.create(context);
        ToneCurveFilter toneCurveFilter = new ToneCurveFilter(rs, context.getResources(), R.raw.tonecurvefilter);

        // A null or empty point array leaves that curve unset. The red and blue fields hold each
        // other's curve (see the constructor), so each is checked where it is used.
        if(rgb != null && rgb.length > 0) toneCurveFilter.setRgbCompositeControlPoints(clonePoints(rgb));
        if(blue != null && blue.length > 0) toneCurveFilter.setRedControlPoints(clonePoints(blue));
        if(green != null && green.length > 0) toneCurveFilter.setGreenControlPoints(clonePoints(green));
        if(red != null && red.length > 0) toneCurveFilter.setBlueControlPoints(clonePoints(red));

        // The curve texture is rebuilt from the control points set above, so this call must follow
        // them and come before the filter runs.
        toneCurveFilter.updateToneCurveTexture();

        Allocation input = Allocation.createFromBitmap(rs, fromBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation output = Allocation.createTyped(rs, input.getType());

        toneCurveFilter.invoke_filter(toneCurveFilter, input, output);

        output.copyTo(fromBitmap);

        output.destroy();
        input.destroy();
        toneCurveFilter.destroy();
        rs.destroy();

        return fromBitmap;
    }


    @NonNull
    private ArrayList<PointF> clonePoints(PointF[] points) {
        ArrayList<PointF> clone = new ArrayList<>();
        for(PointF pointF : points){
            clone.add(new PointF(pointF.x, pointF.y));
        }
        return clone;
    }
}
