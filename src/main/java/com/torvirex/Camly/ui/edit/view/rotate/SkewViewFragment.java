/*
 * A full-screen edit panel for perspective skew and straightening. show() attaches it to the
 * activity's centre view and adds a grid toggle to the header. The three switcher buttons choose
 * which value (horizontal, vertical or rotate) the shared PercentScroller edits; each value runs
 * from 0 to 1, with 0.5 meaning no change. Each slider change rebuilds the combined matrix in
 * getResultMatrix and gives it to ImageViewSkew as a preview. Apply turns the same matrices into a
 * SkewAction on a background thread, records it in history, and returns to the main thread to show
 * the result. Cancel, the back key and a finished apply all end in onCancel.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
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
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.utils.UtilsRect;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class SkewViewFragment extends FrameLayout implements View.OnClickListener, PercentScroller.Listener, IBitmapLoadListener {
    protected EditActivity activity;

    /**
     * Set to false while apply runs so that further clicks are ignored. Only the failure path sets
     * it back to true.
     */
    protected boolean isClickable = true;
    private boolean isCanceled = false;

    private float percentHorizontal = 0.5f;
    private float percentRotate = 0.5f;
    private float percentVertical = 0.5f;

    private ImageViewSkew imageView;

    private View applayView;
    private View cancelView;
    private View toolbarView;
    protected PercentScroller percentScroller;

    private GreedDrawer greedDrawer;
    private ImageView gridView;

    private View switcherHorizontal;
    private View switcherVertical;
    private View switcherRotate;

    /**
     * Decides which percent field onPercentChanged writes and which stored value a switcher loads
     * into the scroller.
     */
    private enum State {horizontal, vertical, rotate}

    private State state = State.horizontal;

    public SkewViewFragment(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public SkewViewFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SkewViewFragment(Context context) {
        super(context);
        init();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on key-down of back and consumes it. This needs the focus requested in show().
        boolean ret = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                ret = true;
                close();
            }
        }
        return ret;
    }

    // scale needed so that the rotated image still covers the whole bitmap rect
    public float getScaleNeeded(float rotation, RectF bitmapRect) {
        // Rotates the top-left, top-right and bottom-left corners backwards about the centre. Any
        // corner that lands left of or above the rectangle raises the scale to its distance from
        // the centre divided by the half-size. Example: a 100x100 rectangle at 10 degrees moves a
        // corner to about -7.9, giving a scale of about 1.16. The result starts at 1, so it never
        // shrinks the image.
        Matrix mat = new Matrix();
        Matrix inverseMatrix = new Matrix();
        mat.postRotate(rotation, bitmapRect.width() / 2, bitmapRect.height() / 2);
        mat.invert(inverseMatrix);
        float[] pts1 = {0, 0, bitmapRect.width(), 0, 0, bitmapRect.height()};
        inverseMatrix.mapPoints(pts1);
        float x1 = pts1[0];
        float y1 = pts1[1];
        float x2 = pts1[2];
        float y2 = pts1[3];
        float x3 = pts1[4];
        float y3 = pts1[5];
        float scalef = 1.0f;
        scalef = scaleDot(x1, y1, scalef, bitmapRect);
        scalef = scaleDot(x2, y2, scalef, bitmapRect);
        scalef = scaleDot(x3, y3, scalef, bitmapRect);
        return scalef;
    }

    @Override
    public void onBitmapLoadedComplete() {
        // Pairs with the showWater call in show() that was made when no bitmap was ready yet.
        setBitmap(activity.getBitmap());
        activity.hideWater();
    }

    @Override
    public void onClick(View v) {
        // The checks are separate ifs on view identity. A switcher loads that mode's stored value
        // into the scroller so the slider shows it.
        if (isClickable) {
            if (applayView == v) onApplay();
            if (cancelView == v) close();
            if (gridView == v) switchGreed();

            if (switcherHorizontal == v) {
                state = State.horizontal;
                percentScroller.setPercent(percentHorizontal);
            }
            if (switcherVertical == v) {
                state = State.vertical;
                percentScroller.setPercent(percentVertical);
            }
            if (switcherRotate == v) {
                state = State.rotate;
                percentScroller.setPercent(percentRotate);
            }
        }
    }

    @Override
    public void onPercentChanged(double percent) {
        // Only the active mode's field changes. The other two keep their values and all three feed
        // the rebuilt preview matrix.
        switch (state) {
            case horizontal:
                percentHorizontal = (float) percent;
                break;
            case vertical:
                percentVertical = (float) percent;
                break;
            case rotate:
                percentRotate = (float) percent;
                break;
        }
        updateFilterValues();
        imageView.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes every touch that reaches the panel so it does not pass to views behind it.
        return true;
    }

    public void setActivity(EditActivity activity) {
        this.activity = activity;
    }

    public void setBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    public void show(EditActivity activity) {
        // The activity must be set before the panel is added, because onLayout reads it on the
        // first layout pass.
        setActivity(activity);
        setBitmap(activity.getBitmap());

        activity.getCenterView().addView(this);
        activity.setBackAndShareVisibility(View.GONE);

        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();

        initGridSwitcher(activity);

        if (activity.getBitmap() == null) activity.showWater();
    }

    protected void close() {
        onCancel();
    }

    @NonNull
    protected Action getAdjustAction() {
        // Both matrices are built against the bitmap rectangle in bitmap pixels, the same space
        // used for the preview.
        SkewAction action = new SkewAction();
        RectF bitmapRect = imageView.getBitmapRect();
        Matrix rotationMatrix = getRotationMatrix();
        Matrix rotationMatrixInvert = new Matrix();
        rotationMatrix.invert(rotationMatrixInvert);
        action.setTransformRotation(rotationMatrixInvert, bitmapRect);
        Matrix matrix = getResultMatrix();
        action.setResultMatrix(matrix, bitmapRect);
        return action;
    }

    protected void init() {
        // The lookup of gl_surface_view is cast to ImageViewSkew, so the layout must declare that
        // id with this class.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_rotate, this);
        imageView = (ImageViewSkew) findViewById(R.id.gl_surface_view);
        toolbarView = findViewById(R.id.toolbar);
        cancelView = findViewById(R.id.tool_cancel);
        applayView = findViewById(R.id.tool_applay);
        percentScroller = (PercentScroller) findViewById(R.id.percentScroller);
        greedDrawer = new GreedDrawer(getContext());

        switcherHorizontal = findViewById(R.id.horizontal);
        switcherVertical = findViewById(R.id.vertical);
        switcherRotate = findViewById(R.id.rotate);


        imageView.setGreedDrawer(greedDrawer);
        switcherHorizontal.setOnClickListener(this);
        switcherVertical.setOnClickListener(this);
        switcherRotate.setOnClickListener(this);
        applayView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        toolbarView.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.up));
        percentScroller.setListener(this);

        imageView.setOnTouchListener(new OnTouchListener() {
            GPUImageFilter filterTemp = null;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    if (filterTemp != null) SkewViewFragment.this.onPercentChanged(percentScroller.getPercent());
                }
                // Returning true consumes every touch on the image.
                return true;
            }
        });
        imageView.setSkewViewFragment(this);
    }

    protected void onApplay() {
        // Clicks stay blocked until a main-thread callback closes the panel. The action is applied
        // to the currently shown bitmap off the main thread, and the history entry is added before
        // the result is displayed.
        isClickable = false;
        activity.showWater();
        final Runnable runnable = new Runnable() {
            public void run() {
                try {


                    activity.clearFingerMaskCache();
                    Action adjustAction = getAdjustAction();
                    final Bitmap bitmap = adjustAction.apply(imageView.getBitmap());
                    activity.getHistory().addAction(adjustAction);

                    if (bitmap != null && !bitmap.isRecycled())
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                activity.setBitmap(bitmap);
                                activity.hideWater();
                                close();
                            }
                        });
                } catch (final Throwable e) {
                    // On any failure, clicks are enabled again and the panel closes without
                    // changing the activity's bitmap.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            isClickable = true;
                            e.printStackTrace();
                            activity.hideWater();
                            close();
                        }
                    });

                }
            }
        };
        new Thread(runnable).start();
    }

    protected void onCancel() {
        isCanceled = true;
        // Detaches the panel, brings back the activity's back and share controls, and removes the
        // grid toggle that initGridSwitcher added.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        activity.setBackAndShareVisibility(View.VISIBLE);
        activity.getHeaderLayout().removeView(gridView);
        activity.hideWater();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Sets the bitmap again after a size change so the image view refits it. This needs the
        // activity that show() sets.
        if (changed) {
            Bitmap bitmap = activity.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) setBitmap(bitmap);
        }
    }

    @NonNull
    private Matrix getResultMatrix() {
        final RectF bitmapRect = imageView.getBitmapRect();
        final RectF fBitmapRect = new RectF(0, 0, 1, 1);
        final Matrix toLocal = new Matrix();
        toLocal.setRectToRect(bitmapRect, fBitmapRect, Matrix.ScaleToFit.FILL);
        final Matrix fromLocal = new Matrix();
        fromLocal.setRectToRect(fBitmapRect, bitmapRect, Matrix.ScaleToFit.FILL);

        // Each skew moves two corners from UtilsRect.rectToPoints outward by d = min(w, h) / 3
        // times per, where per = |p - 0.5| * 2 lies between 0 and 1. Example: a 1200x900 bitmap
        // with horizontal 0.75 gives per 0.5 and d = 150. A value of exactly 0.5 leaves the
        // identity matrix.
        final Matrix rotate = getRotationMatrix();

        Matrix onHorizontal = new Matrix();
        if (percentHorizontal > 0.5) {
            float per = (percentHorizontal - 0.5f) * 2;
            PointF[] src = UtilsRect.rectToPoints(bitmapRect);
            PointF[] dst = UtilsRect.rectToPoints(bitmapRect);

            float d = Math.min(bitmapRect.width(), bitmapRect.height()) / 3;
            d = d * per;

            dst[1].x = dst[1].x + d;
            dst[1].y = dst[1].y - d;

            dst[2].x = dst[2].x + d;
            dst[2].y = dst[2].y + d;

            onHorizontal = UtilsRect.getMatrixPolyToPoly(src, dst);
        } else if (percentHorizontal < 0.5) {
            float per = (0.5f - percentHorizontal) * 2;
            PointF[] src = UtilsRect.rectToPoints(bitmapRect);
            PointF[] dst = UtilsRect.rectToPoints(bitmapRect);

            float d = Math.min(bitmapRect.width(), bitmapRect.height()) / 3;
            d = d * per;

            dst[0].x = dst[0].x - d;
            dst[0].y = dst[0].y - d;

            dst[3].x = dst[3].x - d;
            dst[3].y = dst[3].y + d;

            onHorizontal = UtilsRect.getMatrixPolyToPoly(src, dst);
        }

        Matrix onVertical = new Matrix();
        // Same pattern as horizontal: above 0.5 it moves corners 0 and 1, below 0.5 it moves
        // corners 2 and 3.
        if (percentVertical > 0.5) {
            float per = (percentVertical - 0.5f) * 2;
            PointF[] src = UtilsRect.rectToPoints(bitmapRect);
            PointF[] dst = UtilsRect.rectToPoints(bitmapRect);

            float d = Math.min(bitmapRect.width(), bitmapRect.height()) / 3;
            d = d * per;

            dst[0].x = dst[0].x - d;
            dst[0].y = dst[0].y - d;
            dst[1].x = dst[1].x + d;
            dst[1].y = dst[1].y - d;

            onVertical = UtilsRect.getMatrixPolyToPoly(src, dst);
        } else if (percentVertical < 0.5) {
            float per = (0.5f - percentVertical) * 2;
            PointF[] src = UtilsRect.rectToPoints(bitmapRect);
            PointF[] dst = UtilsRect.rectToPoints(bitmapRect);

            float d = Math.min(bitmapRect.width(), bitmapRect.height()) / 3;
            d = d * per;

            dst[2].x = dst[2].x + d;
            dst[2].y = dst[2].y + d;
            dst[3].x = dst[3].x - d;
            dst[3].y = dst[3].y + d;


            onVertical = UtilsRect.getMatrixPolyToPoly(src, dst);
        }


        // Because of postConcat, points pass through the horizontal skew, then the vertical skew,
        // then the rotation and its cover scale.
        final Matrix matrix = new Matrix();
        matrix.postConcat(onHorizontal);
        matrix.postConcat(onVertical);

        matrix.postConcat(rotate);

        return matrix;
    }

    @NonNull
    private Matrix getRotationMatrix() {
        final RectF bitmapRect = imageView.getBitmapRect();

        final Matrix rotate = new Matrix();
        // Maps the 0 to 1 slider to -25 through +25 degrees about the centre; for example, 0.7
        // gives 10 degrees. The added scale keeps the rotated image covering the frame.
        float rotation = 50 * (percentRotate - 0.5f);
        rotate.postRotate(rotation, bitmapRect.centerX(), bitmapRect.centerY());
        float rotationScale = getScaleNeeded(rotation, bitmapRect);
        rotate.postScale(rotationScale, rotationScale, bitmapRect.centerX(), bitmapRect.centerY());
        return rotate;
    }

    private float getValue(Matrix matrix, int whichValue) {
        float[] mMatrixValues = new float[9];
        matrix.getValues(mMatrixValues);
        return mMatrixValues[whichValue];
    }


    private void initGridSwitcher(EditActivity activity) {
        // Inflates the toggle into the activity header. onCancel removes it again.
        LayoutInflater.from(getContext()).inflate(R.layout.view_edit_distortion_grid, activity.getHeaderLayout());
        gridView = (ImageView) activity.getHeaderLayout().findViewById(R.id.grid_switcher);
        gridView.setOnClickListener(this);
    }

    private float scaleDot(float x, float y, float scalef, RectF bitmapRect) {
        float scale;
        // The check is strict for x but inclusive for y. A corner exactly on the top edge gives a
        // ratio of 1, which cannot raise scalef.
        if (x < 0) {
            scale = ((bitmapRect.width() / 2) - x) / (bitmapRect.width() / 2);
            if (scale > scalef) scalef = scale;
        }
        if (y <= 0) {
            scale = ((bitmapRect.height() / 2) - y) / (bitmapRect.height() / 2);
            if (scale > scalef) scalef = scale;
        }
        return scalef;
    }

    private void switchGreed() {
        // Changes the grid count, redraws the image so the new grid appears, and updates the
        // toggle icon to match.
        greedDrawer.switchSectionsCount();
        imageView.invalidate();

        gridView.setImageResource(greedDrawer.getIconResId());
    }

    private void updateFilterValues() {
        // The preview matrix is rebuilt from scratch from all three stored values on each change.
        Matrix matrix = getResultMatrix();
        imageView.setImageMatrixSkew(matrix);
    }
}
