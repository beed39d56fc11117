/*
 * Produces a blurred bitmap drawable from either an image loaded by uri or the bitmap the caller
 * passes in. getDrawable loads the source, shrinks large images with scaleDownBitmap, blurs the
 * result with a RenderScript intrinsic, and recycles only the intermediate bitmaps it created
 * itself. removeFiles hands the stored uri to the undo-file cleanup.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.view.size.SizedBitmapDrawable;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BlurDrawableData {

    private String uri = "";
    /**
     * Fraction of the shorter bitmap side used as the blur radius. A value of zero or less skips
     * blurring and returns the source unchanged; the default 1.0 always reaches the radius cap
     * below.
     */
    private double blurPercent = 1.0;

    /**
     * Marked transient, so Java and Gson serialization skip it. Memory and disk caching are off,
     * so the loader keeps no copy of bitmaps loaded here.
     */
    private transient DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(false)
            .cacheOnDisk(false).extraForDownloader("initialLoadCollage").build();

    public Drawable getDrawable(Context context, Bitmap bitmapIn) {

        Bitmap bitmap = bitmapIn;
        boolean isRecycle = false;
        // A set uri loads a fresh bitmap that this class may recycle. Otherwise, or when that
        // image cannot be loaded, the caller's bitmap is used and is never recycled here.
        if (!TextUtils.isEmpty(uri)) {
            bitmap = ImageLoader.getInstance().loadImageSync(uri, options);
            isRecycle = bitmap != null;
            if (bitmap == null) {
                bitmap = bitmapIn;
            }
        }

        if (blurPercent > 0) {
            // When isRecycle is true, scaleDownBitmap recycles the loaded bitmap once it has
            // produced a distinct scaled copy, so only the returned bitmap may be used afterwards.
            bitmap = scaleDownBitmap(bitmap, isRecycle);
            Bitmap inputBitmap = bitmap;
            // Android documents that this call may return the source object itself, which is why
            // the recycle check below compares bitmap with outputBitmap.
            Bitmap outputBitmap = Bitmap.createBitmap(inputBitmap);
            RenderScript rs = RenderScript.create(context);
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            Allocation tmpIn = Allocation.createFromBitmap(rs, inputBitmap);
            Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
            // Worked example: with blurPercent 0.05 on a 400x300 bitmap, the radius is 0.05*300 =
            // 15. With 1.0 on the same bitmap it is 300, which is clamped to 25, the largest
            // radius ScriptIntrinsicBlur accepts.
            double blurRadius = blurPercent * Math.min(bitmap.getWidth(), bitmap.getHeight());
            if (blurRadius > 25) {
                blurRadius = 25;
            }
            theIntrinsic.setRadius((float) blurRadius);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            // The RenderScript objects are released only after copyTo has written the result into
            // outputBitmap.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            rs.destroy();

            // Recycles the loaded or scaled intermediate, but never the caller's bitmap and never
            // the returned result.
            if (bitmap != bitmapIn && bitmap != outputBitmap && bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = outputBitmap;
        }

        return new SizedBitmapDrawable(context.getResources(), bitmap, 0.0, null);
    }

    public void removeFiles() {
        Utils.removeFileFromUndo(uri);
    }

    /**
     * Acts only when both sides exceed 1000. It uses the larger of the two factors, so the shorter
     * side becomes 1000. Example: 4000x2000 gives factors 0.25 and 0.5, so scale 0.5 yields
     * 2000x1000, while 3000x800 is returned untouched. Any Throwable, such as running out of
     * memory, is logged and the input bitmap is returned.
     */
    private Bitmap scaleDownBitmap(Bitmap bitmap, boolean isRecycle) {
        int IMAGE_MAX_SIZE = 1000;

        try {
            if (bitmap.getWidth() > IMAGE_MAX_SIZE && bitmap.getHeight() > IMAGE_MAX_SIZE) {
                float scaleDownX = IMAGE_MAX_SIZE / (float) bitmap.getWidth();
                float scaleDownY = IMAGE_MAX_SIZE / (float) bitmap.getHeight();

                float scale = Math.max(scaleDownX, scaleDownY);
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), true);
                // The original is recycled only if it was loaded by this class and a separate
                // scaled bitmap now replaces it.
                if (isRecycle && scaledBitmap != null && !scaledBitmap.isRecycled() && scaledBitmap != bitmap) {
                    bitmap.recycle();
                }
                return scaledBitmap;
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return bitmap;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setBlurPercent(double blurPercent) {
        this.blurPercent = blurPercent;
    }
}
