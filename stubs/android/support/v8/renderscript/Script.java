// Stand-in for the RenderScript support library: the base of all scripts. The generated script
// classes run their kernels on the CPU through the protected helpers below.
package android.support.v8.renderscript;

import android.graphics.Color;

public class Script {

    /** One pixel: rgba holds the input colour (0..1, unpremultiplied) and receives the output. */
    protected interface Kernel {
        void run(float[] rgba, float u, float v);
    }

    protected Script() {
    }

    public void destroy() {
    }

    /**
     * Runs the kernel over every pixel of in and stores the clamped results in out, at once.
     * u and v are the pixel centre's relative position, as GPUImage's textureCoordinate.
     */
    protected static void forEachPixel(Allocation in, Allocation out, Kernel kernel) {
        int w = width(in);
        int h = height(in);
        int[] src = in.pixels;
        int[] dst = new int[w * h];
        float[] rgba = new float[4];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                toRgba(src[i], rgba);
                kernel.run(rgba, (x + 0.5f) / w, (y + 0.5f) / h);
                dst[i] = toColor(rgba);
            }
        }
        out.pixels = dst;
    }

    protected static int width(Allocation a) {
        return a.getType().width;
    }

    protected static int height(Allocation a) {
        return a.getType().height;
    }

    /**
     * Bilinear sample at a relative position, clamped to the edges, so a texture of any size can
     * be read against an image of another size.
     */
    protected static void sample(Allocation tex, float u, float v, float[] rgba) {
        int w = width(tex);
        int h = height(tex);
        float fx = Math.max(0f, Math.min(w - 1f, u * w - 0.5f));
        float fy = Math.max(0f, Math.min(h - 1f, v * h - 0.5f));
        int x0 = (int) fx;
        int y0 = (int) fy;
        int x1 = Math.min(x0 + 1, w - 1);
        int y1 = Math.min(y0 + 1, h - 1);
        float ax = fx - x0;
        float ay = fy - y0;
        int c00 = tex.pixels[y0 * w + x0];
        int c10 = tex.pixels[y0 * w + x1];
        int c01 = tex.pixels[y1 * w + x0];
        int c11 = tex.pixels[y1 * w + x1];
        for (int k = 0; k < 4; k++) {
            int shift = k == 3 ? 24 : 16 - 8 * k;
            float top = ((c00 >> shift) & 0xff) * (1 - ax) + ((c10 >> shift) & 0xff) * ax;
            float bottom = ((c01 >> shift) & 0xff) * (1 - ax) + ((c11 >> shift) & 0xff) * ax;
            rgba[k] = (top * (1 - ay) + bottom * ay) / 255f;
        }
    }

    protected static void toRgba(int color, float[] rgba) {
        rgba[0] = Color.red(color) / 255f;
        rgba[1] = Color.green(color) / 255f;
        rgba[2] = Color.blue(color) / 255f;
        rgba[3] = Color.alpha(color) / 255f;
    }

    protected static int toColor(float[] rgba) {
        return Color.argb(channel(rgba[3]), channel(rgba[0]), channel(rgba[1]), channel(rgba[2]));
    }

    private static int channel(float v) {
        if (!(v > 0f)) {
            return 0;
        }
        return v >= 1f ? 255 : Math.round(v * 255f);
    }
}
