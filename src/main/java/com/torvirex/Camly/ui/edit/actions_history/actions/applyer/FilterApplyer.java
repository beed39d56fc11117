/*
 * Applies a filter's effects to a bitmap in list order, passing each result on as the input of the
 * next effect. Each effect is first tried as a RenderScript kernel built by ScriptCreator. When no
 * script comes back, the effect is rendered with GPUImage using a filter from FilterApplayer.
 * applayFilter creates a RenderScript context and a GPUImage for a single call and releases both
 * afterwards, while applyFilter takes them from the caller. When an effect returns a different
 * bitmap object, the bitmap it replaced is recycled.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptC;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.view.filter.applay.FilterApplayer;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class FilterApplyer {
    public Bitmap applayFilter(Filter filter, Bitmap bitmap, Context context) {

        RenderScript renderScript = RenderScript.create(context);


        GPUImage gpuImage = new GPUImage(context);

        Bitmap ret = applyFilter(filter, bitmap, gpuImage, renderScript, context);

        gpuImage.deleteImage();
        renderScript.destroy();

        return ret;
    }

    /**
     * A null or empty filter returns the input unchanged. Otherwise each non-null effect receives
     * the previous effect's output. The passed bitmap may be overwritten in place or recycled, so
     * callers should use only the returned bitmap.
     */
    public Bitmap applyFilter(Filter filter, Bitmap bitmap, GPUImage gpuImage, RenderScript renderScript, Context context) {

        if (filter != null && filter.getEffects() != null && filter.getEffects().size() > 0) {
            List<Effect> effects = filter.getEffects();
            for (Effect effect : effects) {
                if (effect != null) {
                    bitmap = applyEffect(effect, bitmap, gpuImage, renderScript, context);
                }
            }
        }
        return bitmap;
    }

    /**
     * Frees the old bitmap only when a distinct, live bitmap replaced it. If both are the same
     * object, as in the in-place RenderScript path, or if either is null or already recycled,
     * nothing is freed.
     */
    protected void recycleIfNew(Bitmap oldbmp, Bitmap newbmp) {
        if (oldbmp != newbmp
                && newbmp != null
                && !newbmp.isRecycled()
                && oldbmp != null
                && !oldbmp.isRecycled()) {
            oldbmp.recycle();
        }
    }

    private Bitmap applyEffect(Effect effect, Bitmap bitmap, GPUImage gpuImage, RenderScript renderScript, Context context) {
        // A null result means ScriptCreator had no script for this effect, which triggers the
        // GPUImage fallback.
        Bitmap bmp = applyEffectRenderScript(effect, bitmap, renderScript, context);
        if (bmp == null) {
            bmp = applyEffectGpu(effect, bitmap, gpuImage, context);
        }
        // On the first effect, the old bitmap is the caller's own, so that bitmap is recycled if
        // the result is a different object.
        recycleIfNew(bitmap, bmp);
        return bmp;
    }

    private Bitmap applyEffectGpu(Effect effect, Bitmap bitmap, GPUImage gpuImage, Context context) {
        GPUImageFilter filter = FilterApplayer.createFilter(effect, bitmap, context);
        gpuImage.setFilter(filter);
        return gpuImage.getBitmapWithFilterApplied(bitmap);
    }

    private Bitmap applyEffectRenderScript(Effect effect, Bitmap bitmap, RenderScript renderScript, Context context) {
        Allocation mInAllocation = Allocation.createFromBitmap(renderScript, bitmap, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
        // The output allocation copies the input's type, so it matches the bitmap's size and
        // format and can be copied straight back into it.
        Allocation mOutAllocation = Allocation.createTyped(renderScript, mInAllocation.getType());

        ScriptC script = ScriptCreator.createScript(effect, bitmap, renderScript, mInAllocation, mOutAllocation, context);
        if (script == null) {
            mInAllocation.destroy();
            mOutAllocation.destroy();
            // Both allocations are released before returning null, so the fallback path holds no
            // RenderScript buffers.
            bitmap = null;
        } else {
            // The result is written back into the input bitmap itself, so this path returns the
            // same object it received.
            mOutAllocation.copyTo(bitmap);
            script.destroy();
            mInAllocation.destroy();
            mOutAllocation.destroy();
        }

        return bitmap;
    }

}
