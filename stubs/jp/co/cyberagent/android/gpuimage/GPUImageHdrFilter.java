/*
 * Stand-in for GPUImageHdrFilter, a two-input shader filter (photo and a blurred copy) added
 * inside the modified GPUImage library this app was written against. Plain stand-in with no GL:
 * it keeps the values it is given.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageHdrFilter extends GPUImageTwoInputFilter {

    private float lightBarrier;
    private float shadows;

    public GPUImageHdrFilter() {
        super(NO_FILTER_FRAGMENT_SHADER);
    }

    public void setLightBarier(float lightBarrier) {
        this.lightBarrier = lightBarrier;
    }

    public void setShadows(float shadows) {
        this.shadows = shadows;
    }
}
