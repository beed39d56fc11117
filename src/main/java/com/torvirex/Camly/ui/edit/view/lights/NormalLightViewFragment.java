/*
 * Adjusts brightness through a normalizing GPU filter driven by the seek bar, with one filter
 * created lazily and then reused.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessNormalizeFilter;

public class NormalLightViewFragment extends BasePercentViewFragment {

    public NormalLightViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Brightness";
    }

    public NormalLightViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NormalLightViewFragment(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_brightness);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        // The action stores the bar mapped from 0..1 to -1..1, so 0.75 becomes 0.5 and 0.5 becomes
        // 0.
        return new AdjustAction("brightness", getSeekBar().getPercent() * 2 - 1, getContext());
    }

    private GPUImageBrightnessNormalizeFilter filter;

    @Override
    protected void updatePercentage(float percentage) {
        if (filter == null) {
            filter = new GPUImageBrightnessNormalizeFilter();
        }
        gpuImage.setFilter(filter);
        // The filter gets the raw 0..1 value, not the -1..1 form stored in the action.
        filter.setBrightness(percentage);
    }
}
