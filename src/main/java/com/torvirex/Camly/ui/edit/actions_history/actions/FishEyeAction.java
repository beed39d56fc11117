/*
 * Applies a fisheye effect. The bitmap is cropped by BitmapUtils.getCropRect, then a RenderScript
 * kernel distorts it with a force derived from percentage. Finally a mask drawable is blended over
 * the result in hard-light mode. applyTransform repeats the crop in point geometry, so the frame
 * follows the pixels.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;

import com.caguilar.android.filters.scripts.ScriptC_blendHardLightFilter;
import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.camlypro.R;
import com.tormeren.FishEyeDistortion;

public class FishEyeAction extends BaseAction{
    private double percentage = 0;
    /**
     * Proportions of the bitmap; applyTransform uses them to work out the crop rectangle without
     * pixels.
     */
    private RectF bitmapProportion = new RectF(0f, 0f, 1f, 1f);
    private transient Context context;

    public FishEyeAction(){
    }

    public FishEyeAction(double percentage, Context context, RectF bitmapProportion ){
        this.context = context;
        this.percentage = percentage;
        this.bitmapProportion = bitmapProportion;
    }

    @Override
    public PointF[] applyTransform(PointF[] lastPoints) {
        // The same crop as applyWithOOM, taken on the proportion rectangle and mapped into the
        // previous frame through the from-to-lastPoints matrix.
        PointF[] from = UtilsRect.rectToPoints(bitmapProportion);
        RectF toRect = BitmapUtils.getCropRect(bitmapProportion);
        PointF[] to = UtilsRect.rectToPoints(toRect);
        Matrix matrixBitmapToCurent = UtilsRect.getMatrixPolyToPoly(from, lastPoints);
        PointF[] out = UtilsRect.applayMatrixToPoints(to, matrixBitmapToCurent);
        return UtilsRect.clonePoints(out);
    }

    public void setContext(Context context){
        this.context = context;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
        Rect rect = BitmapUtils.getCropRect(bitmap.getWidth(), bitmap.getHeight());
        Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());

        // The square root makes small percentages strong, and Utils.range is given bounds 0 and
        // 0.9. For example, percentage 0.25 gives sqrt 0.5, already inside those bounds.
        float force = (float)Utils.range(Math.sqrt(percentage), 0, 0.9f);

        RenderScript mRS = RenderScript.create(context);
        Allocation mInAllocation = Allocation.createFromBitmap(mRS, croppedBitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        Allocation mOutAllocation = Allocation.createTyped(mRS, mInAllocation.getType());

        FishEyeDistortion mscript = new FishEyeDistortion(mRS, context.getResources(), R.raw.fisheyedistortionfilter);
        mscript.set_inTexture(mInAllocation); // input image as texture
        mscript.setForce(force);
        // The distorted pixels go to mOutAllocation.
        mscript.invoke_filter(mscript, mInAllocation, mOutAllocation);

        Resources res = context.getResources();
        Drawable drawable = res.getDrawable(R.drawable.fisheye_mask);
        Bitmap bmp_fisheye = ((BitmapDrawable)drawable).getBitmap();
        Allocation mAddAllocation = Allocation.createFromBitmap( mRS, bmp_fisheye, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        ScriptC_blendHardLightFilter mBlendHardLightPassThroughFilterScript = new ScriptC_blendHardLightFilter(mRS, context.getResources(), R.raw.blendhardlightfilter);
        mBlendHardLightPassThroughFilterScript.set_texture(mAddAllocation);
        // The blend reads mOutAllocation and writes back into mInAllocation, so the final pixels
        // are in the input allocation without a swap.
        mBlendHardLightPassThroughFilterScript.invoke_filter(mBlendHardLightPassThroughFilterScript, mOutAllocation, mInAllocation);

        // The cropped bitmap is reused as the output; since it differs from the input,
        // BaseAction.apply recycles the input.
        mInAllocation.copyTo(croppedBitmap);
        mAddAllocation.destroy();
        mOutAllocation.destroy();
        mInAllocation.destroy();
        mRS.destroy();

        return croppedBitmap;
    }

    @Override
    public int getProgressWeight(){
        return 2;
    }
}
