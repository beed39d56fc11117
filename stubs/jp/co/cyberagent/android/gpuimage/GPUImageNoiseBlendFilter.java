/*
 * Stand-in for GPUImageNoiseBlendFilter, a two-input shader filter (photo and a noise texture)
 * added inside the modified GPUImage library this app was written against. Plain stand-in with
 * no GL: it keeps the values it is given.
 */
package jp.co.cyberagent.android.gpuimage;

public class GPUImageNoiseBlendFilter extends GPUImageTwoInputFilter {

    private float mix;
    private float scaleX;
    private float scaleY;
    private float seedX;
    private float seedY;

    public GPUImageNoiseBlendFilter() {
        super(NO_FILTER_FRAGMENT_SHADER);
    }

    public void setMix(float mix) {
        this.mix = mix;
    }

    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    public void setRandomSeed(float seedX, float seedY) {
        this.seedX = seedX;
        this.seedY = seedY;
    }
}
