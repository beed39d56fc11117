/*
 * Gives a faded look by lifting the black point of an RGB tone curve in proportion to the seek bar
 * percentage. Apply records an AdjustAction named "fade" with that percent.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class FadeViewFragment extends BasePercentViewFragment {

    private GPUImageToneCurveFilter filter;

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.Fade";
    }

    public FadeViewFragment(Context context) {
        super(context);
    }

    public FadeViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_fade);
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0);
        getSeekBar().setFromZero(true);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("fade", getSeekBar().getPercent(), getContext());
    }

    @Override
    protected void updatePercentage(float percentage) {
        // Created on first use and reused. It is set on gpuImage again on every update.
        if(filter == null)
            filter = new GPUImageToneCurveFilter();
        gpuImage.setFilter(filter);
        // Only the black point moves: its output is 64*percentage/255, so a percentage of 1 maps
        // pure black to about 0.251. The 0.375 midpoint and the white point stay fixed, so mainly
        // the dark tones rise.
        filter.setRgbCompositeControlPoints(new PointF[]{
                new PointF(0.0f, 64*percentage/255f),
                new PointF(0.375f, 0.375f),
                new PointF(1.0f, 1.0f)});

    }
}
