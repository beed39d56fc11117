/*
 * Combines a blurred image supplied by the caller with the current bitmap through a mask: the
 * current pixels stay where the mask is opaque, and the blurred image shows elsewhere. The blur
 * and the mask are both saved as undo files and reloaded from them when their bitmaps are missing
 * or recycled.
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

import com.torvirex.Camly.utils.BitmapUtils;
import com.torvirex.Camly.utils.Utils;

import java.io.IOException;

public class AdjustBlurRsAction extends BaseAction {

    private String blurUrl;
    private transient Bitmap blur;
    private String maskUrl;
    private transient Bitmap mask;

    private transient Context context;

    @Override
    public void removeFiles() {
        super.removeFiles();
        Utils.removeFileFromUndo(maskUrl);
        Utils.removeFileFromUndo(blurUrl);
    }

    /**
     * The blur is not computed in this class; this method stores it and its file so apply can
     * reuse it or reload it.
     */
    public void setBlur(Bitmap blur) throws IOException {
        if(blur != null && !blur.isRecycled()) {
            this.blur = blur;
            blurUrl = Utils.saveBitmapForUndo(blur, context);
        }
    }

    public AdjustBlurRsAction(){
    }

    public void setContext(Context context){
        this.context = context;
    }

    public AdjustBlurRsAction(Context context){
        this.context = context;
    }

    public void setMask(Bitmap mask) throws IOException {
        if(mask != null && !mask.isRecycled()) {
            this.mask = mask;
            maskUrl = Utils.saveBitmapForUndo(this.mask, context);
        }
    }

    public void setMaskUrl(String maskUrl) {
        this.maskUrl = maskUrl;
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap oldBitmap) throws OutOfMemoryError {

        // A mask file is required. blurUrl must also have been set through setBlur whenever the
        // blur bitmap is not in memory, because it is read below.
        if(TextUtils.isEmpty(maskUrl)) throw new IllegalArgumentException("maskUrl is empty");

        if(blur == null || blur.isRecycled()) {
            blurUrl = blurUrl.replaceAll("file://", "");
            blur = BitmapUtils.loadImageMaxSize(blurUrl);
        }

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
        // DST_IN draws into the input bitmap itself, keeping its pixels scaled by the mask's
        // alpha. The input must therefore be mutable, since Canvas rejects immutable bitmaps.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        Rect rectSrc = new Rect(0, 0, mask.getWidth(), mask.getHeight());
        Rect rectDst = new Rect(0, 0, oldBitmap.getWidth(), oldBitmap.getHeight());

        Canvas canvas = new Canvas(oldBitmap);
        canvas.drawBitmap(mask, rectSrc, rectDst, mPaint);

        rectSrc = new Rect(0, 0, blur.getWidth(), blur.getHeight());
        rectDst = new Rect(0, 0, oldBitmap.getWidth(), oldBitmap.getHeight());

        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // The blurred image is drawn beneath and shows through where the mask cleared the input.
        canvas.drawBitmap(blur, rectSrc, rectDst, mPaint);

        blur.recycle();
        mask.recycle();

        // The input is returned changed in place. The blur and mask are recycled and will be
        // reloaded from their files on the next apply.
        return oldBitmap;
    }


    @Override
    public int getProgressWeight() {
        return 5;
    }
}
