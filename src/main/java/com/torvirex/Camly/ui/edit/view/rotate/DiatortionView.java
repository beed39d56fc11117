/*
 * Contract for a view whose stacked GPU filters a controller appends, removes and re-renders.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public interface DiatortionView {
    public void addFilter(GPUImageFilter filter);
    public void removeLast();
    public void updateFilterGroup();
    public void requestRender();
}
