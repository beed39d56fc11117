package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/**
 * The vignette layer: clear in the middle, darkening towards the corners up to the given alpha.
 */
public class VignetDrawable {

    private static final int MAX_SIZE = 512;

    /**
     * A layer with the picture's aspect ratio (at most 512 pixels on a side, as it is sampled by
     * relative position), or null without a picture.
     */
    public static Bitmap createVignetBitmap(Bitmap src, int alpha, Context context) {
        if (src == null || src.isRecycled()) {
            return null;
        }
        float scale = Math.min(1f, (float) MAX_SIZE / Math.max(src.getWidth(), src.getHeight()));
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        Bitmap vignet = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        float radius = (float) Math.hypot(w / 2f, h / 2f);
        Paint paint = new Paint();
        paint.setShader(new RadialGradient(w / 2f, h / 2f, radius,
                new int[]{Color.TRANSPARENT, Color.TRANSPARENT, Color.argb(alpha, 0, 0, 0)},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        new Canvas(vignet).drawRect(0, 0, w, h, paint);
        return vignet;
    }
}
