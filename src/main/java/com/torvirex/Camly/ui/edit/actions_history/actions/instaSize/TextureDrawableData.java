/*
 * Builds a tiled texture drawable from a uri. A uri ending in "svg" is parsed as an app asset and
 * rendered into a Picture; any other uri is loaded synchronously as a bitmap. The result is
 * wrapped in TextureDrawable with the same repeat count for both arguments. If the SVG cannot be
 * parsed or read, the white ColorDrawable is tiled instead.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.torvirex.Camly.ui.edit.view.size.SvgDrawable;
import com.torvirex.Camly.ui.edit.view.size.TextureDrawable;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class TextureDrawableData {

    /**
     * Transient, so serialization skips it. Caching is disabled, so each call loads the texture
     * again.
     */
    private transient DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false)
            .cacheOnDisk(false).extraForDownloader("initialLoadCollage").build();

    private String uri = "";
    /**
     * Passed as both repeat arguments to TextureDrawable.
     */
    private int repeat = 4;

    public TextureDrawable getDrawable(Context context) {
        Drawable drawable = new ColorDrawable(Color.WHITE);
        if (uri.endsWith("svg")) {
            String assetPath = uri.replace("assets://", "");
            try {
                SVG svg = SVG.getFromAsset(context.getAssets(), assetPath);
                Picture picture = svg.renderToPicture();
                drawable = new SvgDrawable(picture, svg.getDocumentWidth(), svg.getDocumentHeight());

            } catch (SVGParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Bitmap bitmap = ImageLoader.getInstance().loadImageSync(uri, options);
            // The bitmap from the loader is wrapped directly, with no fallback to the white
            // drawable on this branch.
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }

        return new TextureDrawable(repeat, repeat, drawable);
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }
}
