/*
 * Stand-in for GPUImage's GPUImageFilterGroup (filters drawn one after another). Plain stand-in
 * with no GL: it keeps the list of filters it is given.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.List;

public class GPUImageFilterGroup extends GPUImageFilter {

    private final List<GPUImageFilter> filters;

    public GPUImageFilterGroup(List<GPUImageFilter> filters) {
        this.filters = filters;
    }

    public List<GPUImageFilter> getFilters() {
        return filters;
    }
}
