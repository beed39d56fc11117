/*
 * Shows a panel that shifts the red, green and blue levels of the current picture through tone
 * curves, previewed live by GPUImage on a GLSurfaceView. The scroller position becomes a signed
 * amount for the selected channel, each channel keeps its own amount, and all three are pushed
 * into one GPUImageToneCurveFilter on every change. Applying runs on a worker thread that builds
 * an AdjustColorBalanceAction, records it in the activity's history and hands the result back to
 * the main thread, retrying at lower resolutions when memory runs out. The activity must be set,
 * normally through show, before layout, because onLayout reads its bitmap.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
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
import android.widget.LinearLayout;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.CachedGlApply;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.Camly.utils.view.SimpleOnTouchListener;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

public class BalanceViewFragmentOld extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, PercentScroller.Listener {
    /**
     * Gates onClick; cleared while an apply or close is running so taps cannot start a second one.
     */
    private boolean isClickable = true;
    private EditActivity activity;
    private GLSurfaceView glSurfaceView;
    protected GPUImage gpuImage;
    private PercentScroller percentScroller;
    private LinearLayout subPanelView;
    private View toolbarView;
    private View cancelView;
    private View applayView;
    private View sizeCenterView;
    private ImageView redView;
    private ImageView greenView;
    private ImageView blueView;

    /**
     * Signed curve amounts per channel; 0 leaves the channel unchanged, negative lifts the black
     * point, positive lowers the white point.
     */
    float percentageRed = 0f;
    float percentageGreen = 0f;
    float percentageBlue = 0f;
    private CachedGlApply cachedGlApply;
    private ImageView showOriginalView;
    private enum State { red, green, blue };
    /**
     * The channel that scroller moves edit; the other two keep their stored amounts.
     */
    private State state = State.red;

    /**
     * The argument is ignored: updatePercentage reads the scroller again, which lets the
     * touch-release code call this with any value.
     */
    @Override
    public void onPercentChanged(double percentage) {
        updatePercentage();
    }

    /**
     * Resets all three icons to their unselected image so onClick can then mark only the chosen
     * one.
     */
    private void clearColors(){
        redView.setImageResource(R.drawable.edit_tool_lights_balance_red_free);
        greenView.setImageResource(R.drawable.edit_tool_lights_balance_green_free);
        blueView.setImageResource(R.drawable.edit_tool_lights_balance_blue_free);
    }

    public BalanceViewFragmentOld(Context context) {
        super(context);
        init();
    }

    /**
     * Cancel and a finished apply share this teardown.
     */
    private void close() {
        onCancel();
    }

    /**
     * Only a back key press is consumed, and it closes through closeSmooth; other keys return
     * false without the normal super dispatch, so children never receive them.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isBack = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            closeSmooth();
            isBack = true;
        }

        return isBack;
    }

    /**
     * Builds a two-point curve from (0,0) to (1,1). For -0.2 the start becomes (0,0.2), so black
     * rises to 0.2; for 0.3 the end becomes (1,0.7), so white drops to 0.7.
     */
    private PointF[] getDotsPercentage(float percentage)
    {
        PointF start = new PointF(0, 0);
        PointF end = new PointF(1, 1);

        if (percentage<0)
        {
            start.set(0, Math.abs(percentage));
        }else
        {
            end.set(1, 1-Math.abs(percentage));
        }

        return new PointF[] {start, end};
    }

    /**
     * Inverse of the mapping in updatePercentage(), since 0.2/0.51 times 2.55 is 1: an amount of
     * -0.392 gives (1+1)/2 = 1, and 0 gives 0.5, the scroller's middle.
     */
    private double getProgressByPercentage(float percent)
    {
        return ((double)(-percent * 2.55f) + 1)/2;
    }

    public PercentScroller getSeekBar() {
        return percentScroller;
    }

    public BalanceViewFragmentOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BalanceViewFragmentOld(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * After the normal measure, the GL view and its cache image are remeasured to the bitmap's
     * aspect ratio inside the GL view's measured box.
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);

        if (gpuImage!=null && gpuImage.getBitmapSrc()!=null) {

            final Bitmap bitmap = gpuImage.getBitmapSrc();

            int parentWidth = glSurfaceView.getMeasuredWidth();
            int parentHeight = glSurfaceView.getMeasuredHeight();

            int childWidth = bitmap.getWidth();
            int childHeight = bitmap.getHeight();


            int widthView = parentWidth;
            int heightView = parentHeight;

            double widthScale = 1d * parentWidth / childWidth;
            double heightScale = 1d * parentHeight / childHeight;

            // Example: a 1000x800 box and a 2000x1000 bitmap give scales 0.5 and 0.8; 2000*0.8 =
            // 1600 exceeds 1000 so width stays 1000, while 1000*0.5 = 500 fits, so both views
            // become 1000x500.
            if (((int) (childWidth * heightScale)) <= parentWidth) {
                widthView = (int) (childWidth * heightScale);
            }
            if (((int) (childHeight * widthScale)) <= parentHeight) {
                heightView = (int) (childHeight * widthScale);
            }

            int newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthView, MeasureSpec.EXACTLY);
            int newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightView, MeasureSpec.EXACTLY);

            // Any failure while remeasuring is only logged, leaving the sizes from the normal
            // measure.
            try {
                findViewById(R.id.gl_surface_view).measure(newWidthMeasureSpec, newHeightMeasureSpec);
                findViewById(R.id.cache_gl_view).measure(newWidthMeasureSpec, newHeightMeasureSpec);
            }catch (Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Wires the layout, the GL renderer and every listener; called from each constructor.
     */
    protected void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_lights_balance_old, this);
        glSurfaceView = (GLSurfaceView) findViewById(R.id.gl_surface_view);
        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);
        subPanelView = (LinearLayout) findViewById(R.id.toolbar_subpanel);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        sizeCenterView = findViewById(R.id.size_center);
        redView = (ImageView) findViewById(R.id.balance_red);
        greenView = (ImageView) findViewById (R.id.balance_green);
        blueView = (ImageView) findViewById (R.id.balance_blue);

        gpuImage = new GPUImage(getContext());
        gpuImage.setGLSurfaceView(glSurfaceView);
        gpuImage.setScaleType(GPUImage.ScaleType.CENTER_INSIDE);

        ImageView cacheGlImageView = (ImageView) findViewById(R.id.cache_gl_view);
        // When this helper falls back to a direct apply, it runs applayStandart.
        cachedGlApply = new CachedGlApply(gpuImage, glSurfaceView, cacheGlImageView, true) {
            @Override
            protected void applyWithoutCache() {
                applayStandart();
            }
        };

        // Every child of the sub-panel, and the buttons below, route taps to onClick.
        for (int i = 0; i < subPanelView.getChildCount(); i++) {
            View child = subPanelView.getChildAt(i);
            child.setOnClickListener(this);
        }

        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
        redView.setOnClickListener(this);
        greenView.setOnClickListener(this);
        blueView.setOnClickListener(this);

        subPanelView.setOnTouchListener(new SimpleOnTouchListener(true));
        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

        percentScroller.setListener(this);
        // Starts at the middle, which the two mappings turn into an amount of 0.
        percentScroller.setPercent(0.5);

        // Pressing the picture or the header button swaps in a plain GPUImageFilter to show the
        // unfiltered image; release, cancel or outside rebuilds the balance filter from the
        // scroller.
        OnTouchListener originalTouchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    gpuImage.setFilter(new GPUImageFilter());
                    gpuImage.requestRender();
                }

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE){
                    onPercentChanged(percentScroller.getPercent());
                }

                return true;
            }
        };
        glSurfaceView.setOnTouchListener(originalTouchListener);

        // Casts the context to EditActivity, so this view works only inside that activity; the
        // added header button is removed again in onCancel.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_original, ((EditActivity)getContext()).getHeaderLayout());
        showOriginalView = (ImageView) ((EditActivity)getContext()).getHeaderLayout().findViewById(R.id.curves_sections);
        showOriginalView.setOnTouchListener(originalTouchListener);
    }

    /**
     * Set on cancel; the low-memory retry loop in applayStandart checks it to drop its result.
     */
    private boolean isCanceled = false;
    /**
     * Makes closeSmooth run once even if back and cancel both arrive.
     */
    private boolean isCloseInProcess = false;

    private void closeSmooth() {

        if (!isCloseInProcess){
            isCloseInProcess = true;
            isClickable = false;
            // A separate helper with its waiter suppressed; its direct-apply step closes the panel
            // without building any action. The unqualified onApplyFinished below resolves to this
            // helper's own method, not to onApplayFinished.
            new CachedGlApply(gpuImage, glSurfaceView, (ImageView)findViewById(R.id.cache_gl_view), false){
                @Override
                protected void showWaiter() {}

                @Override
                protected void applyWithoutCache() {
                    close();
                    onApplyFinished();
                }
            }.onApplay( );
        }

    }

    /**
     * Devices that need the GPUImage Galaxy Y workaround take the resize-and-wait path; others go
     * through the cached apply helper.
     */
    private void onApplay() {

        if (GPUImage.needsGalaxyYHack()) {
            applayGalexy();
        }else {
            if (cachedGlApply != null) cachedGlApply.onApplay();
        }
    }

    /**
     * Called when the activity finishes loading its bitmap; the picture is handed to the renderer
     * and the waiter hidden.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    /**
     * Marks the panel cancelled and blocks clicks first, so a running apply thread sees
     * isCanceled.
     */
    private void onCancel() {
        isClickable = false;
        isCanceled = true;
        // The GL image is freed and the view removed only while it is still attached, so a second
        // call does not touch the renderer again.
        if (getParent() instanceof ViewGroup) {
            gpuImage.deleteImage();
            glSurfaceView.setVisibility(GONE);

            sizeCenterView.setVisibility(GONE);

            ((ViewGroup)getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(View.VISIBLE);

        activity.hideWater();

        // Removal of the header button is attempted last and any failure is only logged.
        try {
            activity.getHeaderLayout().removeView(showOriginalView);
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Each branch compares by identity, so at most one matches a given view.
     */
    @Override
    public void onClick(View v) {
        if (isClickable) {

            if (applayView == v) {
                onApplay();
            }

            if (cancelView == v) {
                closeSmooth();
            }

            if (redView == v){
                clearColors();
                redView.setImageResource(R.drawable.edit_tool_lights_balance_red_select);
                state = State.red;
                // Moves the scroller to the stored amount of the chosen channel via the inverse
                // mapping, so switching channels shows that channel's value.
                percentScroller.setPercent(getProgressByPercentage(percentageRed));
            }

            if (blueView == v){
                clearColors();
                blueView.setImageResource(R.drawable.edit_tool_lights_balance_blue_select);
                state = State.blue;
                percentScroller.setPercent(getProgressByPercentage(percentageBlue));
            }

            if (greenView == v){
                clearColors();
                greenView.setImageResource(R.drawable.edit_tool_lights_balance_green_select);
                state = State.green;
                percentScroller.setPercent(getProgressByPercentage(percentageGreen));
            }
        }
    }

    /**
     * Each layout change reloads the activity's current bitmap into the renderer.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (changed) {
            gpuImage.setImage(activity.getBitmap());
        }
    }

    /**
     * Consumes every touch so nothing reaches views under the panel.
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
     * Sets the activity before addView, because adding triggers layout and onLayout reads the
     * activity's bitmap.
     */
    public void show(EditActivity editActivity) {
        setActivity(editActivity);
        setBitmap(editActivity.getBitmap());
        editActivity.getCenterView().addView(this);
        editActivity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        // A missing bitmap means it is still loading; onBitmapLoadedComplete later fills it in and
        // hides the waiter.
        if (editActivity.getBitmap() == null)
            activity.showWater();

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.ColorBalance");
    }

    /**
     * Created on first use and reused; every update sets all three channel curves.
     */
    private GPUImageToneCurveFilter filter;

    /**
     * Example: a scroller value of 1 gives -(2-1)*0.392 = -0.392, 0 gives +0.392 and 0.5 gives 0.
     */
    private void updatePercentage(){

        double percentage = percentScroller.getPercent();
        percentage = -(2.0*percentage-1.0) * (0.2f / 0.51f);

        if (filter == null)
            filter = new GPUImageToneCurveFilter();

        updatePercentage((float)percentage);
        gpuImage.setFilter(filter);
        gpuImage.requestRender();
    }

    /**
     * Stores the amount only for the selected channel, then rebuilds all three curves so the other
     * two keep their values.
     */
    protected void updatePercentage(float mpercentage) {
        if (state == State.red) percentageRed = mpercentage;
        if (state == State.green) percentageGreen = mpercentage;
        if (state == State.blue) percentageBlue = mpercentage;

        filter.setRedControlPoints(getDotsPercentage(percentageRed));
        filter.setGreenControlPoints(getDotsPercentage(percentageGreen));
        filter.setBlueControlPoints(getDotsPercentage(percentageBlue));
     }

   /**
    * A black cover fills the size_center frame while the GL surface is resized to the bitmap's
    * full pixel size with no margins; after 500 ms the image is reloaded, and after 1000 ms the
    * apply runs and the old size is restored. The local sizeCenterView shadows the field.
    */
   public void applayGalexy() {

        View bg = new View(getContext());
        bg.setBackgroundColor(Color.BLACK);
        FrameLayout sizeCenterView = (FrameLayout) findViewById(R.id.size_center);
        sizeCenterView.addView(bg, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        Bitmap bitmap = activity.getBitmap();

        // The old width and height are captured so the second delayed task can restore them.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)glSurfaceView.getLayoutParams();
        final int cacheWidth = params.width;
        final int cacheHeight = params.height;
        params.width = bitmap.getWidth();
        params.height = bitmap.getHeight();
        params.topMargin = 0;
        params.bottomMargin = 0;
        params.rightMargin = 0;
        params.leftMargin = 0;


        glSurfaceView.requestLayout();
        glSurfaceView.getParent().requestLayout();

        isClickable = false;

        // A Handler made without a looper binds to the calling thread's looper, so this runs on
        // the thread that called applayGalexy.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                gpuImage.setImage(activity.getBitmap());
            }
        }, 500);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                applayStandart();
                ViewGroup.LayoutParams params = glSurfaceView.getLayoutParams();
                params.width = cacheWidth;
                params.height = cacheHeight;
                glSurfaceView.requestLayout();
                glSurfaceView.getParent().requestLayout();
                sizeCenterView.removeView(bg);
            }
        }, 1000);
    }

    /**
     * Shows the waiter, then does the heavy work on a new thread; each outcome posts its UI steps
     * back to the main looper.
     */
    public void applayStandart() {

        GoogleAnalyticsUtils.getInstance(activity).trackScreen("android.camly.ui.edit.ColorBalance.Apply");
        activity.showWater();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                try {
                    // Stays false on every path until a main-thread callback or the retry code
                    // re-enables it.
                    isClickable = false;

                    // Curves come from the stored per-channel amounts, not from the live filter.
                    PointF[] bluePointsArray = getDotsPercentage(percentageBlue);
                    PointF[] greenPointsArray = getDotsPercentage(percentageGreen);
                    PointF[] redPointsArray = getDotsPercentage(percentageRed);

                    final AdjustColorBalanceAction action = new AdjustColorBalanceAction(null, redPointsArray, greenPointsArray, bluePointsArray, getContext());

                    // A copy goes in: the action recycles its input, which is the shown picture.
                    final Bitmap bitmap = action.apply(gpuImage.getBitmapSrc().copy(Bitmap.Config.ARGB_8888, true));

                    // The action enters history only with a result; without one the panel closes.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        activity.getHistory().addAction(action);
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);

                                activity.hideWater();

                                close();

                                onApplayFinished();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.hideWater();
                                close();
                                onApplayFinished();
                            }
                        });
                    }

                } catch (OutOfMemoryError e) {
                    // Low-memory fallback: caches are emptied and the activity's bitmap is passed
                    // to Utils.resycle to free space before retrying from the undo image.
                    isClickable = true;
                    ImageLoader.getInstance().clearMemoryCache();
                    SvgHash.getInstance().getMap().clear();
                    Utils.resycle(activity.getBitmap());
                    System.gc();
                    isClickable = false;

                    activity.showWater();

                    Bitmap sampleBitmap = null;

                    DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                            .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                            .imageScaleType(ImageScaleType.EXACTLY).build();

                    // The size shrinks each round: with a maximum of 2000, round 6 asks for
                    // 2000*5/6 = 1666, round 7 for 1428, down to round 29 at 344.
                    for(int imageSizeMulti = 6; imageSizeMulti < 30; imageSizeMulti++) {

                        Utils.resycle(sampleBitmap);
                        ImageLoader.getInstance().clearMemoryCache();
                        System.gc();

                        try {
                            EditActivity activity = (EditActivity) getContext();
                            String imageurl = activity.getUndoBitmapUrl();
                            int imageMaxSize = (Utils.getImageMaxSize(getContext()) * 5) / imageSizeMulti;
                            sampleBitmap = ImageLoader.getInstance().loadImageSync(imageurl,
                                    new ImageSize(imageMaxSize, imageMaxSize), displayImageOptions);
                            // A cancel during the slow load discards the sample and ends the
                            // thread without posting anything.
                            if (isCanceled) {
                                Utils.resycle(sampleBitmap);
                                return;
                            }

                            if (sampleBitmap != null && !sampleBitmap.isRecycled()) {

                                // This path applies the renderer's current filter to the sample
                                // and adds no history action.
                                final Bitmap finalBitmap = gpuImage.getBitmapWithFilterApplied(sampleBitmap);
                                if (finalBitmap != sampleBitmap && sampleBitmap != null) sampleBitmap.recycle();

                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Checked again on the main thread because a cancel can
                                        // arrive after posting.
                                        if (!isCanceled){
                                            activity.setBitmap(finalBitmap);
                                            isClickable = true;
                                            activity.hideWater();

                                            close();
                                            onApplayFinished();
                                        }
                                    }
                                });
                                return;
                            }
                        } catch (java.lang.OutOfMemoryError e1) {
                            // Only running out of memory moves on to the next, smaller size.
                            e1.printStackTrace();
                            ImageLoader.getInstance().clearMemoryCache();
                            SvgHash.getInstance().getMap().clear();
                            System.gc();
                        } catch (Throwable e1) {
                            // Any other failure closes the panel and reloads the undo picture,
                            // ending the loop.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.hideWater();

                                    close();
                                    onApplayFinished();
                                    // the picture was recycled above: show it again
                                    activity.restoreFromUndoBitmap();
                                }
                            });

                            return;
                        }
                    }
                    // Reached only when every size ran out of memory. Clicks are re-enabled, but
                    // the panel is not closed; the recycled picture is loaded again.
                    isClickable = true;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideWater();
                            onApplayFinished();
                            activity.restoreFromUndoBitmap();
                        }
                    });
                } catch (Throwable e) {
                    // Failures outside the memory fallback close the panel without changing the
                    // picture.
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideWater();
                            close();
                            onApplayFinished();
                        }
                    });
                }
            }
        };

        // A plain thread with no handle kept; its result arrives only through the posted
        // runnables.
        new Thread(runnable).start();
    }

    /**
     * Notifies only the helper created in init, not the one made by closeSmooth.
     */
    private void onApplayFinished() {

        if (cachedGlApply != null) cachedGlApply.onApplyFinished();
    }
}
