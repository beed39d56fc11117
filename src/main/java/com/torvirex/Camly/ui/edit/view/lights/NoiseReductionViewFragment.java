/*
 * Smooths the image with a 3×3 convolution whose kernel blends from identity to a weighted blur as
 * the seek bar rises, and saves the bar value as a "noisereduction" action. Each update reuses one
 * filter and sets the blended kernel. When the source bitmap is available, it also sets the
 * one-pixel texel step.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.util.AttributeSet;

import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImage3x3TextureScaleFilter;
import com.torvirex.camlypro.R;

public class NoiseReductionViewFragment extends BasePercentViewFragment {

    public NoiseReductionViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("noisereduction", getSeekBar().getPercent(), getContext());
    }

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ReduceNoise";
    }

    public NoiseReductionViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NoiseReductionViewFragment(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        super.init();
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0);
        getSeekBar().setFromZero(true);
        setTitle(R.string.edit_tool_lights_face_blur);
    }

    /**
     * Weights of 1-2-1 in each direction over 16, which sum to 1.
     */
    private float[] matrix = {
            1/16f, 2/16f, 1/16f,
            2/16f, 4/16f, 2/16f,
            1/16f, 2/16f, 1/16f
    };


    /**
     * Identity kernel: only the centre weight is 1, so the output equals the input.
     */
    private float[] matrixInit = {
            0, 0, 0,
            0, 1f, 0,
            0, 0, 0
    };

    private GPUImage3x3TextureScaleFilter filter;


    @Override
    protected void updatePercentage(float percentage) {
        if (filter == null) {
            filter = new GPUImage3x3TextureScaleFilter();
        }
        gpuImage.setFilter(filter);
        // Each entry is blended linearly. At 0.5 the centre is 0.5*1 + 0.5*0.25 = 0.625, the edges
        // 0.0625 and the corners 0.03125. Both kernels sum to 1, so every blend does too and
        // overall brightness is kept.
        float [] matrixChange = new float[matrix.length];
        for (int i = 0 ; i < matrixChange.length; i++)
            matrixChange[i] = (float) average(matrixInit[i], matrix[i], percentage);
        filter.setConvolutionKernel(matrixChange);
        if (gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            // The texel size is one pixel in texture coordinates, for example 1/2000 = 0.0005 for
            // a source 2000 pixels wide. If the source is missing or recycled, the previous values
            // stay.
            filter.setTexelWidth(1.0f / gpuImage.getBitmapSrc().getWidth());
            filter.setTexelHeight(1.0f / gpuImage.getBitmapSrc().getHeight());
        }
    }

    /**
     * Linear interpolation: a percentage of 0 returns start, and 1 returns end.
     */
    private double average(double start, double end, double percentage) {
        return (end - start) * percentage + start;
    }
}
