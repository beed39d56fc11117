/*
 * Applies one named filter with a single value to a bitmap, optionally limited to the area of a
 * mask. The mask is saved to an undo file when it is set. It is reloaded from that file whenever
 * the in-memory copy is missing or recycled, so the action can be replayed later. The context is
 * transient and must be given again through setContext after the action is restored.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.text.TextUtils;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.CountFilterWeight;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer;
import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;

import java.io.IOException;

public class AdjustAction extends BaseAction {
    private Filter filter;

    private String maskUrl;
    private transient Bitmap mask;

    private transient Context context;

    public AdjustAction(){
    }

    public void setContext(Context context){
        this.context = context;
    }

    public AdjustAction(String title, double value, Context context) {
        filter = createFilter(title, value);
        this.context = context;
    }

    public void setMask(Bitmap mask) throws IOException {
        if(mask != null && !mask.isRecycled()) {
            this.mask = mask;
            // The file path is what survives: mask is transient, and apply reloads it from
            // maskUrl.
            maskUrl = Utils.saveBitmapForUndo(mask, context);
        }
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    @Override
    public void removeFiles() {
        super.removeFiles();
        Utils.removeFileFromUndo(maskUrl);
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap oldBitmap) throws OutOfMemoryError {

        // The filter receives a mutable ARGB_8888 copy rather than the input, and the input is
        // later drawn back as the unmasked background.
        Bitmap copy = oldBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap bitmap = new FilterApplyer().applayFilter(filter, copy, this.context);

        recycleIfNew(copy, bitmap);

        if (!TextUtils.isEmpty(maskUrl)) {

            if(mask == null || mask.isRecycled()) {
                maskUrl = maskUrl.replaceAll("file://", "");
                mask = BitmapUtils.loadImageMaxSize(maskUrl);
            }

            Paint mPaint = new Paint();
            mPaint.setDither(true);
            mPaint.setFilterBitmap(true);
            mPaint.setShader(null);
            mPaint.setXfermode(null);
            mPaint.setAlpha(255);
            // DST_IN keeps the filtered pixels scaled by the mask's alpha, so the filter remains
            // only where the mask is opaque. The two rectangles stretch the mask to the bitmap's
            // size.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            Rect rectSrc = new Rect(0, 0, mask.getWidth(), mask.getHeight());
            Rect rectDst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(mask, rectSrc, rectDst, mPaint);

            rectSrc = new Rect(0, 0, oldBitmap.getWidth(), oldBitmap.getHeight());
            rectDst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            // DST_OVER then draws the original underneath to fill what the mask cleared: an opaque
            // mask pixel shows the filtered colour, and a transparent one shows the original.
            mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

            canvas.drawBitmap(oldBitmap, rectSrc, rectDst, mPaint);

            // The mask is recycled after each use; the next apply reloads it from maskUrl.
            mask.recycle();
        }
        return bitmap;
    }

    @Override
    public int getProgressWeight() {
        return CountFilterWeight.getFilterWeight(filter);
    }

    private static Filter createFilter(String newFilterName, double value) {
        Effect effect = new Effect();
        effect.setType(newFilterName);
        effect.setValue(value);

        Filter filter = new Filter();
        filter.setName(newFilterName);
        filter.getEffects().add(effect);

        return filter;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + filter.getName();
    }

}
