/*
 * Provides a full-screen edit panel that previews a picture through GPUImage on a GLSurfaceView,
 * while one of three distortion controllers, picked by toolbar buttons, takes the surface's
 * touches and adds filters through addFilter. Filters are kept in a list of pairs with a separate
 * redo list, and updateFilterGroup rebuilds the preview from that list. show() must run first: it
 * sets the activity, attaches the panel, and creates the grid switcher and the shop controller.
 * Applying goes through CachedGlApply, whose fallback renders the filters, turns them into a
 * FingerShiftAction on a worker thread, records it in history and posts the result to the main
 * thread. The isClickable flag blocks buttons and touches while an apply or close runs.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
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
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageElipsFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageFilterGroupLastDraw;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;

public class ElipseViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, DiatortionView {

    /**
     * Host activity, set by show() or setActivity(); onLayout, apply and cancel all call into it,
     * so it must be set before layout.
     */
    protected EditActivity activity;
    protected GLSurfaceView glSurfaceView;
    protected GPUImage gpuImage;
    /**
     * Shared input lock. While it is false, clicks, controller switches, filter-group updates,
     * removeLast and surface touches do nothing.
     */
    protected boolean isClickable = true;
    private View applayView;
    private View cancelView;
    private View lineAnaglifDistirtionView;
    private View elipseAnaglifDistirtionView;
    private View elipseDistirtionView;
    private View cancelLastDistortionView;
    private View rendoLastDistortionView;

    /**
     * Apply helper built in init. Its applyWithoutCache override falls back to onApplayOld.
     */
    private CachedGlApply cachedGlApply;

    /**
     * Grid overlay measured to the same exact size as the GL surface, so it lines up with the
     * fitted picture.
     */
    private GreedViewSkew greedViewCenter;

    /**
     * Grid switcher button that initGridSwitcher inflates into the activity header during show().
     * onCancel removes it from the header.
     */
    private ImageView gridView;


    /**
     * Tells the apply helper that the work is over. The success and error paths call this after
     * the result is set or the panel is closed.
     */
    private void onApplayFinished() {
        if (cachedGlApply != null)
            cachedGlApply.onApplyFinished();
    }


    private DistortionControllerLineAnaglif distortionControllerLineAnaglif;
    private DistortionControllerElipse distortionControllerElipse;
    private DistortionControllerElipseAnaglif distortionControllerElipseAnaglif;
    /**
     * Controller that currently gets the surface touches. It starts as the line anaglyph one, and
     * undo and redo re-initialise it through switchTo.
     */
    private DistortionController distortionController;

    /**
     * Created only in show(), so onApplay must not run before show().
     */
    private ShopNotifyControllerOnlyPro shopController;

    public ElipseViewFragment(Context context) {
        super(context);
        init();
    }


    public ElipseViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public ElipseViewFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Clears the redo list, so redo is possible only after undo with no new edit in between. Then
     * refreshes the undo and redo buttons.
     */
    @Override
    public void addFilter(GPUImageFilter filter) {
        // Each filter is preceded by a plain GPUImageFilter, so the list grows in pairs.
        // removeLast drops both halves of the last pair.
        filters.add(new GPUImageFilter()); //Empty filter
        filters.add(filter);

        filtersRendo.clear();
        notifyUndo();
    }

    /**
     * Set once by closeSmooth and never reset, so later back or cancel presses start no second
     * close.
     */
    private boolean isCloseInProcess = false;

    /**
     * Blocks input and runs a one-shot CachedGlApply with an empty showWaiter. Its
     * applyWithoutCache override closes the panel and reports the finish.
     */
    private void closeSmooth() {

        if (!isCloseInProcess) {
            isCloseInProcess = true;
            isClickable = false;

            CachedGlApply cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view), false) {
                @Override
                protected void showWaiter() {

                }

                @Override
                protected void applyWithoutCache() {
                    ElipseViewFragment.this.close();
                    onApplyFinished();
                }
            };
            cachedGlApply.onApplay();
        }
    }

    /**
     * Consumes only a BACK key-down, which starts closeSmooth. Every other key event returns false
     * without calling super, so children get no key events dispatched through this view.
     */
    @Override
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                closeSmooth();
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Load callback: puts the activity's newly loaded bitmap into GPUImage and hides the waiter
     * that show() displays when no bitmap was ready.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }


    /**
     * Any click first stops all three controllers' animations, even while input is blocked; the
     * actions below run only when isClickable is true. Views are matched by identity. Choosing a
     * controller routes touches to it, plays its animation and marks only its own button as
     * selected.
     */
    @Override
    public void onClick(View v) {
        distortionControllerLineAnaglif.canceAnimation();
        distortionControllerElipseAnaglif.canceAnimation();
        distortionControllerElipse.canceAnimation();
        if (isClickable) {
            if (applayView == v) {
                onApplay();
            }

            if (cancelView == v) {
                closeSmooth();
            }

            if (gridView == v) {
                switchGreed();
            }

            if (cancelLastDistortionView == v) {
                undoFilter();
            }

            if (rendoLastDistortionView == v) {
                redoFilter();
            }

            if (lineAnaglifDistirtionView == v) {
                switchTo(distortionControllerLineAnaglif);
                distortionControllerLineAnaglif.animate();

                lineAnaglifDistirtionView.setSelected(true);
                elipseAnaglifDistirtionView.setSelected(false);
                elipseDistirtionView.setSelected(false);
            }
            if (elipseAnaglifDistirtionView == v) {
                switchTo(distortionControllerElipseAnaglif);
                distortionControllerElipseAnaglif.animate();
                lineAnaglifDistirtionView.setSelected(false);
                elipseAnaglifDistirtionView.setSelected(true);
                elipseDistirtionView.setSelected(false);
            }

            if (elipseDistirtionView == v) {
                switchTo(distortionControllerElipse);
                distortionControllerElipse.animate();
                lineAnaglifDistirtionView.setSelected(false);
                elipseAnaglifDistirtionView.setSelected(false);
                elipseDistirtionView.setSelected(true);
            }

        }
    }


    /**
     * Consumes every touch that reaches the layout itself, so touches do not fall through to views
     * below the panel.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        return true;
    }


    /**
     * Drops the last filter pair, but only when the list holds at least two entries. Does nothing
     * at all while input is blocked.
     */
    @Override
    public void removeLast() {
        if (isClickable) {
            if (filters != null && filters.size() >= 2) {
                filters.remove(filters.size() - 1);
                filters.remove(filters.size() - 1);
            }
            notifyUndo();
        }
    }


    @Override
    public void requestRender() {
        gpuImage.requestRender();
    }


    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }


    public void setBitmap(Bitmap bitmap) {
        gpuImage.setImage(bitmap);
    }

    /**
     * Must run before any other use. The activity is set first because the later steps and
     * onLayout read it. The panel is then attached and focused so BACK reaches dispatchKeyEvent,
     * bound to the current controller, and given a grid switcher in the header. With no bitmap
     * yet, the waiter stays until onBitmapLoadedComplete. The line anaglyph animation matches the
     * default controller that init sets.
     */
    public void show(final EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);

        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        switchTo(distortionController);
        initGridSwitcher(activity);

        if (activity.getBitmap() == null) {
            activity.showWater();
        }

        distortionControllerLineAnaglif.animate();

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Shift");

        shopController = new ShopNotifyControllerOnlyPro();
        shopController.show(activity.getMainLayout());
    }

    /**
     * Ignored while input is blocked. Each call re-initialises the controller and installs a new
     * surface touch listener. The listener checks isClickable on every event, so once an apply
     * starts it refuses touches by returning false, even though it stays installed.
     */
    public void switchTo(final DistortionController controller) {
        if (isClickable) {
            this.distortionController = controller;
            controller.init();
            glSurfaceView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (!ElipseViewFragment.this.isClickable) return false;
                    return controller.onTouch(v, event);
                }
            });

        }
    }


    /**
     * Rebuilds the preview from the live filters list. It is ignored while input is blocked, so
     * the snapshot group that onApplayOld sets stays in place during an apply.
     */
    @Override
    public void updateFilterGroup() {
        if (isClickable) {
            gpuImage.setFilter(new GPUImageFilterGroupLastDraw(filters));
        }
    }

    /**
     * Exit step used by the apply and close paths; it delegates to onCancel.
     */
    protected void close() {
        onCancel();
    }

    /**
     * Called from every constructor. Field initializers have already run by then, so filters and
     * filtersRendo already exist here.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_anaglif_distortion, this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);


        lineAnaglifDistirtionView = findViewById(R.id.lineAnaglifDistortion);
        elipseAnaglifDistirtionView = findViewById(R.id.elipseAnaglifDistortion);
        elipseDistirtionView = findViewById(R.id.elipseDistortion);

        elipseDistirtionView = findViewById(R.id.elipseDistortion);
        cancelLastDistortionView = findViewById(R.id.clearDistortion);
        rendoLastDistortionView = findViewById(R.id.redoDistortion);
        greedViewCenter = (GreedViewSkew) findViewById(R.id.greedViewCenter);

        gpuImage = new GPUImage(getContext());

        gpuImage.setGLSurfaceView(glSurfaceView);

        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);


        ImageView cacheGlImageView = (ImageView) findViewById(R.id.cache_gl_view);
        // Apply helper whose fallback, when it applies without its cache, is onApplayOld.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlImageView, true) {
            @Override
            protected void applyWithoutCache() {
                ElipseViewFragment.this.onApplayOld();
            }
        };
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        lineAnaglifDistirtionView.setOnClickListener(this);
        elipseAnaglifDistirtionView.setOnClickListener(this);
        elipseDistirtionView.setOnClickListener(this);


        cancelLastDistortionView.setOnClickListener(this);
        rendoLastDistortionView.setOnClickListener(this);


        // Pre-selected to match distortionController, which is set to the line anaglyph controller
        // below.
        lineAnaglifDistirtionView.setSelected(true);

        findViewById(R.id.toolbar).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        distortionControllerElipse = new DistortionControllerElipse(this);
        distortionControllerElipseAnaglif = new DistortionControllerElipseAnaglif(this);
        distortionControllerLineAnaglif = new DistortionControllerLineAnaglif(this);
        distortionController = distortionControllerLineAnaglif;

        // The help overlay is shown only when the shift-channel animation setting is on.
        if (!new SettingsApp(getContext()).getShiftChannelAnimation()) {

            findViewById(R.id.help_view).setVisibility(View.GONE);
        }
    }


    /**
     * Runs for each child that is measured. After the default measure, it re-measures the GL
     * surface and the grid to the picture's fitted size. Before a bitmap is set, both views keep
     * their default size.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        if (gpuImage == null || gpuImage.getBitmapSrc() == null) {
            return;
        }

        Bitmap bitmap = gpuImage.getBitmapSrc();


        int glw = glSurfaceView.getMeasuredWidth();
        int glh = glSurfaceView.getMeasuredHeight();
        int bw = bitmap.getWidth();
        int bh = bitmap.getHeight();
        int w = glw;
        int h = glh;

        // Fit the bitmap inside the surface, keeping its aspect ratio
        double widthScale = 1.0 * glw / bw;
        double heightScale = 1.0 * glh / bh;
        int widthScaled = (int) (bw * heightScale);
        int heightScaled = (int) (bh * widthScale);

        // Example: a 1080x1920 surface and a 2000x1000 bitmap give widthScale 0.54, so
        // heightScaled is 540. That is at most 1920, so h = 540. widthScaled is 2000*1.92 = 3840,
        // which is more than 1080, so w stays 1080 and the result is 1080x540.
        if (heightScaled <= glh) {
            h = heightScaled;
        }

        if (widthScaled <= glw) {
            w = widthScaled;
        }


        // EXACTLY gives both views this same fixed size.
        int wSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        int hSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        glSurfaceView.measure(wSpec, hSpec);
        greedViewCenter.measure(wSpec, hSpec);
    }


    /**
     * Goes ahead only when the shop controller's checkForApply allows it. The cached helper may
     * then fall back to onApplayOld.
     */
    protected void onApplay() {
        if (shopController.checkForApply()) {
            if (cachedGlApply != null)
                cachedGlApply.onApplay();
        }
    }

    /**
     * Set by onCancel. The background retry loop in onApplayOld reads it to drop its result and
     * restore the undo picture instead.
     */
    private boolean isCanceled = false;

    /**
     * Ignored while input is blocked; otherwise it blocks input and shows the waiter. The preview
     * gets a group built over a snapshot copy of filters, so later changes to filters do not
     * change the list the group was given. getFingerShiftAction reads that group later on the
     * worker thread.
     */
    protected void onApplayOld() {
        if (isClickable) {
            isClickable = false;

            GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Shift.Apply");

            activity.showWater();

            final ArrayList<GPUImageFilter> filtersTemp = new ArrayList<>();
            filtersTemp.addAll(filters);
            gpuImage.setFilter(new GPUImageFilterGroup(filtersTemp));
            gpuImage.requestRender();


            // Work for the new thread: turns the group into a FingerShiftAction, applies it to the
            // source bitmap and posts the result to the main thread.
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        activity.clearFingerMaskCache();
                        final FingerShiftAction fingerShiftAction = getFingerShiftAction(gpuImage, getContext());

                        final Bitmap bitmap = fingerShiftAction.apply(gpuImage.getBitmapSrc());


                        // Recorded only with a usable result; without one the error path below
                        // unlocks input and closes.
                        if (bitmap == null || bitmap.isRecycled())
                            throw new IllegalStateException("no result bitmap");
                        activity.getHistory().addAction(fingerShiftAction);

                        // Views and the activity bitmap are changed through the main looper,
                        // because this code runs on the worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);

                                activity.hideWater();
                                ElipseViewFragment.this.close();
                                onApplayFinished();
                            }
                        });

                        return;
                    } catch (java.lang.OutOfMemoryError e2) {
                        // Memory ran out. Caches are dropped and the current picture is recycled
                        // before retrying. This path shows a filtered bitmap but adds no action to
                        // history.
                        isClickable = true;
                        ImageLoader.getInstance().clearMemoryCache();
                        SvgHash.getInstance().getMap().clear();
                        Utils.resycle(activity.getBitmap());
                        System.gc();

                        isClickable = false;

                        // EXACTLY scaling asks the loader to decode at the ImageSize given below.
                        final DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .cacheInMemory(true)
                                .cacheOnDisk(true)
                                .considerExifParams(true)
                                .imageScaleType(ImageScaleType.EXACTLY)
                                .build();


                        // Retry with the undo image at decreasing sizes until it fits in memory
                        Bitmap bitmap = null;
                        // k runs from 6 to 29. With a max size of 4000, the first target is
                        // 4000*5/6 = 3333 and the last is 4000*5/29 = 689. The bitmap from the
                        // previous try is recycled at the top of each pass.
                        for (int k = 6; k < 30; k++) {
                            Utils.resycle(bitmap);
                            ImageLoader.getInstance().clearMemoryCache();
                            System.gc();

                            try {
                                // Reads the context as an EditActivity to get the location of the
                                // undo picture.
                                final EditActivity activity = (EditActivity) getContext();
                                String url = activity.getUndoBitmapUrl();

                                int imageSize = Utils.getImageMaxSize(getContext()) * 5 / k;
                                bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(imageSize, imageSize), options);

                                // Checked after the slow decode, so a cancel during the decode
                                // returns without changing the panel.
                                if (isCanceled) {
                                    Utils.resycle(bitmap);
                                    // The picture recycled above is loaded again.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            activity.restoreFromUndoBitmap();
                                        }
                                    });
                                    return;
                                }

                                if (bitmap != null && !bitmap.isRecycled()) {
                                    // Renders the decoded picture through the GPUImage's current
                                    // filter. The source is recycled only when a distinct, usable
                                    // copy comes back, so a source that is returned as the result
                                    // is never freed.
                                    final Bitmap copy = gpuImage.getBitmapWithFilterApplied(bitmap);

                                    if (copy != null && !copy.isRecycled() && copy != bitmap && bitmap != null) {
                                        bitmap.recycle();
                                    }

                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Checked again on the main thread, because a cancel
                                            // can happen after the post.
                                            if (!isCanceled) {
                                                activity.setBitmap(copy);
                                                isClickable = true;
                                                activity.hideWater();
                                                ElipseViewFragment.this.onApplayFinished();
                                                ElipseViewFragment.this.close();
                                            } else {
                                                activity.restoreFromUndoBitmap();
                                            }

                                        }
                                    });
                                    return;
                                }
                            } catch (java.lang.OutOfMemoryError e) {
                                // Still too large: caches are cleared and the loop tries the next,
                                // smaller size.
                                e.printStackTrace();

                                ImageLoader.getInstance().clearMemoryCache();
                                SvgHash.getInstance().getMap().clear();
                                System.gc();
                            } catch (final Throwable e) {
                                // Any other failure ends the retries. The panel closes, the undo
                                // picture is restored and the error goes to the no-space dialog.
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        isClickable = true;
                                        activity.hideWater();
                                        ElipseViewFragment.this.close();
                                        onApplayFinished();
                                        activity.restoreFromUndoBitmap();
                                        activity.showNoSpaceDialog(false, null, e);
                                    }
                                });
                                return;

                            }
                        }
                        // Every size failed, so on the main thread clicks are re-enabled, the view
                        // stays open and the recycled picture is loaded again.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                activity.hideWater();
                                ElipseViewFragment.this.onApplayFinished();
                                activity.restoreFromUndoBitmap();
                                activity.showNoSpaceDialog(false, null, null);
                            }
                        });


                    } catch (final Throwable e1) {
                        // Handles failures outside the memory path, including the missing-result
                        // exception above. Input is unblocked, the panel closes and the dialog
                        // shows the error; no undo-picture restore happens here.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                isClickable = true;
                                e1.printStackTrace();
                                activity.hideWater();
                                ElipseViewFragment.this.close();
                                onApplayFinished();
                                activity.showNoSpaceDialog(false, null, e1);
                            }
                        });
                    }
                }
            };

            // The worker thread starts 500 ms after this is posted to the main looper, which comes
            // after the render request above.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    new Thread(runnable).start();
                }
            }, 500);

        }
    }

    /**
     * Depends only on the GPUImage passed in. If its filter is a group, each recognised filter
     * type adds one item, in group order, with that filter's position and a fixed name. Other
     * filters, such as the plain placeholders, add nothing, and a filter that is not a group
     * yields an action with no items. The list is handed to the action before it is filled.
     */
    @NonNull
    public static FingerShiftAction getFingerShiftAction(GPUImage gpuImage, Context context) {
        FingerShiftAction fingerShiftAction;
        List<FingerShiftAction.FilterItem> filters = new ArrayList<>();
        fingerShiftAction = new FingerShiftAction(filters, context);

        if (gpuImage.getFilter() instanceof GPUImageFilterGroup) {
            GPUImageFilterGroup filterGroup = (GPUImageFilterGroup) gpuImage.getFilter();
            for (GPUImageFilter filter : filterGroup.getFilters()) {
                if (filter instanceof GPUImageAnaglifElipsFilter) {

                    GPUImageAnaglifElipsFilter anaglifElipsFilter = ((GPUImageAnaglifElipsFilter) filter);
                    float[] point = anaglifElipsFilter.getPosition();
                    FingerShiftAction.FilterItem item = new FingerShiftAction.FilterItem();
                    item.setPoints(point);
                    item.setFilterName("FILTER_ANAGLIF_ELLIPSE");
                    filters.add(item);

                }
                if (filter instanceof GPUImageAnaglifDistortionBotomFilter) {

                    GPUImageAnaglifDistortionBotomFilter botomFilter = ((GPUImageAnaglifDistortionBotomFilter) filter);
                    float[] point = botomFilter.getPosition();
                    FingerShiftAction.FilterItem item = new FingerShiftAction.FilterItem();
                    item.setPoints(point);
                    item.setFilterName("FILTER_ANAGLIF_LINE_BOTTOM");
                    filters.add(item);

                }
                if (filter instanceof GPUImageAnaglifDistortionLeftFilter) {

                    GPUImageAnaglifDistortionLeftFilter leftFilter = ((GPUImageAnaglifDistortionLeftFilter) filter);
                    float[] point = leftFilter.getPosition();
                    FingerShiftAction.FilterItem item = new FingerShiftAction.FilterItem();
                    item.setPoints(point);
                    item.setFilterName("FILTER_ANAGLIF_LINE_LEFT");
                    filters.add(item);

                }
                if (filter instanceof GPUImageAnaglifDistortionTopFilter) {

                    GPUImageAnaglifDistortionTopFilter topFilter = ((GPUImageAnaglifDistortionTopFilter) filter);
                    float[] point = topFilter.getPosition();
                    FingerShiftAction.FilterItem item = new FingerShiftAction.FilterItem();
                    item.setPoints(point);
                    item.setFilterName("FILTER_ANAGLIF_LINE_TOP");
                    filters.add(item);
                }

                if (filter instanceof GPUImageAnaglifDistortionRightlFilter) {

                    GPUImageAnaglifDistortionRightlFilter rightFilter = ((GPUImageAnaglifDistortionRightlFilter) filter);
                    float[] point = rightFilter.getPosition();
                    FingerShiftAction.FilterItem item = new FingerShiftAction.FilterItem();
                    item.setPoints(point);
                    item.setFilterName("FILTER_ANAGLIF_LINE_RIGHT");
                    filters.add(item);
                }

                if (filter instanceof GPUImageElipsFilter) {
                    GPUImageElipsFilter elipsFilter = ((GPUImageElipsFilter) filter);
                    float[] point = elipsFilter.getPosition();
                    FingerShiftAction.FilterItem item = new FingerShiftAction.FilterItem();
                    item.setPoints(point);
                    item.setFilterName("FILTER_FINGER");
                    filters.add(item);
                }
            }
        }
        return fingerShiftAction;
    }

    /**
     * isCanceled is set first so a retry already in progress throws away its result. Then the
     * panel and its header switcher are removed, back and share are restored, the waiter is
     * hidden, animations stop, and the shop notice is hidden if show() created it.
     */
    protected void onCancel() {
        isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(ElipseViewFragment.this);
        }

        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);

        activity.hideWater();

        distortionControllerElipseAnaglif.canceAnimation();
        distortionControllerElipse.canceAnimation();
        distortionControllerLineAnaglif.canceAnimation();

        if (shopController!=null)
            shopController.hide();
    }

    /**
     * Preview filters, held in pairs of a placeholder and a filter. synchronizedList makes each
     * single call lock the list.
     */
    private List<GPUImageFilter> filters = Collections.synchronizedList(new ArrayList<GPUImageFilter>());
    /**
     * Redo stack, newest filter last. redoFilter takes from its end, undoFilter pushes onto it,
     * and addFilter clears it.
     */
    private List<GPUImageFilter> filtersRendo = Collections.synchronizedList(new ArrayList<GPUImageFilter>());


    /**
     * When the bounds change, reloads the activity's bitmap if it is usable and resets the preview
     * group from the live list.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            Bitmap bitmap = activity.getBitmap();

            if (bitmap != null && !bitmap.isRecycled())
                setBitmap(bitmap);
            gpuImage.setFilter(new GPUImageFilterGroupLastDraw(filters));
        }

    }


    /**
     * Inflates the grid switcher into the activity header and routes its clicks to onClick.
     * onCancel removes it again.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    /**
     * Undo is enabled only with more than two entries, that is, at least two pairs: [E,A] leaves
     * it off and [E,A,E,B] turns it on. Redo is enabled whenever filtersRendo has items.
     */
    private void notifyUndo() {
        cancelLastDistortionView.setEnabled(filters.size() > 2);
        rendoLastDistortionView.setEnabled(filtersRendo.size() > 0);
    }

    /**
     * Takes the newest redo filter. Example: filters [E,A,E,B] and redo [C]. removeLast gives
     * [E,A], addFilter(C) gives [E,A,E,C], and the second addFilter gives [E,A,E,C,E,E]. addFilter
     * clears the redo list, so it is restored from the copy minus C, which leaves [].
     */
    private void redoFilter() {
        if (filtersRendo.size() > 0) {
            final ArrayList<GPUImageFilter> redoTemp = new ArrayList<GPUImageFilter>(filtersRendo);
            GPUImageFilter filterTemp = filtersRendo.get(filtersRendo.size() - 1);
            removeLast();
            addFilter(filterTemp);
            addFilter(new GPUImageFilter());
            updateFilterGroup();
            // The current controller is re-initialised after the list changes.
            switchTo(distortionController);
            filtersRendo.clear();
            filtersRendo.addAll(redoTemp);
            filtersRendo.remove(filterTemp);
        }
        notifyUndo();
    }

    /**
     * Moves the grid to its next section count and shows the matching icon on the header button.
     */
    private void switchGreed() {
        greedViewCenter.switchSectionsCount();
        gridView.setImageResource(greedViewCenter.getIconResId());
    }

    /**
     * Example: [E,A,E,C,E,E]. removeLast gives [E,A,E,C]. C, which stays in filters, is then
     * pushed onto the redo list and the controller is re-initialised. Exceptions are printed and
     * swallowed.
     */
    private void undoFilter() {
        try {
            if (filters.size() > 0) {
                removeLast();
                if (filters.size() > 0) {

                    final ArrayList<GPUImageFilter> redoTemp = new ArrayList<GPUImageFilter>(filtersRendo);
                    GPUImageFilter filterTemp = filters.get(filters.size() - 1);
                    redoTemp.add(filterTemp);
                    switchTo(distortionController);
                    filtersRendo.clear();
                    filtersRendo.addAll(redoTemp);
                    notifyUndo();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
