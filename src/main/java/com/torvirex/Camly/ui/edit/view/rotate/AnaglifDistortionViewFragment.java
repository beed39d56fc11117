/*
 * Shows the activity's current picture on a GPUImage-backed GL surface and lets the user drag
 * across it to bend the picture with one of four direction filters. The touch listener picks a
 * direction from the first drag that passes a small threshold. It then feeds that filter a centre,
 * shift and area, all worked out from the drag as fractions of the view size, and asks for a
 * redraw. show must run first, because layout, apply and cancel all read the activity field it
 * sets. Apply renders the filtered picture into the activity. On out-of-memory it retries on a
 * worker thread with smaller reloads, posting results back to the main thread.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortion;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * Acts as the click listener for the apply, cancel and grid buttons, and as the load listener that
 * the activity notifies once a picture is ready.
 */
public class AnaglifDistortionViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener {

    public static final int MAX_ANGLE = 25;

    /**
     * Holds both the source picture and the active filter; measuring reads its source and apply
     * renders through it.
     */
    protected GPUImage gpuImage;
    protected GLSurfaceView glSurfaceView;

    protected EditActivity activity;
    private View toolbarView, cancelView, applayView, greedViewCenter;
    private ImageView gridView;
    /**
     * Starts false, so the first tap on the grid button shows the grid.
     */
    private boolean isGreedVisible;

    /**
     * Gates every button in onClick; apply clears it so a second tap cannot start another render
     * while one is running.
     */
    protected boolean isClickable = true;
    /**
     * Set only by onCancel and read by the background retry in onApplay, so a result that arrives
     * after closing is dropped.
     */
    private boolean isCanceled = false;

    /**
     * Every constructor calls init, so the layout and GL setup exist however the view is created.
     */
    public AnaglifDistortionViewFragment(Context context) {
        super(context);
        init();
    }

    public AnaglifDistortionViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnaglifDistortionViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Apply and cancel both end here, so they share the same teardown in onCancel.
     */
    protected void close() {
        onCancel();
    }

    /**
     * Only a back-key press is consumed. Other keys return false without reaching super, and this
     * view gets keys only after show requests focus.
     */
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            handled = true;
        }
        return handled;
    }

    private float getValue(Matrix matrix, int whichValue) {
        float[] mMatrixValues = new float[9];
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_anaglif_distortion, this);
        findViewById(R.id.scrollerID).setVisibility(INVISIBLE);

        // The whole touch interaction is attached to the GL surface, not to this layout.
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        greedViewCenter = findViewById(R.id.greedViewCenter);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        // CENTER_INSIDE keeps the whole picture visible inside the surface;
        // measureChildWithMargins then trims the surface to the picture's shape.
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        glSurfaceView.setOnTouchListener(new OnTouchListener() {

            // Touch-down position in pixels; each move measures the drag from here, not from the
            // previous move.
            private float startX = 0, startY = 0;
            // The direction is chosen once per gesture and kept until the finger lifts, so the
            // drag can wander without switching filters.
            private int state = 0, STATE_NONE = 0, STATE_RIGHT = 1, STATE_LEFT = 2, STATE_TOP = 3, STATE_BOTTOM = 4;
            // A fraction of the view size, not pixels: 0.03 on a 1000 px wide view is 30 px.
            private float TOUCH_SLOP = 0.03f;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    filter.setArea(0, 0);
                    gpuImage.requestRender();
                    state = STATE_NONE;
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Working in fractions of the view keeps the filter values the same at any
                    // surface size.
                    float startPercentX = startX / v.getWidth();
                    float startPercentY = startY / v.getHeight();
                    float endPercentX = event.getX() / v.getWidth();
                    float endPercentY = event.getY() / v.getHeight();

                    // Positive when the finger moved left or up from where it started.
                    float diffX = (startPercentX - endPercentX);
                    float diffY = (startPercentY - endPercentY);

                    // Caps each drag at half the view while keeping its sign, e.g. -0.7 becomes
                    // -0.5.
                    diffX = Math.signum(diffX) * Math.min(Math.abs(diffX), 0.5f);
                    diffY = Math.signum(diffY) * Math.min(Math.abs(diffY), 0.5f);

                    // The vertical test runs after the horizontal one, so if both pass in the same
                    // move, vertical wins. For example, diffX 0.05 and diffY -0.04 gives
                    // STATE_TOP.
                    if(state == STATE_NONE) {
                        if(Math.abs(diffX) > TOUCH_SLOP) {
                            state = diffX > 0 ? STATE_RIGHT : STATE_LEFT;
                        }
                        if(Math.abs(diffY) > TOUCH_SLOP) {
                            state = diffY > 0 ? STATE_BOTTOM : STATE_TOP;
                        }
                    }

                    Log.e("asdfs", state + " - " + diffX + "    " + startPercentX );

                    // Dragging left selects this filter, and a fresh instance replaces the current
                    // one whenever another filter was active. Example: start x 0.8, finger now at
                    // x 0.6, y 0.4 gives diffX 0.2, centre 0.8, shift 0.02, area 0.2 to 0.6.
                    if(state == STATE_RIGHT){
                        if(filter != gpuImageAnaglifDistortionRightlFilter) {
                            gpuImageAnaglifDistortionRightlFilter = new GPUImageAnaglifDistortionRightlFilter();
                            filter = gpuImageAnaglifDistortionRightlFilter;
                            gpuImage.setFilter(filter);
                        }

                        filter.setOrtogonalCenter(Math.max(startPercentX, 0.5f));
                        filter.setShift(0.1f * diffX);
                        filter.setArea(endPercentY - diffX, endPercentY + diffX);
                        gpuImage.requestRender();
                    }

                    // Here diffX is negative, so the first area bound is the larger one. Example:
                    // start x 0.3, now x 0.5, y 0.4 gives diffX -0.2, centre 0.3, shift -0.02,
                    // area 0.6 to 0.2.
                    if(state == STATE_LEFT){
                        if(filter != gpuImageAnaglifDistortionLeftFilter) {
                            gpuImageAnaglifDistortionLeftFilter = new GPUImageAnaglifDistortionLeftFilter();
                            filter = gpuImageAnaglifDistortionLeftFilter;
                            gpuImage.setFilter(filter);
                        }

                        filter.setOrtogonalCenter(Math.min(startPercentX, 0.5f));
                        filter.setShift(0.1f * diffX);
                        filter.setArea(endPercentY - diffX, endPercentY + diffX);
                        gpuImage.requestRender();
                    }
                    // The vertical branches swap the roles of X and Y. They reuse the instances
                    // held in the fields rather than creating new ones.
                    if(state == STATE_BOTTOM){
                        if(filter != gpuImageAnaglifDistortionBotomFilter) {
                            filter = gpuImageAnaglifDistortionBotomFilter;
                            gpuImage.setFilter(filter);
                        }

                        filter.setOrtogonalCenter(Math.max(startPercentY, 0.5f));
                        filter.setShift(0.1f * diffY);
                        filter.setArea(endPercentX - diffY, endPercentX + diffY);
                        gpuImage.requestRender();
                    }

                    if(state == STATE_TOP){
                        if(filter != gpuImageAnaglifDistortionTopFilter) {
                            filter = gpuImageAnaglifDistortionTopFilter;
                            gpuImage.setFilter(filter);
                        }

                        filter.setOrtogonalCenter(Math.min(startPercentY, 0.5f));
                        filter.setShift(0.1f * diffY);
                        filter.setArea(endPercentX - diffY, endPercentX + diffY);
                        gpuImage.requestRender();
                    }
                }
                // Only the gesture is reset. The filter keeps its last values, so the bent picture
                // stays on screen and is what apply renders.
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    startX = 0;
                    startY = 0;
                    state = STATE_NONE;
                }
                // Returning true on touch-down is what makes the move and up events of the gesture
                // arrive here.
                return true;
            }
        });
    }

    /**
     * The grid button lives in the activity's header, outside this view, so onCancel has to remove
     * it from there explicitly.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * After the normal measure, the surface and grid overlay are shrunk to the largest size with
     * the picture's aspect ratio. Example: space 1080x1600, picture 2000x1000 gives heightScaled
     * 540, which fits, and widthScaled 3200, which does not, so the result is 1080x540.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
                                           int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);


        /**
         *  fit the gl view to the image's aspect ratio
         */
        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {
            Bitmap bitmap = gpuImage.getBitmapSrc();
            int parentW = glSurfaceView.getMeasuredWidth();
            int parentH = glSurfaceView.getMeasuredHeight();

            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int viewWidth = parentW;
            int viewHeight = parentH;

            double widthScale = (double) parentW / w;
            double heightScale = (double) parentH / h;

            int heightScaled = (int) (h * widthScale);
            int widthScaled = (int) (w * heightScale);

            if (heightScaled <= parentH) viewHeight = heightScaled;
            if (widthScaled <= parentW) viewWidth = widthScaled;

            int viewWidthMeasureSpec = View.MeasureSpec.makeMeasureSpec(viewWidth, View.MeasureSpec.EXACTLY);
            int viewHeightMeasureSpec = View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY);

            glSurfaceView.measure(viewWidthMeasureSpec, viewHeightMeasureSpec);
            greedViewCenter.measure(viewWidthMeasureSpec, viewHeightMeasureSpec);
        }
    }

    /**
     * Field initialisers run before init in each constructor, so these instances exist before any
     * touch can reach the listener.
     */
    private GPUImageAnaglifDistortionRightlFilter gpuImageAnaglifDistortionRightlFilter =
            new GPUImageAnaglifDistortionRightlFilter();

    private GPUImageAnaglifDistortionBotomFilter gpuImageAnaglifDistortionBotomFilter =
            new GPUImageAnaglifDistortionBotomFilter();

    private GPUImageAnaglifDistortionTopFilter gpuImageAnaglifDistortionTopFilter =
            new GPUImageAnaglifDistortionTopFilter();

    private GPUImageAnaglifDistortionLeftFilter gpuImageAnaglifDistortionLeftFilter =
            new GPUImageAnaglifDistortionLeftFilter();


    /**
     * Starts as the left instance so show has a filter to install before any drag.
     */
    private GPUImageAnaglifDistortion filter = gpuImageAnaglifDistortionLeftFilter;

    /**
     * The first attempt renders at full size on the calling thread. Out-of-memory falls through to
     * the smaller background retries.
     */
    protected void onApplay() {
        isClickable = false;
        try {
            gpuImage.requestRender();
            Bitmap bitmap = gpuImage.getBitmapWithFilterApplied();
            activity.setBitmap(bitmap);
            close();
        } catch (OutOfMemoryError e) {
            isClickable = true;
            ImageLoader.getInstance().clearMemoryCache();
            SvgHash.getInstance().getMap().clear();
            Utils.resycle(activity.getBitmap());
            System.gc();
            isClickable = false;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    activity.showWater();
                    DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();
                    Bitmap bitmap = null;
                    // Tries 24 sizes, from a limit of five sixths down to five twenty-ninths of
                    // the maximum. Example: a maximum of 4000 gives 3333 at i=6 and 689 at i=29.
                    for (int i = 6; i < 30; i++) {
                        // Recycles the previous attempt's bitmap before each new attempt;
                        // recycling null on the first pass is left to Utils.
                        Utils.resycle(bitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();
                        try {
                            EditActivity activity = (EditActivity) getContext();
                            String key = activity.getUndoBitmapUrl();
                            int imageMaxSize = Utils.getImageMaxSize(getContext()) * 5 / i;

                            bitmap = ImageLoader.getInstance().loadImageSync(key, new ImageSize(imageMaxSize, imageMaxSize), displayOptions);
                            // Checked after the slow load so a view closed meanwhile neither
                            // renders nor delivers.
                            if (isCanceled) {
                                Utils.resycle(bitmap);
                                return;
                            }
                            if (bitmap == null || bitmap.isRecycled()) {
                                continue;
                            }
                            // If the filter returns a new bitmap, the reloaded source is no longer
                            // needed and is recycled.
                            final Bitmap copy = gpuImage.getBitmapWithFilterApplied(bitmap);
                            if (copy != bitmap && bitmap != null) {
                                bitmap.recycle();
                            }
                            // The activity and this view are touched only on the main thread, and
                            // only if the view was not closed in the meantime.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (isCanceled) return;
                                    activity.setBitmap(copy);
                                    isClickable = true;
                                    close();
                                }
                            });
                            return;
                        } catch (OutOfMemoryError e1) {
                            e1.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (final Throwable e1) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    close();
                                    activity.showNoSpaceDialog(false, null, e1);
                                }
                            });
                            return;
                        }
                    }
                    // If every size fails, clicks are re-enabled, the view stays open and the
                    // recycled picture is loaded again.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            activity.restoreFromUndoBitmap();
                            activity.showNoSpaceDialog(false, null, null);
                        }
                    });
                }
            };
            new Thread(runnable).start();
        } catch (Throwable e) {
            isClickable = true;
            e.printStackTrace();
            close();
            activity.showNoSpaceDialog(false, null, e);
        }
    }

    @Override
    public void onBitmapLoadedComplete() {
        // Reloads the activity's picture into GPUImage once the activity reports it has finished
        // loading.
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    protected void onCancel() {
        // Set first so any pending retry result posted later sees it and is dropped.
        isCanceled = true;
        // Removal is skipped if the view was never added or has already been removed.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        activity.setBackAndShareVisibility(VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();
        // The out-of-memory retry in onApplay recycles the picture; closing before it delivers one
        // loads the picture again.
        Bitmap bitmap = activity.getBitmap();
        if (bitmap != null && bitmap.isRecycled())
            activity.restoreFromUndoBitmap();
    }

    @Override
    public void onClick(View v) {
        // The three checks are independent and compare view identity; nothing responds while apply
        // is in progress.
        if (isClickable) {
            if (applayView == v) onApplay();
            if (cancelView == v) close();
            if (gridView == v) switchGreed();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real size change reloads the picture. A recycled bitmap, as left by the
        // out-of-memory path, is skipped.
        if (changed) {
            Bitmap bitmap = activity.getBitmap();
            if (bitmap != null && !bitmap.isRecycled())
                setBitmap(bitmap);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches this layout so it does not pass to views underneath.
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * Replacing the image keeps the current filter.
     */
    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * Order matters: the activity must be set before the picture is read. Focus is requested so
     * back-key presses reach dispatchKeyEvent.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        this.requestFocus();

        // Installs whichever filter is current, which is the left one until a drag changes it.
        gpuImage.setFilter(filter);
        initGridSwitcher(activity);
        // With no picture yet, showWater is called; onBitmapLoadedComplete later loads the picture
        // and hides it again.
        if (activity.getBitmap() == null)
            activity.showWater();
    }

    /**
     * Toggles the overlay and the button icon together so they stay in step.
     */
    private void switchGreed() {
        isGreedVisible = !isGreedVisible;
        gridView.setImageResource(isGreedVisible ? R.drawable.edit_tool_mask_greed_on : R.drawable.edit_tool_mask_greed_off);
        greedViewCenter.setVisibility(!isGreedVisible ? View.GONE : View.VISIBLE);
    }
}
