/*
 * Applies a single-tone hue effect and lets the user choose the hue from a gradient strip instead
 * of a plain slider. When the first bitmap arrives, the hue slider is seeded from the image's
 * dominant hue. In `init()`, every child of the seek bar's container is hidden and the gradient
 * palette is added there. The seek bar still holds the percent, which touch picks and seeding both
 * write. Each change calls `updatePercentage`, which maps the percent onto the GPU filter's angle,
 * and a one-time help overlay is dismissed on the first palette touch or on cancel.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageSingleToneFilter;
import com.torvirex.camlypro.R;

public class SingleToneViewFragment extends BasePercentViewFragment {

    /**
     * Settings flag for the help overlay. `init()` sets it as soon as the overlay is added, so the
     * overlay appears at most once, and `hideHelp()` writes it again when dismissing.
     */
    public static final String KEY_SINGLE_TONE_HELP_SHOWED = "SingleToneHelpShowed";

    private GPUImageSingleToneFilter filter;
    private View helperView;

    @Override
    public String getScreenTitleForTrack() {
        return "android.camly.ui.edit.SingleTone";
    }

    public SingleToneViewFragment(Context context) {
        super(context);
        initCurrent();
    }

    public SingleToneViewFragment(Context context, AttributeSet attrs){
        super(context, attrs);
        initCurrent();
    }

    public SingleToneViewFragment(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        initCurrent();
    }

    @Override
    protected AdjustAction applyFilterChild(){
        // The history action is tagged "singletone" and records the seek bar's current percent.
        return new AdjustAction("singletone", getSeekBar().getPercent(), getContext());
    }

    // init() runs before the listener field is assigned, so attach it again here
    private void initCurrent() {
        palette.setOnTouchListener(colorTouchListener);
    }

    @Override
    public void setBitmap(Bitmap bitm) {
        super.setBitmap(bitm);
        // Seeding happens only for the first non-null bitmap. The flag is set only after the whole
        // computation succeeds, so a bitmap that throws leaves seeding to be retried on the next
        // call.
        if(!isInitialToneSetted && bitm != null){
            try {
                // Pick the dominant hue, weighted by saturation and value
                Bitmap bitmap = Bitmap.createScaledBitmap(bitm, 60, 60, true);
                // There are 36 hue bins, each 10 degrees wide. The hue from `colorToHSV` lies in
                // [0, 360), so the index stays in 0..35; for example, hue 125 gives floor(12.5) =
                // bin 12.
                final int SECTIONS = 36;
                float hueWeights[] = new float[SECTIONS];
                for (int i=0; i < bitmap.getWidth(); i++) {
                    for (int j=0; j < bitmap.getHeight(); j++) {
                        int pixel = bitmap.getPixel(i,j);
                        float hsv[] = new float[3];
                        Color.colorToHSV(pixel, hsv);
                        float hue = hsv[0];
                        float saturation = hsv[1];
                        float value = hsv[2];
                        // Saturation times value makes greys, whites and dark pixels add almost
                        // nothing, so vivid colours decide the bin.
                        float weight = saturation * value;
                        int idx = (int) Math.floor(hue / 360f * SECTIONS);
                        hueWeights[idx] += weight;
                    }
                }
                bitmap.recycle();

                // The strict comparison keeps the lowest index on ties. A fully grey image leaves
                // every weight at 0, so bin 0 is chosen.
                int maxIdx = 0;
                float max = 0f;
                for (int i = 0; i < SECTIONS; i++) {
                    if (max < hueWeights[i]) {
                        max = hueWeights[i];
                        maxIdx = i;
                    }
                }
                // This takes the centre of the winning bin. For example, bin 12 gives 12/36 + 1/72
                // ≈ 0.347, which is about 125 degrees.
                double newPercent = 1.0 * maxIdx / SECTIONS + (1.0 / SECTIONS / 2);
                getSeekBar().setPercent(newPercent);
                updatePercentage((float) newPercent);
                isInitialToneSetted = true;
            }catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

    @Override
    protected void onCancel() {
        // The pin was added to the activity's centre view rather than to this view, so it has to
        // be removed there explicitly.
        super.onCancel();
        ((EditActivity)getContext()).getCenterView().removeView(colorPin);
        hideHelp();
    }

    /**
     * Acts only while the overlay is still attached. It persists the flag and clears the
     * reference, so later palette touches skip this work.
     */
    private void hideHelp() {
        try {
            if (helperView != null) {
                SettingsApp settings = new SettingsApp(getContext());
                settings.setBoolean(KEY_SINGLE_TONE_HELP_SHOWED, true);

                removeView(helperView);
                helperView = null;
            }
        }catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private ImageView palette;
    private ImageView colorPin;

    @Override
    protected void init() {
        super.init();

        setTitle(R.string.edit_tool_lights_single_tone);

        SettingsApp settings = new SettingsApp(getContext());
        if (!settings.getBoolean(KEY_SINGLE_TONE_HELP_SHOWED, false)) {
            // The overlay is inflated without attaching, then added on top of this view's existing
            // children.
            helperView = LayoutInflater.from(getContext()).inflate(R.layout.view_edit_tools_light_singletone_help, this, false);
            addView(helperView);
            settings.setBoolean(KEY_SINGLE_TONE_HELP_SHOWED, true);
        }

        statusbarHeight = Utils.getStatusBarHeight(getContext());

        FrameLayout parent = (FrameLayout) getSeekBar().getParent();

        colorPin = new ImageView(getContext());
        colorPin.setBackgroundResource(R.drawable.edit_tool_masks_text_settings_bar2);
        colorPin.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The pin stays hidden until a touch lands inside the palette's bitmap.
        colorPin.setVisibility(GONE);

        // Hides every existing child of the seek bar's container so the palette occupies its
        // space. The seek bar itself remains the store for the current percent.
        int childCount = parent.getChildCount();
        for(int i = 0; i < childCount; i++) {
            parent.getChildAt(i).setVisibility(View.GONE);
        }
        palette = new ImageView(getContext());
        parent.addView(palette, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.edit_toolbar_height)));

        palette.setImageResource(R.drawable.edit_light_hsv_gradient);
        palette.setScaleType(ImageView.ScaleType.FIT_XY);
        // The 12dp padding insets the gradient, and the touch listener subtracts this padding when
        // mapping touch x to a bitmap column.
        int padding = (int) Utils.dpToPx(12, getContext());
        palette.setPadding(padding, padding, padding, padding);

        palette.setOnTouchListener(colorTouchListener);

    }
    private int statusbarHeight;
    @Override
    public void show(EditActivity activity) {
        super.show(activity);
        addColorPin();
    }

    /**
     * The pin is 20x26 dp with top-left gravity, so its margins alone set its position in the
     * centre view.
     */
    private void addColorPin() {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) Utils.dpToPx(20, getContext()), (int) Utils.dpToPx(26, getContext()));
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        ((EditActivity)getContext()).getCenterView().addView(colorPin, lp);
    }

    private View.OnTouchListener colorTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideHelp();
            // This assumes the palette's drawable is a `BitmapDrawable`, as set by
            // `setImageResource` in `init()`.
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
            // Converts touch x to a bitmap column. For example, with a view width of 300 and 12px
            // padding on each side, the content width is 276, so a touch at 150 gives 138/276 =
            // 0.5 of the bitmap's width.
            float x = event.getX() - v.getPaddingLeft();
            x = x / (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight());
            x *= bitmap.getWidth();
            // Touches on the padding or exactly on an edge fall outside this range and are
            // ignored, but the release check below still runs.
            if (x > 0 && x < bitmap.getWidth()) {
                // Samples the middle row and turns its hue into a percent. For example, hue 180
                // gives 0.5.
                final int pixel = bitmap.getPixel((int) x, bitmap.getHeight()/2);
                float[] hsv = new float[3];
                Color.colorToHSV(pixel, hsv);
                float percent = hsv[0] / 360f;
                getSeekBar().setPercent(percent);
                updatePercentage(percent);
                colorPin.setVisibility(VISIBLE);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)colorPin.getLayoutParams();
                lp.leftMargin = (int) event.getX() - palette.getPaddingLeft();
                int[] location = new int[2];
                palette.getLocationInWindow(location);
                lp = (FrameLayout.LayoutParams)colorPin.getLayoutParams();
                // Places the pin above the strip: the palette's window y, minus the status bar and
                // the pin's height, plus the top padding, minus 45dp. Before the pin's first
                // layout its height is 0.
                lp.topMargin = location[1] - statusbarHeight - colorPin.getHeight() +
                        palette.getPaddingTop() - (int) Utils.dpToPx(45, getContext());
                colorPin.setImageDrawable( new ColorDrawable(pixel));
                colorPin.invalidate();
                colorPin.getParent().requestLayout();
            }

            // The position is updated before this check, so the final move is still applied before
            // the pin hides on release or cancel.
            if (event.getAction() == MotionEvent.ACTION_CANCEL
                    || event.getAction() == MotionEvent.ACTION_OUTSIDE
                    || event.getAction() == MotionEvent.ACTION_UP) {
                colorPin.setVisibility(GONE);
            }
            // Every event is consumed, so the palette keeps receiving move events for the whole
            // gesture.
            return true;
        }
    };

    @Override
    protected void updatePercentage(float percent) {
        // The filter is created once and reused. It is set on `gpuImage` on every call, and the
        // percent in [0, 1] is passed directly as the angle.
        if(filter == null){
            filter = new GPUImageSingleToneFilter();
        }
        gpuImage.setFilter(filter);
        filter.setAngle(percent);
    }

    private boolean isInitialToneSetted = false;
}
