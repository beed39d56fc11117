/*
 * Blends a noise texture into the image with a strength set by a seek bar and saves the bar value
 * as a "noise" action. The filter and its texture, decoded once from a drawable, are kept across
 * updates. Each update sets the mix, scales the texture to the source size and picks a fresh
 * random seed. Setting a new image reruns the update at the current bar value.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageNoiseBlendFilter;

public class NoiseViewFragment extends BasePercentViewFragment {
    private GPUImageNoiseBlendFilter filter;

    public NoiseViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Noise";
    }

    public NoiseViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoiseViewFragment(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_noise);
        getSeekBar().setCountItems(10);
        // Opens at the midpoint, counted from zero in 10 steps.
        getSeekBar().setPercent(0.5f);
        getSeekBar().setFromZero(true);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("noise", getSeekBar().getPercent(), getContext());
    }

    @Override
    protected void onImageSetted() {
        updatePercentage((float)getSeekBar().getPercent());
    }

    @Override
    protected void updatePercentage(float percentage) {
        if (filter == null) {
            filter = new GPUImageNoiseBlendFilter();
            filter.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.noise));
        }
        gpuImage.setFilter(filter);
        // The mix is capped at 0.41 of full, so the bar at 0.5 gives 0.205.
        filter.setMix( percentage  * 0.41f);
        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {
            // Texture scale is the source size over 100, for example 30 and 20 for a 3000×2000
            // image.
            float scaleX = gpuImage.getBitmapSrc().getWidth() * 1f / 100;
            float scaleY = gpuImage.getBitmapSrc().getHeight() * 1f / 100;
            filter.setScale(scaleX, scaleY);
            // New random offsets are set on every update, so the noise pattern changes each time
            // the bar moves or an image is set.
            filter.setRandomSeed((float)Math.random(), (float)Math.random());
        }
    }
}
