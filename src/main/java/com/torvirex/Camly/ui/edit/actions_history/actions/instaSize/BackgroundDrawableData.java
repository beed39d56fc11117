/*
 * Holds up to three alternative background sources and turns the one that is set into a Drawable.
 * getDrawable checks them in a fixed priority: a color wins over a texture, and a texture wins
 * over a blur. When none is set, it falls back to plain white. removeFiles reaches only the blur
 * source, because that is the only one here given file cleanup.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class BackgroundDrawableData {

    private TextureDrawableData textureDrawableData;
    private BlurDrawableData blurDrawableData;
    private ColorDrawableData colorDrawableData;

    /**
     * Setting several sources does not combine them. While a higher-priority source is non-null,
     * the lower ones are ignored, and bitmapIn is used only when the blur source is chosen.
     */
    public Drawable getDrawable(Context context, Bitmap bitmapIn) {
        if (colorDrawableData != null) {
            return colorDrawableData.getDrawable();
        } else if (textureDrawableData != null) {
            return textureDrawableData.getDrawable(context);
        } else if (blurDrawableData != null) {
            return blurDrawableData.getDrawable(context, bitmapIn);
        } else {
            return new ColorDrawable(Color.WHITE);
        }
    }

    public void removeFiles() {
        if(blurDrawableData != null){
            blurDrawableData.removeFiles();
        }
    }

    public void setTextureDrawableData(TextureDrawableData textureDrawableData) {
        this.textureDrawableData = textureDrawableData;
    }

    public void setBlurDrawableData(BlurDrawableData blurDrawableData) {
        this.blurDrawableData = blurDrawableData;
    }

    public void setColorDrawableData(ColorDrawableData colorDrawableData) {
        this.colorDrawableData = colorDrawableData;
    }
}
