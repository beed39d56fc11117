/*
 * Shows an image with a blurred copy composited over it through a mask that a swappable presenter
 * draws (radial, linear or total). The plain bitmap comes from setImageBitmap and the blurred one
 * from setImageBlur. Until the two differ, the view treats the blur as not loaded and ignores
 * touches and type changes. Touch gestures pass through a RotateController to the presenter, which
 * moves or scales the mask. After release, the presenter's area outline fades out over 500 ms
 * while an empty animation keeps invalidating. getBitmapFormated bakes the masked blur into the
 * plain bitmap and leaves both fields pointing at it.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.torvirex.Camly.ui.edit.view.scale.RotateController;
import com.torvirex.Camly.utils.view.ImageViewSafeDraw;
import com.torvirex.camlypro.R;

public class ImageViewBlurRs extends ImageViewSafeDraw {
    /**
     * Length in milliseconds of the outline fade after a touch ends, also used as the duration of
     * the redraw animation.
     */
    private static final int ANIMATION_DURATION = 500;

    /**
     * Time of the last touch release or forced reset, used as the start of the fade in onDraw.
     */
    private long lastTouch;
    private Bitmap bitmap;
    private Bitmap bitmapBlur;

    public void hideWaiter() {
        if (getParent() != null && getParent() instanceof ViewGroup) {
            View waiter = ((ViewGroup)getParent()).findViewById(R.id.waiter);
            if (waiter != null) {
                waiter.setVisibility(GONE);
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Draws the presenter's mask onto the plain bitmap itself, then the blur over it with the
     * DST_ATOP paint at scale 2. The blur bitmap is then recycled and replaced by the plain one,
     * so afterwards isBlurLoaded() is false and a second call returns the bitmap from the first
     * check.
     */
    public Bitmap getBitmapFormated() {

        if (bitmapBlur == bitmap)
        {
            return bitmap;
        }
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        presenter.onDrawMask(canvas);
        canvas.restore();

        Matrix m = new Matrix();
        m.setScale(2,2);
        canvas.drawBitmap(bitmapBlur, m, paintBitmap);

        if (bitmapBlur != null && !bitmapBlur.isRecycled()) {
            if (bitmap != bitmapBlur)
                bitmapBlur.recycle();
            bitmapBlur = bitmap;
        }
        return bitmapBlur;
    }

    /**
     * Tries a mask at 1/2 of the source size, then 1/3, 1/4 and so on down to 1/29 while
     * allocation throws; for a 4000×3000 source the first try is 2000×1500 and the next 1333×1000.
     * Returns null if every size fails.
     */
    public Bitmap getMaskBitmap(Bitmap bitmapSrc) {
        Bitmap bitmapMask = null;
        // retry with a smaller mask while allocation fails
        for (int i = 2 ; i < 30; i++) {
            try {
                if (bitmapMask != null && !bitmapMask.isRecycled())
                    bitmapMask.recycle();
                bitmapMask = Bitmap.createBitmap(bitmapSrc.getWidth() / i, bitmapSrc.getHeight() / i, Bitmap.Config.ARGB_8888);
                break;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (bitmapMask == null) return null;
        Canvas canvasMask = new Canvas(bitmapMask);
        // The canvas is scaled by mask size over source size so the presenter can draw in
        // source-bitmap coordinates, after the background is filled red.
        canvasMask.scale(bitmapMask.getWidth() * 1.0f / bitmapSrc.getWidth(), bitmapMask.getHeight() * 1.0f / bitmapSrc.getHeight());
        canvasMask.drawColor(Color.RED);
        presenter.onDrawMask(canvasMask);
        return bitmapMask;
    }

    public void setTypeTotal() {
        if (isBlurLoaded()) {
            presenter = null;
            presenter = new GaussianBlurPresenterTotal();
            // Switching type restarts the fade so the new area outline shows briefly.
            updateLastTouchForce();
            invalidate();
        }
    }

    private Paint paintBitmap = new Paint();
    private Paint paintBase = new Paint();
    private GaussianBlurPresenter presenter = new GaussianBlurPresenter();

    public ImageViewBlurRs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewBlurRs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        paintBitmap = new Paint();
        paintBitmap.setAntiAlias(true);
        paintBitmap.setFilterBitmap(true);
        paintBitmap.setDither(true);
        // The blur is composited with PorterDuff DST_ATOP against what is already on the canvas,
        // including the mask the presenter draws just before it.
        paintBitmap.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));

        paintBase = new Paint();
        paintBase.setAntiAlias(true);
        paintBase.setFilterBitmap(true);
        paintBase.setDither(true);

        // The default radial presenter is initialised here; presenters set later by setTypeLinear
        // or setTypeRadial are initialised there.
        presenter.onInit(getContext());
    }

    /**
     * False while no separate blur is set, including when both fields are null or after
     * getBitmapFormated made them the same bitmap.
     */
    public boolean isBlurLoaded() {
        return bitmap != bitmapBlur;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Errors from the base draw are printed, and the overlay is still attempted.
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // In show-original mode only the base image is drawn.
        if (showOriginal) return;
        Matrix matrix = new Matrix(getImageMatrix());
        if (bitmap == null || bitmap.isRecycled()) return;
        // Clips to the bitmap's on-screen bounds mapped through the image matrix, then draws in
        // bitmap coordinates so the mask and blur line up with the displayed image.
        rectClip.set(0, 0, bitmap.getWidth() , bitmap.getHeight());
        matrix.mapRect(rectClip);
        canvas.clipRect(rectClip);
        canvas.save();
        canvas.concat(matrix);
        if (bitmapBlur == null || bitmapBlur.isRecycled() || bitmapBlur == bitmap) {
            return;
        }
        canvas.save();
        presenter.onDrawMask(canvas);
        canvas.restore();

        Matrix m = new Matrix();
        m.setScale(1,1);
        canvas.drawBitmap(bitmapBlur, m, paintBitmap);
        canvas.restore();
        // While a touch is in progress the presenter's area is drawn fully opaque. After release
        // its alpha falls linearly to 0: 250 ms after release it is 255 - 255*250/500 = 255 - 127
        // = 128, and from 500 ms on nothing is drawn.
        if (isTouchNow) {
            presenter.onDrawArea(canvas, matrix, 0xFF);
        } else {
            long timeDiff = System.currentTimeMillis() - lastTouch;
            if (timeDiff < ANIMATION_DURATION) {
                int alpha = (int)(0xFF - ((long)0xFF) * timeDiff / ANIMATION_DURATION);
                presenter.onDrawArea(canvas, matrix, alpha);
            }
        }
    }
    /**
     * Gestures reach the presenter only when both the bitmap and the presenter exist; scale and
     * scroll report the event as handled either way.
     */
    private RotateController rotateController = new RotateController(getContext()) {
        @Override
        public void onRotation(double angle, Point p1, Point p2) {
            if (bitmap == null || presenter == null) return;
            presenter.onRotation(angle, p1, p2, bitmap);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (bitmap == null || presenter == null) return true;
            presenter.onScale(detector, bitmap);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (bitmap == null || presenter == null) return true;
            presenter.onScroll(e1, e2, distanceX, distanceY, bitmap, ImageViewBlurRs.this.getImageMatrix());
            return true;
        }
    };
    private RectF rectClip = new RectF();

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            // Returns true for every event, even before the blur loads; exceptions from gesture
            // handling are printed and swallowed.
            if (!isBlurLoaded()) {
                return true; //  blur is not loaded
            }
            rotateController.onTouchEvent(event);
            // Touch state is updated after the gesture is handled; a release stamps lastTouch and
            // starts the fade.
            updateIsTouchNow(event);
            updateLastTouch(event);
            postInvalidate();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Recycles only the blur, and only when it is a separate bitmap, so the displayed image is
     * left untouched.
     */
    public void recycle() {
        if (bitmapBlur != null && !bitmapBlur.isRecycled()) {
            if (bitmapBlur != bitmap)
                bitmapBlur.recycle();
        }
    }

    private boolean isTouchNow = false;

    public void showOriginal(boolean show) {
        this.showOriginal = show;
        invalidate();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        this.bitmap = bm;

    }

    private boolean showOriginal = false;

    public void setImageBlur(Bitmap blur) {
        // The first blur to arrive resets the fade timer and hides the waiter; later calls only
        // swap the bitmap. Every call resizes the presenter's mask to the plain bitmap.
        if (bitmapBlur == null) {
            updateLastTouchForce();
            hideWaiter();
        }
        this.bitmapBlur = blur;
        presenter.onResetMaskSize(bitmap);
        invalidate();
    }

    /**
     * Changes the displayed drawable without updating the bitmap field that masks and gestures
     * use.
     */
    public void setImageBitmapSuper(Bitmap bm) {
        super.setImageBitmap(bm);
    }

    public void setTypeLinear() {
        if (isBlurLoaded()) {
            presenter = new GaussianBlurPresenterLine();
            presenter.onInit(getContext());
            presenter.onResetMaskSize(bitmap);
            updateLastTouchForce();
            invalidate();
        }
    }

    public void setTypeRadial() {
        if (isBlurLoaded()) {
            presenter = new GaussianBlurPresenter();
            presenter.onInit(getContext());
            presenter.onResetMaskSize(bitmap);
            updateLastTouchForce();
            invalidate();
        }
    }

    /**
     * The animation changes nothing itself; each frame posts an invalidate so onDraw can recompute
     * the fading alpha for 500 ms.
     */
    private void startUpdateAnimation() {
        clearAnimation();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                postInvalidate();
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        startAnimation(animation);
    }

    private void updateIsTouchNow(MotionEvent event) {
        // DOWN and MOVE mark a touch in progress; UP, CANCEL and OUTSIDE end it.
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE )  {
            isTouchNow = true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP   || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            isTouchNow = false;
        }
    }

    private void updateLastTouch(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP   || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
           updateLastTouchForce();
        }
    }

    public void updateLastTouchForce() {
        lastTouch = System.currentTimeMillis();
        startUpdateAnimation();
    }
}
