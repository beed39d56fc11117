/*
 * Stand-in for GPUImageBrightnessNormalizeFilter2, a brightness shader filter added inside the
 * modified GPUImage library this app was written against. Plain stand-in with no GL: it keeps
 * the value it is given.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageBrightnessNormalizeFilter2 extends GPUImageFilter {

    private float brightness;

    public void setBrightness(float brightness) {
        this.brightness = brightness;
    }
}
