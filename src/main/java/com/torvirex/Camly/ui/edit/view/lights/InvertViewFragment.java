/*
 * Applies a colour-invert filter whose force follows a seek bar and records the bar value as an
 * "inversion" adjust action. The bar opens at 1, counted from zero in 10 steps. One filter
 * instance is created on the first update and reused after that.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageColorInvertFilter;
import com.torvirex.camlypro.R;

public class InvertViewFragment extends BasePercentViewFragment {
    private GPUImageColorInvertFilter filter;

    public InvertViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("inversion", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Invert";
    }

    public InvertViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InvertViewFragment(Context context) {
        super(context);
    }

    @Override
    protected boolean isShowHolderOnStart() {
        return true;
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_invert);
        getSeekBar().setCountItems(10);
        getSeekBar().setFromZero(true);
        getSeekBar().setPercent(1);
    }

    @Override
    protected void updatePercentage(float percentage) {
        if (filter == null) {
            filter = new GPUImageColorInvertFilter();
        }
        gpuImage.setFilter(filter);
        // The filter gets the inverse of the bar value: 1 gives force 0, and 0.3 gives 0.7.
        filter.setForce(1 - percentage);
    }
}
