/*
 * Base view for a slider-driven light tool placed over the edit screen. show() must come first: it
 * sets the activity, loads the picture into the GPU preview and builds the mask painter. Slider
 * moves then call the subclass's updatePercentage and re-render. Apply goes through CachedGlApply,
 * which calls back into applyAction. That work runs on a worker thread, and its success and
 * failure paths both post back to the main thread and close the tool through onCancel. isClickable
 * is the one guard that stops repeated clicks and Back once an apply has begun or the tool has
 * closed.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.lights.paint.PaintViewController;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * A light tool with one slider: the subclass previews the slider's value on the GPU image and
 * gives the history action; apply runs that action on the picture off the main thread, adds it
 * to the history and shows the result.
 */
public abstract class BasePercentViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {

    /**
     * Protected so subclasses can set their filter on it in updatePercentage.
     */
    protected GPUImage gpuImage;

    /**
     * This stays null until show(), and onPercentChanged uses that as its gate.
     */
    private EditActivity activity;
    private GLSurfaceView glSurfaceView;
    private PercentScroller seekBar;
    private TextView titleView;
    private View applayView;
    private View cancelView;
    private CachedGlApply cachedGlApply;
    private PaintViewController paintViewController;
    /**
     * Cleared when an apply starts or the tool closes. It is never set again, so every later click
     * or Back is ignored.
     */
    private boolean isClickable = true;

    public BasePercentViewFragment(Context context) {
        super(context);
        init();
    }

    public BasePercentViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BasePercentViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public abstract String getScreenTitleForTrack();

    protected abstract AdjustAction applyFilterChild();

    protected abstract void updatePercentage(float percent);

    /**
     * Subclasses call this first, then set the title and the slider.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_lights_percent, this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        seekBar = (PercentScroller) findViewById(R.id.percentScroller);
        titleView = (TextView) findViewById(R.id.title);
        applayView = findViewById(R.id.tool_applay);
        cancelView = findViewById(R.id.tool_cancel);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        // Runs during construction, so a subclass override of isShowHolderOnStart executes before
        // the subclass's own fields are initialised and must not rely on them.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), isShowHolderOnStart()) {
            @Override
            protected void applyWithoutCache() {
                applyAction();
            }
        };

        seekBar.setListener(this);
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        findViewById(R.id.toolbar).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
    }

    protected void setTitle(int stringRes) {
        titleView.setText(stringRes);
    }

    public PercentScroller getSeekBar() {
        return seekBar;
    }

    public GPUImage getGpuImage() {
        return gpuImage;
    }

    public GLSurfaceView getGlSurfaceView() {
        return glSurfaceView;
    }

    /**
     * Whether the picture is shown over the GL view until its first frame is drawn.
     */
    protected boolean isShowHolderOnStart() {
        return false;
    }

    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
        // the mask painter shows the unfiltered picture and lets the GL image through its mask
        ((ImageView) findViewById(R.id.paint_view)).setImageBitmap(bitmap);
        // Reapplies the current slider value, so a newly set picture is previewed with the present
        // setting.
        onImageSetted();
    }

    protected void onImageSetted() {
        updatePercentage((float) getSeekBar().getPercent());
    }

    /**
     * Slider changes reach the preview only once the tool is shown: subclasses set the slider in
     * init(), before their own fields exist.
     */
    @Override
    public void onPercentChanged(double percent) {
        if (activity == null) {
            return;
        }
        updatePercentage((float) percent);
        // Redraws the GL preview with the updated filter value.
        gpuImage.requestRender();
    }

    public void show(EditActivity activity) {
        this.activity = activity;
        // The picture is set before the view is added, so the preview starts with the current
        // image.
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(GONE);
        // The mask controller exists only after show(). This is why onApplay and onCancel check it
        // for null.
        paintViewController = new PaintViewController(activity, this);
        paintViewController.initMaskFilter();
        paintViewController.getOriginalView().setOnTouchListener(originalTouchListener);
        // Taking focus lets dispatchKeyEvent receive the Back key.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        // No picture yet: the waiting indicator stays until onBitmapLoadedComplete sets the
        // picture and hides it.
        if (activity.getBitmap() == null) {
            activity.showWater();
        }
        GoogleAnalyticsUtils.getInstance(activity).trackScreen(getScreenTitleForTrack());
    }

    /**
     * While the header's "original" button is held, the picture shows without the effect.
     */
    private final OnTouchListener originalTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if (action == MotionEvent.ACTION_DOWN) {
                // A plain GPUImageFilter passes the image through unchanged.
                gpuImage.setFilter(new GPUImageFilter());
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
                // Restores the effect by re-running updatePercentage with the slider's value.
                updatePercentage((float) getSeekBar().getPercent());
            }
            gpuImage.requestRender();
            // Consuming the down keeps move and up events coming to this listener.
            return true;
        }
    };

    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    @Override
    public void onClick(View v) {
        if (!isClickable) {
            return;
        }
        if (v == applayView) {
            onApplay();
        }
        if (v == cancelView) {
            onCancel();
        }
    }

    protected void onApplay() {
        // With no source picture, or a recycled one, there is nothing to apply.
        if (gpuImage.getBitmapSrc() == null || gpuImage.getBitmapSrc().isRecycled()) {
            return;
        }
        if (paintViewController != null && !paintViewController.chechShopController()) {
            return;
        }
        // Set before the apply starts, so a second tap cannot start another one.
        isClickable = false;
        cachedGlApply.onApplay();
    }

    /**
     * Runs the action on a copy of the shown picture, so the picture on screen stays intact until
     * the result replaces it.
     */
    private void applyAction() {
        activity.showWater();
        // The source is read on the main thread before the worker starts.
        final Bitmap source = gpuImage.getBitmapSrc();
        // Posts the result handling back to the main thread, where views may be touched.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Subclasses build their action here on the worker thread, so this method must
                    // not touch views.
                    AdjustAction action = applyFilterChild();
                    action.setMask(paintViewController.getMask(source));
                    final Bitmap result = action.apply(source.copy(Bitmap.Config.ARGB_8888, true));
                    // The action enters the history on the worker thread, before the result is
                    // shown.
                    activity.getHistory().addAction(action);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.setBitmap(result);
                            cachedGlApply.onApplyFinished();
                            onCancel();
                        }
                    });
                } catch (final Throwable t) {
                    // Catching Throwable also covers OutOfMemoryError from the copy or the action.
                    // The tool is then closed and the error dialog shown.
                    t.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            cachedGlApply.onApplyFinished();
                            onCancel();
                            activity.showNoSpaceDialog(false, null, t);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Closes the tool: after cancel, Back and apply alike.
     */
    protected void onCancel() {
        isClickable = false;
        // Removes the tool from its parent if it is still attached.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(VISIBLE);
        if (paintViewController != null) {
            paintViewController.clearMaskFilter();
            paintViewController.removeShopController();
        }
        activity.hideWater();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both down and up so it never reaches the activity. Only a down while
        // clickable closes the tool.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && isClickable) {
                onCancel();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Keeps touches from reaching the picture under the tool.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
