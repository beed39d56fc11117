/*
 * Hosts a full-screen smudge/distortion editor over the activity's picture, rendered through
 * GPUImage on a GLSurfaceView. show attaches it to the activity, and three DistortionController
 * variants take turns receiving touches on the surface. Edits live in a paired filter list with a
 * separate redo list, and updateFilterGroup pushes that list to the renderer. Applying runs the
 * chain on a worker thread and retries at smaller sizes when memory runs out. Cancelling detaches
 * the view and sets isCanceled, which the worker polls. The shared isClickable flag locks input
 * while an apply or close is running.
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

public class FingerViewFragment extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, DiatortionView {
    protected EditActivity activity;
    protected GLSurfaceView glSurfaceView;
    protected GPUImage gpuImage;
    /**
     * Input lock read by onClick, switchTo's touch listener, removeLast and updateFilterGroup;
     * onApplayOld and closeSmooth clear it so edits cannot change the chain mid-apply.
     */
    protected boolean isClickable = true;
    private View applayView;
    private View cancelView;
    private DistortionController distortionController;
    private DistortionControllerElipse distortionControllerElipse;
    private DistortionControllerElipseAnaglif distortionControllerElipseAnaglif;
    private DistortionControllerLineAnaglif distortionControllerLineAnaglif;
    private View elipseDistirtionView;
    private View elipseAnaglifDistirtionView;
    private View lineAnaglifDistirtionView;
    private ImageView gridView;
    private View cancelLastDistortionView;
    private View rendoLastDistortionView;
    private GreedViewSkew greedViewCenter;
    /**
     * Set only by onCancel and polled by the background retry loop in onApplayOld, so a picture
     * that finishes loading after the editor closed is dropped instead of shown.
     */
    private boolean isCanceled;
    /**
     * Rendered filter chain kept in pairs: each addFilter appends a plain GPUImageFilter followed
     * by the given one, and removeLast drops two entries at once.
     */
    private List<GPUImageFilter> filters = Collections.synchronizedList(new ArrayList());
    /**
     * Redo stack; every addFilter clears it, so redoFilter and undoFilter work on a saved copy and
     * refill it afterwards.
     */
    private List<GPUImageFilter> filtersRendo = Collections.synchronizedList(new ArrayList());
    private boolean isGreedVisible;
    /**
     * Never reset here, so closeSmooth builds its one-off close sequence at most once however many
     * times back or cancel is pressed.
     */
    private boolean isCloseInProcess = false;
    private ShopNotifyControllerOnlyPro shopController;
    private CachedGlApply cachedGlApply;

    public FingerViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.isCanceled = false;
        init();
    }

    public FingerViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.isCanceled = false;
        init();
    }

    public FingerViewFragment(Context context) {
        super(context);
        this.isCanceled = false;
        init();
    }

    /**
     * shopController is created in show, so this must not run before show; when checkForApply
     * passes, the cached apply built in init falls back to onApplayOld.
     */
    protected void onApplay() {
        if (shopController.checkForApply()) {
            if (cachedGlApply != null) {
                cachedGlApply.onApplay();
            }
        }

    }

    /**
     * Locks input first so no edit lands during the close; the throwaway CachedGlApply has an
     * empty waiter and closes the view as its uncached path.
     */
    private void closeSmooth() {
        if (!isCloseInProcess) {
            isCloseInProcess = true;
            isClickable=false;
            new CachedGlApply(gpuImage, glSurfaceView, (ImageView) findViewById(R.id.cache_gl_view),false) {

                @Override
                protected void showWaiter() {

                }

                @Override
                protected void applyWithoutCache() {
                    FingerViewFragment.this.close();
                    onApplyFinished();
                }
            }.onApplay();

        }
    }

    /**
     * The plain filter added before each edit keeps the pair layout that removeLast and notifyUndo
     * count on; a new edit invalidates redo history.
     */
    public void addFilter(GPUImageFilter filter) {
        filters.add(new GPUImageFilter());
        filters.add(filter);
        filtersRendo.clear();
        notifyUndo();
    }

    /**
     * Handles only the back key on key-down, closing the editor; every other key returns false
     * without being passed to super. The view must hold focus, which show requests.
     */
    public boolean dispatchKeyEvent(@NonNull KeyEvent event) {
        boolean backpressed = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            switch (event.getKeyCode()) {

                case KeyEvent.KEYCODE_BACK:
                    closeSmooth();
                    backpressed = true;

                    break;

            }
        }

        return backpressed;
    }

    /**
     * Called once the activity's picture has loaded; show displays the waiter when the bitmap was
     * still null.
     */
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }


    /**
     * Running animations on all three controllers stop on any click, even while input is locked;
     * the three mode buttons are kept mutually exclusive via setSelected.
     */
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
     * Consumes every touch that reaches this layout so none falls through to the views beneath it
     * in the center view.
     */
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        return true;
    }

    /**
     * Pops one edit pair; with fewer than two entries nothing is removed, but the buttons are
     * still refreshed.
     */
    public void removeLast() {
        if (this.isClickable) {
            if (this.filters != null && this.filters.size() >= 2) {
                this.filters.remove(this.filters.size() - 1);
                this.filters.remove(this.filters.size() - 1);
            }
            notifyUndo();
        }
    }


    public void requestRender() {
        this.gpuImage.requestRender();
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        this.gpuImage.setImage(bitmap);
    }

    /**
     * Order matters: the activity must be set before its bitmap is read, and focus is requested so
     * dispatchKeyEvent receives back. A null bitmap shows the waiter until onBitmapLoadedComplete
     * sets the picture.
     */
    public void show(EditActivity activity) {
        setActivity(activity);
        setBitmap(activity.getBitmap());
        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(GONE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
        switchTo(distortionController);
        initGridSwitcher(activity);
        if (activity.getBitmap() == null) {
            activity.showWater();
        }
        this.distortionControllerElipse.animate();
        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.Smudge");

        this.shopController = new ShopNotifyControllerOnlyPro();
        this.shopController.show(activity.getMainLayout());

    }

    /**
     * Ignored while input is locked. The listener re-reads isClickable on each touch and forwards
     * to the captured controller, so a later switch replaces it rather than stacking.
     */
    public void switchTo(final DistortionController controller) {
        if (this.isClickable) {
            this.distortionController = controller;
            controller.init();
            this.glSurfaceView.setOnTouchListener(new OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    return !FingerViewFragment.this.isClickable ? false : controller.onTouch(v, event);
                }
            });
        }
    }

    /**
     * Passes the live filters list, unlike onApplayOld, which snapshots it before building its
     * group.
     */
    public void updateFilterGroup() {
        if (this.isClickable) {
            this.gpuImage.setFilter(new GPUImageFilterGroupLastDraw(this.filters));
        }
    }

    /**
     * Closing here always goes through onCancel, which also runs after a successful apply.
     */
    protected void close() {
        onCancel();
    }

    /**
     * Builds the views, the GPUImage bound to the GL surface, and the three controllers, starting
     * with the ellipse mode that is pre-selected. The cached apply created here routes its
     * uncached path to onApplayOld. The help overlay is hidden when the setting is off.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_finger, this);
        this.glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        this.cancelView = findViewById(R.id.tool_cancel);
        this.applayView = findViewById(R.id.tool_applay);
        this.lineAnaglifDistirtionView = findViewById(R.id.lineAnaglifDistortion);
        this.elipseAnaglifDistirtionView = findViewById(R.id.elipseAnaglifDistortion);
        this.elipseDistirtionView = findViewById(R.id.elipseDistortion);
        this.elipseDistirtionView = findViewById(R.id.elipseDistortion);

        this.cancelLastDistortionView = findViewById(R.id.clearDistortion);
        this.rendoLastDistortionView = findViewById(R.id.redoDistortion);

        this.greedViewCenter = (GreedViewSkew) findViewById(R.id.greedViewCenter);

        this.gpuImage = new GPUImage(getContext());
        this.gpuImage.setGLSurfaceView(this.glSurfaceView);
        this.gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);
        ImageView cacheGlImageView = (ImageView) findViewById(R.id.cache_gl_view);
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlImageView,true) {
            @Override
            protected void applyWithoutCache() {
                onApplayOld();
            }
        };




        this.applayView.setOnClickListener(this);
        this.cancelView.setOnClickListener(this);
        this.lineAnaglifDistirtionView.setOnClickListener(this);
        this.elipseAnaglifDistirtionView.setOnClickListener(this);
        this.elipseDistirtionView.setOnClickListener(this);
        this.cancelLastDistortionView.setOnClickListener(this);
        this.rendoLastDistortionView.setOnClickListener(this);
        this.elipseDistirtionView.setSelected(true);
        findViewById(R.id.toolbar).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        this.distortionControllerElipse = new DistortionControllerElipse(this);
        this.distortionControllerElipseAnaglif = new DistortionControllerElipseAnaglif(this);
        this.distortionControllerLineAnaglif = new DistortionControllerLineAnaglif(this);
        this.distortionController = this.distortionControllerElipse;

        if (!new SettingsApp(getContext()).getFingerAnimation()) {
            findViewById(R.id.help_view).setVisibility(GONE);
        }

    }

    /**
     * Re-measures the GL surface and the grid to the bitmap's fitted size so the grid lines up
     * with the image. Example: surface 1080x1920, bitmap 2000x1000 gives scales 0.54 and 1.92;
     * width 3840 is capped to 1080 and height is 540, so both views get 1080x540 EXACTLY.
     */
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        if (this.gpuImage != null && this.gpuImage.getBitmapSrc() != null) {
            Bitmap bitmap = this.gpuImage.getBitmapSrc();
            int parentWidthMeasure = this.glSurfaceView.getMeasuredWidth();
            int parentHeightMeasure = this.glSurfaceView.getMeasuredHeight();
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            double widthScale = 1.0 * parentWidthMeasure / bitmapWidth;
            double heightScale = 1.0 * parentHeightMeasure / bitmapHeight;
            int widthResizedByHeight = (int) (bitmapWidth * heightScale);
            int heightResizedByWidth = (int) (bitmapHeight * widthScale);
            if (heightResizedByWidth > parentHeightMeasure) {
                heightResizedByWidth = parentHeightMeasure;
            }
            if (widthResizedByHeight > parentWidthMeasure) {
                widthResizedByHeight = parentWidthMeasure;
            }
            int widthRedrawSpec = MeasureSpec.makeMeasureSpec(widthResizedByHeight, MeasureSpec.EXACTLY);
            int heightRedrawSpec = MeasureSpec.makeMeasureSpec(heightResizedByWidth, MeasureSpec.EXACTLY);
            this.glSurfaceView.measure(widthRedrawSpec, heightRedrawSpec);
            this.greedViewCenter.measure(widthRedrawSpec, heightRedrawSpec);
        }
    }

    /**
     * Used by every apply and close path so the cached GL image is always finished.
     */
    private void onApplayFinished() {
        if (cachedGlApply != null) {
            cachedGlApply.onApplyFinished();
        }
    }

    /**
     * Runs once per unlock. The list is copied so later edits cannot change the group being
     * rendered. The worker thread starts 500 ms later from the main thread, and every UI change
     * made from the worker is posted back to the main looper.
     */
    protected void onApplayOld() {
        if (this.isClickable) {
            this.isClickable = false;
            this.activity.showWater();
            GoogleAnalyticsUtils.getInstance(this.activity).trackScreen("android.camly.ui.edit.Smudge.Apply");
            final ArrayList<GPUImageFilter> filtersTemp = new ArrayList();
            filtersTemp.addAll(this.filters);
            this.gpuImage.setFilter(new GPUImageFilterGroup(filtersTemp));
            this.gpuImage.requestRender();
            final Runnable runnable = new Runnable() {
                public void run() {
                    try {
                        FingerViewFragment.this.activity.clearFingerMaskCache();
                        // The action is recorded in history only with a usable result; without one
                        // the error path below unlocks input and closes.
                        final FingerShiftAction action = ElipseViewFragment.getFingerShiftAction(FingerViewFragment.this.gpuImage, FingerViewFragment.this.getContext());
                        final Bitmap bitmap = action.apply(FingerViewFragment.this.gpuImage.getBitmapSrc());
                        if (!(bitmap == null || bitmap.isRecycled())) {
                            FingerViewFragment.this.activity.getHistory().addAction(action);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                public void run() {
                                    FingerViewFragment.this.activity.setBitmap(bitmap);
                                    FingerViewFragment.this.activity.hideWater();
                                    FingerViewFragment.this.close();
                                    FingerViewFragment.this.onApplayFinished();
                                }
                            });
                        } else {
                            // Caught by the outer Throwable handler, which shows the error dialog
                            // and closes without adding history.
                            throw new IllegalStateException("no result bitmap");
                        }
                    } catch (OutOfMemoryError e) {
                        FingerViewFragment.this.isClickable = true;
                        ImageLoader.getInstance().clearMemoryCache();
                        SvgHash.getInstance().getMap().clear();
                        Utils.resycle(FingerViewFragment.this.activity.getBitmap());
                        System.gc();
                        FingerViewFragment.this.isClickable = false;
                        // Unlike the first attempt, nothing is added to history on this path.
                        DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).imageScaleType(ImageScaleType.EXACTLY).build();
                        Bitmap bitmap = null;
                        // Retry from the undo image at progressively smaller sizes until it fits in memory
                        for (int i = 6; i < 30; i++) {
                            Utils.resycle(bitmap);
                            ImageLoader.getInstance().clearMemoryCache();
                            System.gc();
                            try {
                                // Assumes the view's context is the EditActivity.
                                EditActivity activity = (EditActivity) FingerViewFragment.this.getContext();
                                String url = activity.getUndoBitmapUrl();
                                // Target edge is max size × 5 / i, so with a max size of 2000, i =
                                // 6 gives 1666, i = 10 gives 1000 and i = 29 gives 344, over 24
                                // attempts.
                                int asize = (int) ((((double) (Utils.getImageMaxSize(FingerViewFragment.this.getContext()) * 5)) * 1.0d) / ((double) i));
                                bitmap = ImageLoader.getInstance().loadImageSync(url, new ImageSize(asize, asize), displayOptions);
                                if (FingerViewFragment.this.isCanceled) {
                                    Utils.resycle(bitmap);
                                    // The picture recycled above is loaded again.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            activity.restoreFromUndoBitmap();
                                        }
                                    });
                                    return;
                                } else if (bitmap != null && !bitmap.isRecycled()) {
                                    // The source is recycled only when the filtered result is a
                                    // different object.
                                    final Bitmap copy = FingerViewFragment.this.gpuImage.getBitmapWithFilterApplied(bitmap);
                                    if (!(copy == bitmap || bitmap == null)) {
                                        bitmap.recycle();
                                    }
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            // Checked again on the main thread because cancel may
                                            // happen after the post.
                                            if (!FingerViewFragment.this.isCanceled) {
                                                activity.setBitmap(copy);
                                                FingerViewFragment.this.isClickable = true;
                                                activity.hideWater();
                                                FingerViewFragment.this.close();
                                                FingerViewFragment.this.onApplayFinished();
                                            } else {
                                                activity.restoreFromUndoBitmap();
                                            }
                                        }
                                    });
                                    return;
                                }
                            } catch (OutOfMemoryError e2) {
                                e2.printStackTrace();
                                ImageLoader.getInstance().clearMemoryCache();
                                SvgHash.getInstance().getMap().clear();
                                System.gc();
                            } catch (final Throwable loadError) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        FingerViewFragment.this.isClickable = true;
                                        FingerViewFragment.this.activity.hideWater();
                                        FingerViewFragment.this.close();
                                        FingerViewFragment.this.onApplayFinished();
                                        FingerViewFragment.this.activity.restoreFromUndoBitmap();
                                        FingerViewFragment.this.activity.showNoSpaceDialog(false, null, loadError);
                                    }
                                });
                                return;
                            }
                        }
                        // Reached only when every size failed. On the main thread, input is
                        // unlocked, the editor stays open and the recycled picture is loaded again.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                FingerViewFragment.this.isClickable = true;
                                FingerViewFragment.this.activity.hideWater();
                                FingerViewFragment.this.onApplayFinished();
                                FingerViewFragment.this.activity.restoreFromUndoBitmap();
                                FingerViewFragment.this.activity.showNoSpaceDialog(false, null, null);
                            }
                        });
                    } catch (final Throwable applyError) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            public void run() {
                                FingerViewFragment.this.isClickable = true;
                                applyError.printStackTrace();
                                FingerViewFragment.this.activity.hideWater();
                                FingerViewFragment.this.close();
                                FingerViewFragment.this.onApplayFinished();
                                FingerViewFragment.this.activity.showNoSpaceDialog(false, null, applyError);
                            }
                        });
                    }
                }
            };
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    new Thread(runnable).start();
                }
            }, 500);
        }
    }

    /**
     * Sets the flag the apply worker polls, detaches from the parent, gives back the activity's
     * header and buttons, stops controller animations and finishes the cached apply. gridView
     * exists only after show.
     */
    protected void onCancel() {
        this.isCanceled = true;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        this.activity.setBackAndShareVisibility(VISIBLE);
        this.activity.getHeaderLayout().removeView(this.gridView);
        this.activity.hideWater();
        this.distortionControllerElipseAnaglif.canceAnimation();
        this.distortionControllerElipse.canceAnimation();
        this.distortionControllerLineAnaglif.canceAnimation();
        onApplayFinished();
        if (shopController != null) {
            shopController.hide();
        }

    }

    /**
     * On size change, reloads the activity's bitmap when usable and rebuilds the renderer's filter
     * group from the current chain; activity must already be set.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            Bitmap bitmap = this.activity.getBitmap();
            if (!(bitmap == null || bitmap.isRecycled())) {
                setBitmap(bitmap);
            }
            this.gpuImage.setFilter(new GPUImageFilterGroupLastDraw(this.filters));
        }
    }

    /**
     * Inflating with the header as root attaches the button there; onCancel removes it again.
     */
    private void initGridSwitcher(EditActivity activity) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        this.gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        this.gridView.setOnClickListener(this);
    }

    /**
     * Undo needs more than one pair: after one addFilter the list has 2 entries and undo stays
     * disabled; after two it has 4 and undo is enabled. Redo is enabled whenever the redo list is
     * non-empty.
     */
    private void notifyUndo() {
        boolean canUndo;
        boolean canRedo = true;
        if (this.filters.size() > 2) {
            canUndo = true;
        } else {
            canUndo = false;
        }
        this.cancelLastDistortionView.setEnabled(canUndo);
        if (this.filtersRendo.size() <= 0) {
            canRedo = false;
        }
        this.rendoLastDistortionView.setEnabled(canRedo);
    }

    /**
     * The redo list is copied first because addFilter clears it. Example: filters [p,a,p,b], redo
     * [c] gives [p,a], then [p,a,p,c], then a trailing plain pair, and redo is restored as []
     * without c.
     */
    private void redoFilter() {
        if (this.filtersRendo.size() > 0) {
            ArrayList<GPUImageFilter> redoTemp = new ArrayList(this.filtersRendo);
            GPUImageFilter filterTemp = this.filtersRendo.get(this.filtersRendo.size() - 1);
            removeLast();
            addFilter(filterTemp);
            addFilter(new GPUImageFilter());
            updateFilterGroup();
            switchTo(this.distortionController);
            this.filtersRendo.clear();
            this.filtersRendo.addAll(redoTemp);
            this.filtersRendo.remove(filterTemp);
        }
        notifyUndo();
    }

    private void switchGreed() {
        this.greedViewCenter.switchSectionsCount();
        this.gridView.setImageResource(this.greedViewCenter.getIconResId());
    }

    /**
     * Pops one pair, then pushes the entry now at the end onto redo. Example: [p,a,p,b] becomes
     * [p,a], and a is added to redo. switchTo re-inits the current controller afterwards.
     */
    private void undoFilter() {
        try {
            if (this.filters.size() > 0) {
                removeLast();
                if (this.filters.size() > 0) {
                    ArrayList<GPUImageFilter> redoTemp = new ArrayList(this.filtersRendo);
                    GPUImageFilter filterTemp = this.filters.get(this.filters.size() - 1);
                    redoTemp.add(filterTemp);
                    switchTo(this.distortionController);
                    this.filtersRendo.clear();
                    this.filtersRendo.addAll(redoTemp);
                    notifyUndo();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
