/*
 * Drives a GPUImageHdrFilter on the edited image from a percent seek bar and records the value as
 * an "hdr" adjust action. On the first slider update it shrinks the source to a 100×100 thumbnail,
 * blurs it and measures its mean brightness, then hands the thumbnail and a derived light barrier
 * to the filter. Later updates only change the shadows amount. The thumbnail and filter stay in
 * fields until onCancel frees them. show() must run before apply, because onApplay asks the shop
 * controller that show() creates.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageHdrFilter;

public class HDRViewFragment extends BasePercentViewFragment {

    public HDRViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.HDR";
    }

    public HDRViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDRViewFragment(Context context) {
        super(context);
    }
    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("hdr", getSeekBar().getPercent(), getContext());
    }

    private GPUImageFilterGroup mixFilter;
    private Bitmap bitmapBlur;
    private GPUImageHdrFilter filter;
    private ShopNotifyControllerOnlyPro shopController;

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_hdr);
        // Starts at 0, with the bar counted from zero in 10 steps, so the tool opens at the bottom
        // of its range.
        getSeekBar().setPercent(0);
        getSeekBar().setFromZero(true);
        getSeekBar().setCountItems(10);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // The blur thumbnail is freed when the tool is cancelled, with the filter that holds it, so
        // a later show builds both again. The shop notice is hidden only if show() created it.
        if (bitmapBlur != null)
            bitmapBlur.recycle();
        bitmapBlur = null;
        filter = null;
        if (shopController!=null)
            shopController.hide();
    }

    @Override
    protected void onApplay() {
        // Apply goes through only when the shop controller's check passes; otherwise the base
        // apply is not called.
        if (shopController.checkForApply())
            super.onApplay();
    }

    @Override
    protected void onImageSetted() {

    }

    @Override
    protected void updatePercentage(float percentage) {
        // The thumbnail and filter are built once per showing, since both fields are null before
        // the first update and after onCancel. If the source bitmap is missing or recycled,
        // nothing is built and the filter stays null.
        if (filter == null && bitmapBlur == null) {
            if (gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
                filter = new GPUImageHdrFilter();
                // The copy is resized to exactly 100×100 with filtering on and ignores the aspect
                // ratio, so its pixels stand in for the whole image.
                bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100, 100, true);
                Bitmap blurred = Blur.blur(bitmapBlur, 3);
                // Blur may return the input or a new bitmap; the scaled copy is recycled only when
                // a distinct result replaced it, so no extra copy is kept.
                if (blurred != null && blurred != bitmapBlur) {
                    bitmapBlur.recycle();
                }
                bitmapBlur = blurred;

                filter.setBitmap(blurred);

                Log.e("TAG_", "bitmap created " + bitmapBlur);

                //get light
                double light = 0;
                // Mean brightness of the thumbnail in 0..1: each pixel adds (r+g+b)/3/255, and the
                // sum is divided by the pixel count, 100×100 = 10000.
                for (int i = 0; i < bitmapBlur.getWidth(); i++) {
                    for (int j = 0; j < bitmapBlur.getHeight(); j++) {
                        int color = bitmapBlur.getPixel(i, j);
                        int lightInt = (Color.red(color) + Color.green(color) + Color.blue(color));
                        light += lightInt * 1.0 / 3.0 / 255.0;
                    }
                }
                light /= bitmapBlur.getWidth() * bitmapBlur.getHeight();
                // The barrier is the inverted brightness plus 0.14, clamped to 0..1. A mean of 0.5
                // gives 0.64, while a dark image with mean 0.1 gives 1.04, which is clamped to 1.
                light = 1 - light + 0.14;
                light = Math.min(Math.max(0, light), 1);
                filter.setLightBarier((float) light);

                Log.e("TAG_", "bitmap created " + bitmapBlur );
                Log.e("TAG_", "light =  " + light);
            }
        }
        // When the source bitmap is gone and no thumbnail exists, the activity is asked to restore
        // the image from its undo bitmap.
        if (gpuImage == null  || gpuImage.getBitmapSrc() ==null || gpuImage.getBitmapSrc().isRecycled()) {
            if (bitmapBlur == null ) {
                if (getContext() != null) {
                    ((EditActivity) getContext()).restoreFromUndoBitmap();
                }
            }
        }
        // Each update rebinds the same filter and its blurred texture before setting shadows to
        // the raw percentage.
        if (filter != null) {
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);
            filter.setShadows(percentage);
        }
    }

    @Override
    public void show(EditActivity editActivity) {
        super.show(editActivity);
        // A new controller is created on every show; onApplay and the hide in onCancel rely on it.
        shopController = new ShopNotifyControllerOnlyPro();
        shopController.show(editActivity.getMainLayout());
    }
}
