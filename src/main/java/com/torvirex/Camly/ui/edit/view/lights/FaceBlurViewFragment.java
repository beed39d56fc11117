/*
 * Applies a GPU face-blur filter whose shadows setting follows the seek bar percentage. On the
 * first update that finds a usable source bitmap, it makes a 200×200 thumbnail and passes it
 * through Blur.blur. It gives that thumbnail to the filter and sets the filter's light barrier
 * from the thumbnail's average brightness. Later updates reuse the same filter and thumbnail.
 * Apply records an AdjustAction carrying the seek bar percent, and cancel recycles the thumbnail.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.gpufilters.GPUImageFaceBlurFilter;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class FaceBlurViewFragment extends BasePercentViewFragment {

    private GPUImageFaceBlurFilter filter;
    private GPUImageFilterGroup mixFilter;
    private Bitmap bitmapBlur;

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.ReduceNoise";
    }

    public FaceBlurViewFragment(Context context) {
        super(context);
    }

    public FaceBlurViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceBlurViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        setTitle(R.string.edit_tool_lights_face_blur);
        getSeekBar().setCountItems(10);
        getSeekBar().setPercent(0);
        getSeekBar().setFromZero(true);
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // The thumbnail is owned only by this view, so it is freed here; the source bitmap is left
        // alone.
        if(bitmapBlur != null)
            bitmapBlur.recycle();
    }

    @Override
    protected AdjustAction applyFilterChild() {
        return new AdjustAction("noisereduction", getSeekBar().getPercent(), getContext());
    }

    @Override
    protected void onImageSetted() {
    }

    @Override
    protected void updatePercentage(float percentage) {
        // Builds the filter and thumbnail only once. Both fields must be null and the source
        // bitmap present and not recycled.
        if(filter == null && bitmapBlur == null && gpuImage.getBitmapSrc() != null && !gpuImage.getBitmapSrc().isRecycled()) {
            filter = new GPUImageFaceBlurFilter();
            bitmapBlur = Bitmap.createScaledBitmap(gpuImage.getBitmapSrc(), 200, 200, true);
            Bitmap blurred = Blur.blur(bitmapBlur, 3);
            // If Blur.blur returned a new bitmap, the unblurred thumbnail is no longer needed. If
            // it returned the same object, that object is kept.
            if(blurred != null && blurred != bitmapBlur)
                bitmapBlur.recycle();

            bitmapBlur = blurred;

            filter.setBitmap(bitmapBlur);

            Log.e("TAG_", "bitmap created " + bitmapBlur);
            double light = 0;
            // Sums each pixel's mean of red, green and blue scaled to 0..1, over all 40 000 pixels
            // of the thumbnail.
            for(int i = 0; i < bitmapBlur.getWidth(); i++) {
                for(int j = 0; j < bitmapBlur.getHeight(); j++) {
                    int color = bitmapBlur.getPixel(i, j);
                    light += 1.0 * (Color.red(color) + Color.green(color) + Color.blue(color)) / 3.0 / 255.0;
                }
            }
            light = light / (bitmapBlur.getWidth() * bitmapBlur.getHeight());
            // Inverts the average brightness and adds 0.14, so darker images get a higher barrier.
            // An average of 0.6 gives 0.54. An average of 0.1 gives 1.04, which is clamped to 1.0
            // on the next line.
            light = 1.0 - light + 0.14;
            light = Math.min(Math.max(0, light), 1.0);
            filter.setLightBarier((float) light);

            Log.e("TAG_", "bitmap created " + bitmapBlur);
            Log.e("TAG_", "light =  " + light);
        }

        // With no usable source and no thumbnail there is nothing to blur, so the activity is
        // asked to restore its bitmap from undo.
        if((gpuImage == null || gpuImage.getBitmapSrc()==null ||gpuImage.getBitmapSrc().isRecycled()) && bitmapBlur == null) {
            if(getContext() != null) {
                ((EditActivity) getContext()).restoreFromUndoBitmap();
            }
        }

        if(filter != null) {
            gpuImage.setFilter(filter);
            filter.setBitmap(bitmapBlur);

            filter.setHighlights(1.0f);
            // Shadows fall linearly with the percentage: 0 gives 1.0, 0.5 gives 0.575 and 1 gives
            // 0.15. Highlights stay fixed at 1.0.
            filter.setShadows(1.0f - 0.85f*percentage);
        }
    }
}
