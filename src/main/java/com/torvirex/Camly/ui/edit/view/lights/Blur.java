package com.torvirex.Camly.ui.edit.view.lights;

import android.graphics.Bitmap;

/**
 * Blurs bitmaps on the CPU: three box blurs in a row, close to a Gaussian of the given radius.
 */
public class Blur {

    /** Returns a new mutable blurred copy; a radius below 1 gives an unblurred copy. */
    public static Bitmap blur(Bitmap src, int radius) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, 0, 0, w, h);
        if (radius >= 1) {
            int[] temp = new int[w * h];
            for (int pass = 0; pass < 3; pass++) {
                boxBlur(pixels, temp, w, h, radius, true);
                boxBlur(temp, pixels, w, h, radius, false);
            }
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(pixels, 0, w, 0, 0, w, h);
        return out;
    }

    /**
     * Blurs with a radius given as a fraction of the bitmap's smaller side (e.g. 0.02 on 800x600
     * is 12 pixels). Always returns a new mutable bitmap.
     */
    public static Bitmap blurUnSafePercent(Bitmap src, double radiusFraction) {
        int radius = (int) Math.round(radiusFraction * Math.min(src.getWidth(), src.getHeight()));
        return blur(src, radius);
    }

    /** One box blur pass of each channel along rows (horizontal) or columns, edges clamped. */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius, boolean horizontal) {
        int lines = horizontal ? h : w;
        int length = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int size = 2 * radius + 1;
        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                add(sum, in[start + clamp(i, length) * step], 1);
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = ((sum[0] / size) << 24) | ((sum[1] / size) << 16)
                        | ((sum[2] / size) << 8) | (sum[3] / size);
                add(sum, in[start + clamp(i + radius + 1, length) * step], 1);
                add(sum, in[start + clamp(i - radius, length) * step], -1);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }

    private static void add(int[] sum, int color, int sign) {
        sum[0] += sign * ((color >>> 24) & 0xff);
        sum[1] += sign * ((color >> 16) & 0xff);
        sum[2] += sign * ((color >> 8) & 0xff);
        sum[3] += sign * (color & 0xff);
    }
}
