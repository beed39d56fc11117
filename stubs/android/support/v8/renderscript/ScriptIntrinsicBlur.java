// Stand-in for the RenderScript support library: a Gaussian blur on the CPU, with RenderScript's
// radius (1..25 pixels, sigma = 0.4 * radius + 0.6).
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur extends Script {

    private float radius = 5f;
    private Allocation input;

    public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
        return new ScriptIntrinsicBlur();
    }

    public void setRadius(float radius) {
        if (radius <= 0f || radius > 25f) {
            throw new RSRuntimeException("Radius out of range (0 < r <= 25).");
        }
        this.radius = radius;
    }

    public void setInput(Allocation input) {
        this.input = input;
    }

    public void forEach(Allocation out) {
        int w = width(input);
        int h = height(input);
        float sigma = 0.4f * radius + 0.6f;
        int half = (int) Math.ceil(radius);
        float[] kernel = new float[2 * half + 1];
        float sum = 0f;
        for (int i = -half; i <= half; i++) {
            kernel[i + half] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
            sum += kernel[i + half];
        }
        for (int i = 0; i < kernel.length; i++) {
            kernel[i] /= sum;
        }
        float[][] planes = new float[4][w * h];
        for (int i = 0; i < w * h; i++) {
            int c = input.pixels[i];
            planes[0][i] = (c >> 24) & 0xff;
            planes[1][i] = (c >> 16) & 0xff;
            planes[2][i] = (c >> 8) & 0xff;
            planes[3][i] = c & 0xff;
        }
        int[] result = new int[w * h];
        float[] line = new float[w * h];
        for (int k = 0; k < 4; k++) {
            float[] p = planes[k];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float acc = 0f;
                    for (int i = -half; i <= half; i++) {
                        acc += p[y * w + Math.max(0, Math.min(w - 1, x + i))] * kernel[i + half];
                    }
                    line[y * w + x] = acc;
                }
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float acc = 0f;
                    for (int i = -half; i <= half; i++) {
                        acc += line[Math.max(0, Math.min(h - 1, y + i)) * w + x] * kernel[i + half];
                    }
                    int v = Math.max(0, Math.min(255, Math.round(acc)));
                    result[y * w + x] |= v << (24 - 8 * k);
                }
            }
        }
        out.pixels = result;
    }
}
