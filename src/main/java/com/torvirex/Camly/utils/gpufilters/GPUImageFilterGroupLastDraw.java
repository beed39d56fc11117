package com.torvirex.Camly.utils.gpufilters;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

/**
 * The distortion tools' preview group: the filters of the list drawn in order, the last one onto
 * the screen. The tools build the list as pairs of a pass-through filter and a distortion, and
 * read the filters back through getFilters.
 */
public class GPUImageFilterGroupLastDraw extends GPUImageFilterGroup {

    public GPUImageFilterGroupLastDraw(List<GPUImageFilter> filters) {
        super(filters);
    }
}
