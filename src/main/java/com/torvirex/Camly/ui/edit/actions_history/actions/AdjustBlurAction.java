/*
 * Blurs a bitmap everywhere except where a mask is opaque. It blurs the whole image, cuts the
 * masked area out of the blur and draws the original underneath. The mask is kept as an undo file
 * and reloaded from it when the in-memory bitmap is missing or recycled; a mask is required.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.support.annotation.FloatRange;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.view.lights.Blur;
import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;

import java.io.IOException;

public class AdjustBlurAction extends BaseAction {
    /**
     * Blur strength as a fraction from 0 to 1, passed to Blur.blurUnSafePercent; it is 0.0175 when
     * the no-argument constructor is used.
     */
    @FloatRange(from = 0.0, to = 1.0)
    private double blurRadius = 0.0175f;

    private transient Context context;

    private String maskUrl;
    private transient Bitmap mask;

    public AdjustBlurAction() {
    }

    @Override
    public void removeFiles() {
        super.removeFiles();
        Utils.removeFileFromUndo(maskUrl);
    }

    public void setContext(Context context){
        this.context = context;
    }

    public AdjustBlurAction(@FloatRange(from = 0.0, to = 1.0) double blurRadius, Context context) {
        this.blurRadius = blurRadius;
        this.context = context;
    }

    public void setMask(Bitmap mask) throws IOException {
        if (mask != null && !mask.isRecycled()) {
            this.mask = mask;
            maskUrl = Utils.saveBitmapForUndo(mask, context);
        }
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap oldBitmap) throws OutOfMemoryError {
        // Without a mask file the result cannot be composed, so the call fails with
        // IllegalArgumentException.
        if (TextUtils.isEmpty(maskUrl)) throw new IllegalArgumentException("maskUrl is empty");

        Bitmap fromBitmap = Blur.blurUnSafePercent(oldBitmap, blurRadius);

        if (mask == null || mask.isRecycled()) {
            maskUrl = maskUrl.replaceAll("file://", "");
            mask = BitmapUtils.loadImageMaxSize(maskUrl);
        }

        Paint mPaint = new Paint();
        mPaint.setDither(true);
        mPaint.setFilterBitmap(true);
        mPaint.setShader(null);
        mPaint.setXfermode(null);
        mPaint.setAlpha(255);
        // DST_OUT removes blurred pixels in proportion to the mask's alpha: an opaque mask pixel
        // leaves a hole, and a transparent one keeps the blur.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        Rect rectSrc = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        Rect rectDst = new Rect(0, 0, fromBitmap.getWidth(), fromBitmap.getHeight());

        Canvas canvas = new Canvas(fromBitmap);
        canvas.drawBitmap(mask, rectSrc, rectDst, mPaint);

        rectSrc = new Rect(0, 0, oldBitmap.getWidth(), oldBitmap.getHeight());
        rectDst = new Rect(0, 0, fromBitmap.getWidth(), fromBitmap.getHeight());

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // The original fills the holes from below. It and the mask are then recycled, so the
        // caller must not use the input bitmap after this call.
        canvas.drawBitmap(oldBitmap, rectSrc, rectDst, mPaint);

        oldBitmap.recycle();
        mask.recycle();

        return fromBitmap;
    }

    @Override
    public int getProgressWeight() {
        return 5;
    }
}
