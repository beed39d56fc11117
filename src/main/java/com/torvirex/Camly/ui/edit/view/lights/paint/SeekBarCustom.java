/*
 * Draws its own seek-bar visuals: a thin bar split at the current progress into a light filled
 * part and a dark remainder, with a drawable thumb centred on the split point. The padding is
 * widened by half the thumb width on each side, which keeps the thumb inside the view at progress
 * 0 and at max.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.torvirex.camlypro.R;

public class SeekBarCustom extends SeekBar {
    private Paint paint = new Paint();
    private Drawable thumb;

    public SeekBarCustom(Context context) {
        super(context);
        init();
    }

    public SeekBarCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SeekBarCustom(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SeekBarCustom(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The thumb is loaded once from resources and kept separately from the SeekBar's own thumb,
     * which getThumb still returns.
     */
    private void init() {
        paint.setAntiAlias(true);

        thumb = getResources().getDrawable(R.drawable.edit_lights_mask_ellipse_progressbar);
    }

    @SuppressLint("NewApi")
    @Override
    public Drawable getThumb() {
        return super.getThumb();
    }

    /**
     * super.onDraw is not called, so only what is drawn here appears. Example: a canvas 300 wide
     * with no padding and a thumb 20 wide gives pl = pr = 10 and a track 280 wide. Progress 50 of
     * 100 then gives 140, so the split sits at x = 150. Any exception is printed, and the frame is
     * left as drawn so far.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        try {
            int pl = getPaddingLeft();
            int pr = getPaddingRight();

            pl = pl + thumb.getIntrinsicWidth() / 2;
            pr = pr + thumb.getIntrinsicWidth() / 2;

            int viewWidth = canvas.getWidth() - pl - pr;
            int viewHeight = canvas.getHeight();

            int width = viewWidth * getProgress() / getMax();

            int left = pl;
            int center = left + width;
            int right = left + viewWidth;

            // The bar is 3 dp tall, converted to pixels for the current display density.
            float rawSizeMeasure = 3;
            float heightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rawSizeMeasure,
                    getContext().getResources().getDisplayMetrics());
            // Centres the bar vertically: top = (viewHeight − heightPx) / 2, with integer
            // truncation.
            int top = (int) (viewHeight - heightPx);
            top = top / 2;
            int bottom = (int) (top + heightPx);

            paint.setColor(0xFFC1C1C1);
            canvas.drawRect(left, top, center, bottom, paint);

            paint.setColor(0xFF535353);
            canvas.drawRect(center, top, right, bottom, paint);

            // Centres the thumb on the split point horizontally and on the view's middle
            // vertically, using its intrinsic size.
            left = center - thumb.getIntrinsicWidth() / 2;
            top = viewHeight / 2 - thumb.getIntrinsicHeight() / 2;

            right = left + thumb.getIntrinsicWidth();
            bottom = top + thumb.getIntrinsicHeight();

            thumb.setBounds(left, top, right, bottom);
            thumb.draw(canvas);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
