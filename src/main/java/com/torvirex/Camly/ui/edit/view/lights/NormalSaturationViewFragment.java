/*
 * Runs the contrast tool through a second normalizing brightness filter set from the seek bar and
 * saves the bar value as a "contrast" action; the filter is created on the first update and then
 * reused.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessNormalizeFilter2;

public class NormalSaturationViewFragment extends BasePercentViewFragment {

    public NormalSaturationViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Contrast";
    }

    public NormalSaturationViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalSaturationViewFragment(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_contrast);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The bar is mapped from 0..1 to -1..1 for the action, so 0.25 becomes -0.5.
        return new AdjustAction("contrast", getSeekBar().getPercent() * 2 - 1, getContext());
    }

    private GPUImageBrightnessNormalizeFilter2 filter;

    @Override
    protected void updatePercentage(float percentage) {
        if (filter == null) {
            filter = new GPUImageBrightnessNormalizeFilter2();
        }
        gpuImage.setFilter(filter);
        // The raw bar value goes to the filter's setBrightness, while the action holds the -1..1
        // form.
        filter.setBrightness(percentage);
    }
}
