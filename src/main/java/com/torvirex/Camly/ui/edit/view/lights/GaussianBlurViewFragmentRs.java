/*
 * Full-screen blur editor built on the RenderScript blur intrinsic. show() attaches it, and
 * setBitmap() creates a background HandlerThread, a RenderScript context and input/output
 * allocations, then starts a blur at half strength. Each seek bar change cancels the pending
 * BlurRunnable and posts a new one. That runnable blurs on the handler thread, copies the result
 * into blurBitmap and hands it to the ImageViewBlurRs on the main thread. Apply combines the
 * view's mask, a copy of the blur and a copy of the image through AdjustBlurRsAction on a separate
 * thread. Cancel, back, a finished apply or detaching while the thread is alive all end in
 * recycleAll(), which stops the thread before freeing what it uses.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustBlurRsAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class GaussianBlurViewFragmentRs extends FrameLayout implements View.OnClickListener, IBitmapLoadListener, SeekBar.OnSeekBarChangeListener {

    private ImageViewBlurRs imageView;
    private CustomSeekBar seekBarView;
    private View toolbarView;
    private View cancelView;
    private View applayView;
    private View radialView;
    private View linearView;
    private View totalView;
    private EditActivity activity;
    /**
     * Receives each blur result. It also serves as the lock between the blur thread and the apply
     * thread. Once it is non-null, setBitmap ignores further calls.
     */
    private Bitmap blurBitmap = null;
    private Handler blurHandler;
    private HandlerThread blurThread;
    private RenderScript renderScript;
    private ScriptIntrinsicBlur theIntrinsic;
    private Allocation tmpIn;
    private Allocation tmpOut;
    /**
     * The most recently posted blur job. Only this one may still publish a result.
     */
    private BlurRunnable blurRunnable;
    private ImageView showOriginalView;
    /**
     * Set false while an apply runs. Clicks, seek bar changes and back are ignored until it is set
     * true again.
     */
    private boolean isClickable = true;

    public GaussianBlurViewFragmentRs(Context context) {
        super(context);
        init();
    }

    public GaussianBlurViewFragmentRs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GaussianBlurViewFragmentRs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (isClickable && fromUser) {
            if (seekBar == seekBarView) {
                // Normalises progress to 0..1. Progress 50 of max 100 gives 0.5, which
                // BlurRunnable turns into radius 13.
                double radius = (1.0 * progress / seekBar.getMax());
                setBlurRadius(radius);
            }
        }
    }

    /**
     * Cancelling the previous job both drops it from the queue and stops it, if already running,
     * from copying or showing a stale radius. This needs blurHandler, so setBitmap must have run
     * first.
     */
    private void setBlurRadius(double radius) {
        if (blurRunnable != null) {
            blurRunnable.cancel();
            blurHandler.removeCallbacks(blurRunnable);
        }
        blurRunnable = new BlurRunnable(radius);
        blurHandler.post(blurRunnable);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void close() {
        imageView.recycle();
        onCancel();
    }

    /**
     * Back closes the editor, unless an apply is running. Any other key returns false without
     * passing through super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    if (isClickable)
                        close();
                    // Back is consumed even while an apply runs, so it cannot reach other handlers
                    // then.
                    handled = true;
            }
        }
        return handled;
    }

    /**
     * Reads one of the nine values of a 3×3 Matrix. whichValue is an index such as
     * Matrix.MSCALE_X.
     */
    private float getValue(Matrix matrix, int whichValue) {
        float[] mMatrixValues = new float[9];
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }

    /**
     * Needs the context to be an EditActivity. Any failure is only printed, which can leave later
     * fields null.
     */
    private void init() {
        try {
            LayoutInflater.from(getContext()).inflate(R.layout.view_edit_blur_rs, this);
            imageView = (ImageViewBlurRs) findViewById(R.id.blurView);
            toolbarView = findViewById(R.id.toolbar);
            cancelView = findViewById(R.id.tool_cancel);
            applayView = findViewById(R.id.tool_applay);
            radialView = findViewById(R.id.radial);
            linearView = findViewById(R.id.linear);
            totalView = findViewById(R.id.total);
            seekBarView = (CustomSeekBar) findViewById(R.id.seekBar);

            radialView.setSelected(true);

            applayView.setOnClickListener(this);
            cancelView.setOnClickListener(this);
            radialView.setOnClickListener(this);
            linearView.setOnClickListener(this);
            totalView.setOnClickListener(this);
            seekBarView.setOnSeekBarChangeListener(this);


            toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));

            // The show-original button goes into the activity's header, outside this layout, so
            // onCancel has to remove it separately.
            LayoutInflater.from(getContext()).inflate(R.layout.view_edit_original, ((EditActivity) getContext()).getHeaderLayout());
            showOriginalView = (ImageView) ((EditActivity) getContext()).getHeaderLayout().findViewById(R.id.curves_sections);
            showOriginalView.setOnTouchListener(originalTouchListener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Holding the header button shows the original image. Release, cancel or outside restores the
     * blurred view. Returning true keeps the rest of the gesture coming here.
     */
    private View.OnTouchListener originalTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                imageView.showOriginal(true);

            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE
                    || event.getAction() == MotionEvent.ACTION_UP)
                imageView.showOriginal(false);

            return true;
        }
    };

    /**
     * Consumes every touch that reaches this layout, so nothing falls through to the views beneath
     * the editor.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }

    /**
     * Does nothing until the view reports a loaded blur. The heavy work then runs on a new thread
     * while the activity shows its water overlay.
     */
    private void onApplay() {
        if (imageView.isBlurLoaded()) {
            isClickable = false;
            GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur.Apply");
            activity.showWater();
			Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Stops any queued blur from publishing while the apply reads blurBitmap.
                        if (blurRunnable != null) {
                            blurRunnable.cancel();
                        }
                        Bitmap bitmapSrc = imageView.getBitmap();
                        AdjustBlurRsAction action = new AdjustBlurRsAction();
                        action.setContext(getContext());
                        Bitmap maskBitmap = imageView.getMaskBitmap(bitmapSrc);
                        action.setMask(maskBitmap);
                        // Locks the same object as BlurRunnable's copyTo, so the copy never reads
                        // a half-written blur.
                        synchronized (blurBitmap) {
                            action.setBlur(blurBitmap.copy(Bitmap.Config.ARGB_8888, true));
                        }
                        // The action is applied to a copy of the displayed bitmap and goes into
                        // history only with its result.
                        Bitmap bitmap = action.apply(imageView.getBitmap().copy(Bitmap.Config.ARGB_8888, true));
                        // History gets the action only with a usable result. Bitmap, view and
                        // history updates that touch views are posted to the main thread.
                        if (bitmap != null && !bitmap.isRecycled()) {
                            activity.getHistory().addAction(action);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    isClickable = true;
                                    activity.setBitmap(bitmap);
                                    onCancel();
                                    onApplayEnd();
                                }
                            });

                        } else {
                            isClickable = true;
                            onApplayEnd();
                        }
                    } catch (OutOfMemoryError e) {
						onApplayEnd();
                        isClickable = true;
                        ImageLoader.getInstance().clearMemoryCache();
                        SvgHash.getInstance().getMap().clear();
                        System.gc();
					} catch (Throwable e) {
						onApplayEnd();
                        isClickable = true;
						e.printStackTrace();
						
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								close();
								activity.showNoSpaceDialog(false, null, e);
							}
						}); 
					}
                }
            };
            Thread thread = new Thread(runnable);
            thread.start();
        }
    }
	
	/**
	 * Safe to call from the worker thread, because hiding the overlay is posted to the main
	 * thread.
	 */
	private void onApplayEnd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
                try {
                    activity.hideWater();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
			}
		});
	}

    /**
     * The radial, linear and total buttons act as a single choice: each one deselects the other
     * two and switches the view's blur type.
     */
    @Override
    public void onClick(View v) {
        try {
            if (isClickable) {
                if (applayView == v)
                    onApplay();

                if (cancelView == v) {
                    close();
                }

                if (radialView == v) {
                    totalView.setSelected(false);
                    linearView.setSelected(false);
                    radialView.setSelected(true);
                    imageView.setTypeRadial();
                }
                if (linearView == v) {
                    totalView.setSelected(false);
                    linearView.setSelected(true);
                    radialView.setSelected(false);
                    imageView.setTypeLinear();
                }
                if (totalView == v) {
                    totalView.setSelected(true);
                    linearView.setSelected(false);
                    radialView.setSelected(false);
                    imageView.setTypeTotal();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    /**
     * setBitmap returns at once if blurBitmap already exists, so a late load after setup changes
     * nothing.
     */
    @Override
    public void onBitmapLoadedComplete() {
        setBitmap(activity.getBitmap());
    }

    /**
     * Detaches itself, restores back and share, removes the header button and frees all blur
     * resources. Both close() and a successful apply end here.
     */
    private void onCancel() {
        if (getParent() instanceof ViewGroup) {
            imageView.setImageDrawable(null);
            ((ViewGroup) getParent()).removeView(this);
        }
        activity.setBackAndShareVisibility(VISIBLE);

        try {
            activity.getHeaderLayout().removeView(showOriginalView);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        recycleAll();
    }

    /**
     * The thread is stopped and joined first. Then the allocations, the intrinsic and the
     * RenderScript context are destroyed in reverse order of creation. Bitmaps are recycled only
     * when they are not the activity's current bitmap, which the activity still shows.
     */
    private void recycleAll() {
        if (blurThread != null) {
            try {
                blurThread.quit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    blurThread.quitSafely();
                // the blur in progress still uses the allocations and bitmaps freed below
                blurThread.join();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        try {
            if (tmpIn != null)
                tmpIn.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (tmpOut != null)
                tmpOut.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (theIntrinsic != null)
                theIntrinsic.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (renderScript != null)
                renderScript.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (blurHandler != null && blurRunnable != null) {
            blurRunnable.cancel();
            blurHandler.removeCallbacks(blurRunnable);
        }

        if (blurBitmap != activity.getBitmap()) {
            Utils.resycle(blurBitmap);
        }
        if (imageView.getBitmap() != activity.getBitmap()) {
            Utils.resycle(imageView.getBitmap());
        }
    }

    /**
     * The activity can go with the editor still open, without cancel, apply or back: the blur
     * thread and the RenderScript resources are freed then too.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // After onCancel the thread has already been joined and is not alive, so this skips a
        // second teardown.
        if (blurThread != null && blurThread.isAlive())
            recycleAll();
    }

    public void setBitmap(Bitmap bitmapIn) {
        // Sets up at most once per editor; a missing or recycled source is ignored.
        if (bitmapIn == null || bitmapIn.isRecycled() || blurBitmap != null)
            return;

        blurThread = new HandlerThread("blurThread");
        blurThread.start();
        blurHandler = new Handler(blurThread.getLooper());
        renderScript = RenderScript.create(getContext());
        // U8_4 is four 8-bit channels, matching the ARGB_8888 bitmaps used below.
        theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        Bitmap bitmap = bitmapIn;

        // On failure, retry with a downscaled copy of the source
        int k = 1;
        Bitmap bm = bitmap;
        // The first attempt copies the source at full size. After each failure the previous failed
        // attempt is recycled (never the caller's bitmap) and the source is rescaled by 1/k before
        // k grows. For a 4000 px wide source, copies are tried at 4000, 4000, 2000, 1333 and so
        // on, nine attempts in all.
        while (k < 10) {
            try {
                blurBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
                break;
            } catch (Throwable e) {
                e.printStackTrace();
                if (bm != bitmapIn && bm != null && !bm.isRecycled()) {
                    bm.recycle();
                }
                try {
                    bm = Bitmap.createScaledBitmap(bitmapIn, bitmapIn.getWidth() / k, bitmapIn.getHeight() / k, true);
                    // The intrinsic needs input and output of equal size, so bitmap follows the
                    // copy's source. tmpIn, tmpOut and the displayed image then all match
                    // blurBitmap.
                    bitmap = bm;
                } catch (Throwable e1) {
                    e1.printStackTrace();
                }
            }
            k++;
        }

        // Every attempt failed, so the editor closes instead of running without an output bitmap.
        if (blurBitmap == null) {
            close();
            return;
        }

        tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
        tmpOut = Allocation.createFromBitmap(renderScript, blurBitmap);
        theIntrinsic.setInput(tmpIn);

        imageView.setImageBitmap(bitmap);
        // Starts at half strength, which is radius 13.
        setBlurRadius(0.5);
    }

    /**
     * Replaces one matrix value by reading all values, changing the one at index field and writing
     * them back.
     */
    private void setValue(Matrix mSuppMatrix, int field, float value) {
        float[] values = new float[10];
        mSuppMatrix.getValues(values);
        values[field] = value;
        mSuppMatrix.setValues(values);
    }

    /**
     * The activity must be set before setBitmap, because setBitmap may call close(). Focus is
     * requested so dispatchKeyEvent receives back.
     */
    public void show(EditActivity activity) {
        try {
            setActivity(activity);
            setBitmap(activity.getBitmap());
            activity.getCenterView().addView(this);
            activity.setBackAndShareVisibility(GONE);
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
            GoogleAnalyticsUtils.getInstance(getContext()).trackScreen("android.camly.ui.edit.Blur");
            seekBarView.isFromCenter = false;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * One job per requested radius. The volatile flag is set from the main or apply thread and
     * read on the blur and main threads; it is checked between steps to skip stale work.
     */
    private class BlurRunnable implements Runnable {

        private volatile boolean isCancel = false;
        private double blurRadius = 0;

        public BlurRunnable(double blurRadius) {
            this.blurRadius = blurRadius;
        }

        public void cancel() {
            isCancel = true;
        }

        @Override
        public void run() {
            if (isCancel) {
                return;
            }
            // Maps 0..1 onto radius 1..25, inside the range the blur intrinsic accepts, which is
            // above 0 and at most 25.
            theIntrinsic.setRadius(1.0f + (float) (24 * blurRadius));
            theIntrinsic.forEach(tmpOut);

            if (isCancel)
                return;

            synchronized (blurBitmap) {
                tmpOut.copyTo(blurBitmap);
            }

            if (isCancel)
                return;

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread, because a newer radius may have cancelled
                    // this job after it was posted.
                    if (!isCancel)
                        imageView.setImageBlur(blurBitmap);
                }
            });

        }

    }
}
