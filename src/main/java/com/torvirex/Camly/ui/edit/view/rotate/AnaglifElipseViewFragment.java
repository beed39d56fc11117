/*
 * Previews a GPUImageAnaglifElipsFilter on an EditActivity's bitmap and lets the user shape it by
 * dragging on the GL surface. show() links the overlay to the activity, loads the bitmap into the
 * shared GPUImage, installs the filter and adds a grid switcher to the activity header. From then
 * on, the surface touch listener feeds drag start and end points into that same filter, as
 * fractions of the surface size. Applying renders the filtered bitmap back into the activity; when
 * memory runs out, it retries on a background thread from the undo image at smaller sizes. The
 * back key, cancel and a finished apply all end in onCancel, which detaches the overlay and
 * reverses the header and visibility changes; show() must run first because layout, apply and
 * cancel all read the activity.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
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

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import jp.co.cyberagent.android.gpuimage.GPUImage;

public class AnaglifElipseViewFragment extends FrameLayout implements android.view.View.OnClickListener, IBitmapLoadListener {

    protected EditActivity activity;
    protected GLSurfaceView glSurfaceView;

    private View cancelView;
    private View applayView;
    private View toolbarView;
    private View greedViewCenter;
    private ImageView gridView;
    /**
     * Set only by onCancel; the background retry in onApplay checks it both before and after
     * posting, so a result that arrives after closing is dropped.
     */
    private boolean isCanceled = false;
    /**
     * Gates every click in onClick; cleared while an apply is running so repeated taps cannot
     * start a second one.
     */
    protected boolean isClickable = true;

    private boolean isGreedVisible;

    protected GPUImage gpuImage;
    /**
     * Single filter instance: show() installs it into gpuImage, and the touch listener changes its
     * positions in place, so one requestRender is enough to show each change.
     */
    private GPUImageAnaglifElipsFilter filter = new GPUImageAnaglifElipsFilter();

    public AnaglifElipseViewFragment(Context context) {
        super(context);
        init();
    }

    public AnaglifElipseViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AnaglifElipseViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every exit path (back key, cancel button, finished apply) goes through here to onCancel.
     */
    protected void close() {
        onCancel();
    }


    /**
     * Only the back key press is consumed, and only if this view has focus; show() requests focus
     * so that the press reaches this method.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        // Every other key returns false and is not passed to super.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            close();
            handled = true;
        }
        return handled;
    }

    public static final int MAX_ANGLE = 25;
    private float getValue(Matrix matrix, int whichValue) {
        float[] mMatrixValues = new float[9];
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    /**
     * Runs from every constructor, before any activity is attached, so it sets up views and
     * GPUImage only; the bitmap and filter arrive later in show().
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_anaglif_distortion, this);

        findViewById(R.id.scrollerID).setVisibility(View.INVISIBLE);

        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        greedViewCenter = findViewById(R.id.greedViewCenter);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        // Positions are sent as fractions of the surface size. For example, on a 1000x800 surface,
        // a down at (250,200) and a move to (750,600) give setPosition(0.25, 0.25, 0.75, 0.75).
        glSurfaceView.setOnTouchListener(new OnTouchListener() {
            private float startX, startY = 0;
            private int state = 0;
            private int STATE_NONE = 0;
            private int STATE_RIGHT = 1;
            private int STATE_LEFT = 2;
            private int STATE_TOP = 3;
            private int STATE_BOTTOM = 4;
            private float TOUCH_SLOP = 0.03f;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startX = event.getX();
                    startY = event.getY();
                    // A new gesture starts from an all-zero position and re-renders before any
                    // move arrives.
                    filter.setPosition(0f,0f,0f,0f);
                    gpuImage.requestRender();
                    state = STATE_NONE;
                }

                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    float startPercentX = startX / v.getWidth();
                    float startPercentY = startY / v.getHeight();

                    float endPercentX = event.getX() / v.getWidth();
                    float endPercentY = event.getY() / v.getHeight();

                    float dx = startPercentX - endPercentX;
                    float dy = startPercentY - endPercentY;

                    filter.setPosition(startPercentX, startPercentY, endPercentX, endPercentY);
                    gpuImage.requestRender();
                }

                // Only the stored start point is cleared; the filter keeps its last position, so
                // the shaped effect stays visible after the finger lifts.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    startX = 0;
                    startY = 0;

                    state = STATE_NONE;
                }

                // Returning true for every event is what makes MOVE and UP events reach this
                // listener after DOWN.
                return true;
            }
        });
    }

    /**
     * The switcher lives in the activity header, outside this view, so onCancel must remove it
     * explicitly.
     */
    private void initGridSwitcher(final EditActivity activity){
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_mask_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * After the normal measure, shrinks the GL surface and the grid overlay to the bitmap's aspect
     * ratio within the surface's measured size. A dimension is replaced only when its scaled value
     * fits; if the bitmap has exactly the surface's aspect ratio, both scaled values equal the
     * surface size and nothing changes.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

        // Nothing is re-measured until GPUImage holds a source bitmap, so the surface keeps its
        // layout size before show() loads one.
        if (gpuImage != null && gpuImage.getBitmapSrc() != null) {
            Bitmap bitmap = gpuImage.getBitmapSrc();

            int parentWidthMeasure = glSurfaceView.getMeasuredWidth();
            int parentHeightMeasure = glSurfaceView.getMeasuredHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            int widthView = parentWidthMeasure;
            int heightView = parentHeightMeasure;

            double widthScale = 1.0 * parentWidthMeasure / bitmapWidth;
            double heightScale = 1.0 * parentHeightMeasure / bitmapHeight;

            // Example: a 1080x1600 surface and a 2000x1000 bitmap give widthScaled=3200 and
            // heightScaled=540. The width stays 1080 and the height becomes 540.
            int widthScaled = (int) (bitmapWidth * heightScale);
            int heightScaled = (int) (bitmapHeight * widthScale);

            if (heightScaled <= parentHeightMeasure) {
                heightView = heightScaled;
            }

            if (widthScaled <= parentWidthMeasure) {
                widthView = widthScaled;
            }


            int widthViewMeasure = MeasureSpec.makeMeasureSpec(widthView, MeasureSpec.EXACTLY);
            int heightViewMeasure = MeasureSpec.makeMeasureSpec(heightView, MeasureSpec.EXACTLY);
            glSurfaceView.measure(widthViewMeasure, heightViewMeasure);
            greedViewCenter.measure(widthViewMeasure, heightViewMeasure);
        }
    }


    /**
     * The happy path renders at the current bitmap size. On OutOfMemoryError it frees caches and
     * recycles the activity's bitmap, which the onCancel check depends on, and then hands the work
     * to a background thread.
     */
    protected void onApplay() {
        isClickable = false;
        try{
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

            // Retry in the background from the undo image at progressively smaller sizes
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    activity.showWater();

                    final DisplayImageOptions optionsUndo = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY)
                            .build();

                    Bitmap bitmap = null;
                    // Requested sizes shrink as 5/i of the max image size. With a max of 2000, i=6
                    // asks for 1666 pixels and i=29 asks for 344.
                    for (int i = 6; i < 30; i++) {
                        Utils.resycle(bitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {
                            final EditActivity activity = (EditActivity) getContext();
                            String undoUri = activity.getUndoBitmapUrl();
                            int size = Utils.getImageMaxSize(getContext()) * 5 / i;
                            bitmap = ImageLoader.getInstance().loadImageSync(undoUri, new ImageSize(size, size), optionsUndo);
                            // Checked right after the slow synchronous load, so closing the
                            // overlay during the load stops the retry.
                            if (isCanceled) {Utils.resycle(bitmap);return;}
                            if (bitmap != null && !bitmap.isRecycled()) {
                                final Bitmap bitmapResult = gpuImage.getBitmapWithFilterApplied(bitmap);
                                // The source is recycled only when the filter returned a different
                                // bitmap; otherwise the returned result would be recycled too.
                                if (bitmapResult != bitmap) {
                                    if (bitmap != null)
                                        bitmap.recycle();
                                }
                                // The activity and view changes are posted to the main looper, as
                                // Android view updates must run on the UI thread.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!isCanceled) {
                                            activity.setBitmap(bitmapResult);
                                            isClickable = true;
                                            close();
                                        }
                                    }
                                });
                                // The first size that loads and filters ends the loop.
                                return;
                            }
                        } catch (OutOfMemoryError error){
                            error.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (final Throwable ex){
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    close();
                                    activity.showNoSpaceDialog(false, null, ex);
                                }
                            });
                            return;
                        }
                    }
                    // Reached only when all 24 sizes fail. The overlay stays open with no result,
                    // and the recycled picture is loaded again.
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

    /**
     * Callback for when the activity's bitmap becomes available; it reloads the bitmap into
     * GPUImage and removes the overlay that show() displays when no bitmap exists yet.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * isCanceled is set before anything else so that a pending background result is discarded. The
     * visibility change reverses the one made in show().
     */
    protected void onCancel() {
        isCanceled = true;
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();
        // The out-of-memory retry in onApplay recycles the picture; closing before it delivers one
        // loads the picture again.
        Bitmap bitmap = activity.getBitmap();
        if (bitmap != null && bitmap.isRecycled())
            activity.restoreFromUndoBitmap();
    }

    /**
     * Every button is ignored while isClickable is false, including cancel and the grid toggle
     * during an apply.
     */
    @Override
    public void onClick(View v) {
        if (isClickable){
            if (applayView == v) {
                onApplay();
            }

            if (cancelView == v) {
                close();
            }

            if (gridView ==v){
                switchGreed();
            }

        }
    }

    /**
     * On a size change, the bitmap is reloaded so GPUImage fits it to the new surface; a recycled
     * bitmap from the memory-failure path is skipped.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            Bitmap bitmap = activity.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                setBitmap(bitmap);
            }
        }
    }

    /**
     * Consumes every touch on the overlay, so touches never reach views underneath it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * The bitmap is set before the overlay is attached, and focus is requested so dispatchKeyEvent
     * receives the back key.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        gpuImage.setFilter(filter);
        initGridSwitcher(activity);

        // With no bitmap yet, the activity's showWater overlay stays up until
        // onBitmapLoadedComplete hides it.
        if (activity.getBitmap() == null)
            activity.showWater();
    }

    /**
     * Toggles the switcher icon and the centered grid overlay together, which keeps them in step.
     */
    private void switchGreed() {
        isGreedVisible = !isGreedVisible;
        gridView.setImageResource(isGreedVisible ? R.drawable.edit_tool_mask_greed_on : R.drawable.edit_tool_mask_greed_off);
        greedViewCenter.setVisibility(!isGreedVisible ? View.GONE : View.VISIBLE);
    }
}
