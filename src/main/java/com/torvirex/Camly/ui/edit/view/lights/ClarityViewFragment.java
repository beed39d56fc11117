/*
 * Adds a clarity slider to the shared percent panel. On first update it blurs a 100x100 copy of
 * the source, measures its mean brightness to set the clarity filter's light barrier, then maps
 * the slider to the filter's shadows; applying records an AdjustAction with the slider rescaled to
 * -1..1.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageClarityFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class ClarityViewFragment extends BasePercentViewFragment {

    private GPUImageClarityFilter filter;
    private Bitmap bitmapBlur;
    private GPUImageFilterGroup mixFilter;

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Clarity";
    }

    public ClarityViewFragment(Context context) {
        super(context);
    }

    public ClarityViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClarityViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_clarity);
        getSeekBar().setPercent(0.5);
    }

    @Override
    protected void onCancel() {
        super.onCancel();

        if (bitmapBlur != null) bitmapBlur.recycle();
    }

    @Override
    protected void onImageSetted() {

    }

    @Override
    protected AdjustAction applyFilterChild() {
        // Rescales the slider: 0.5 gives 0, 1 gives 1, 0 gives -1.
        return new AdjustAction("clarity", getSeekBar().getPercent() * 2 - 1, getContext());
    }

    @Override
    protected void updatePercentage(float percentage) {

        // Runs once per instance, since both fields stay set afterwards, and only with a live
        // source bitmap.
        if (filter == null && bitmapBlur == null && gpuImage != null
                && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {

            filter = new GPUImageClarityFilter();

            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 100, 100, true);

            Bitmap blurred = Blur.blur(bitmapBlur, 3);
            // The scaled copy is freed only when blurring returned a new bitmap.
            if (blurred != null && blurred != bitmapBlur)  bitmapBlur.recycle();
            bitmapBlur = blurred;

            filter.setBitmap(bitmapBlur);

            Log.e("TAG_", "bitmap created " + bitmapBlur);

            // calc light
            double light = 0;

            for (int x = 0; x < bitmapBlur.getWidth(); x++)
                for (int y = 0; y < bitmapBlur.getHeight(); y++) {
                    int color = bitmapBlur.getPixel(x, y);

                    light += 1D * (((double)Color.red(color)) + ((double)Color.green(color)) + ((double)Color.blue(color))) / 3 / 255;
                }

            // Mean of (r+g+b)/3/255 over all 10,000 pixels, between 0 and 1.
            light =  light / (double)(bitmapBlur.getWidth() * bitmapBlur.getHeight());

            // Darker images get a higher barrier: a mean of 0.5 gives 0.64, while 0.1 gives 1.04,
            // clamped to 1.
            light = (1 - light) + 0.14;

            light = Math.min(Math.max(0f, light), 1f);
            filter.setLightBarier((float) light);

            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + light);
        }

        // With no usable source and no blur yet, the activity reloads its undo picture.
        if ((gpuImage == null || gpuImage.getBitmapSrc() == null || gpuImage.getBitmapSrc().isRecycled())
                && bitmapBlur == null && getContext() != null) {
            EditActivity activity = (EditActivity) getContext();
            activity.restoreFromUndoBitmap();
        }

        if (filter != null){

            gpuImage.setFilter(filter);

            filter.setBitmap(bitmapBlur);
            filter.setHighlights(1f);
            // An input of 0.5 gives shadows 0.
            filter.setShadows(percentage * 2 - 1f);
        }
    }

}
