/*
 * An ImageView that does all of its own drawing and never calls super.onDraw. It fits the bitmap
 * into the view, inset by one eighth of the smaller side, with aspect ratio kept, and then applies
 * an extra matrix supplied through setImageMatrixSkew. On top it darkens everything outside the
 * fitted rectangle, lets the GreedDrawer draw within that rectangle, and outlines the rectangle.
 * The overlay uses the fit alone, not the extra matrix, so the frame and grid stay still while the
 * image moves beneath them. getBitmapRect falls back to a 1x1 rectangle when there is no usable
 * bitmap, so matrix setup always has a non-empty source.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageViewSkew extends ImageView {

    private Matrix matrix;

    private GreedDrawer greedDrawer;
    private Paint paint = new Paint();
    private SkewViewFragment skewViewFragment;

    public ImageViewSkew(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public ImageViewSkew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public ImageViewSkew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageViewSkew(Context context) {
        super(context);
        init();
    }

    /**
     * Returns null when there is no drawable, the drawable is not a BitmapDrawable, or its bitmap
     * is missing or recycled, so callers must handle null.
     */
    public Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (getDrawable() == null) {
            bitmap = null;
        } else if (!(getDrawable() instanceof BitmapDrawable)) {
            bitmap = null;
        } else {
            bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            if (bitmap == null) {
                bitmap = null;
            } else if (bitmap.isRecycled()) {
                bitmap = null;
            }
        }

        return bitmap;
    }

    /**
     * The rectangle sits at the origin in bitmap pixels. This is the coordinate space of every
     * matrix built in SkewViewFragment.
     */
    public RectF getBitmapRect() {
        RectF rectF = null;
        if (getDrawable() == null) {
            rectF = new RectF(0, 0, 1, 1);
        } else if (!(getDrawable() instanceof BitmapDrawable)) {
            rectF = new RectF(0, 0, 1, 1);
        } else {
            Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
            if (bitmap == null) {
                rectF = new RectF(0, 0, 1, 1);
            } else if (bitmap.isRecycled()) {
                rectF = new RectF(0, 0, 1, 1);
            } else {

                rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        }

        return rectF;
    }

    public void setGreedDrawer(GreedDrawer greedDrawer) {
        this.greedDrawer = greedDrawer;
    }

    /**
     * The reference is stored as given. drawBitmap applies it in bitmap pixel space on every
     * frame.
     */
    public void setImageMatrixSkew(Matrix matrix) {
        this.matrix = matrix;
    }

    public void setSkewViewFragment(SkewViewFragment skewViewFragment) {
        this.skewViewFragment = skewViewFragment;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawBitmap(canvas);
        drawGrid(canvas);
    }

    private void drawBitmap(Canvas canvas) {
        // nothing to draw while the bitmap is not loaded yet
        if (getDrawable() == null) return;

        // save and restore keep both concatenated matrices from reaching drawGrid.
        canvas.save();
        Matrix initMatrix = getInitMatrix();
        // Concatenating the fit first and the skew matrix second means points pass through the
        // skew matrix first and are then mapped into the view.
        canvas.concat(initMatrix);

        canvas.concat(matrix);
        // Bounds are set to the intrinsic size so the drawable paints one unit per bitmap pixel
        // and only the matrices decide placement.
        getDrawable().setBounds(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        getDrawable().draw(canvas);
        canvas.restore();
    }

    @NonNull
    private Matrix getInitMatrix() {
        RectF bitmapRect = getBitmapRect();

        // Example: an 800x1200 view gives border min(100, 150) = 100 and target 100,100 to
        // 700,1100. A 1000x500 bitmap then scales by 0.6 to 600x300 and is centred vertically at
        // top 450.
        int border = Math.min(getWidth() / 8, getHeight() / 8);
        RectF viewRect = new RectF(border, border, getWidth() - border, getHeight() - border);

        Matrix initMatrix = new Matrix();
        initMatrix.setRectToRect(bitmapRect, viewRect, Matrix.ScaleToFit.CENTER);
        return initMatrix;
    }


    private void drawGrid(Canvas canvas) {
        canvas.save();
        RectF bitmapRect = getBitmapRect();
        Matrix initMatrix = getInitMatrix();
        // mapRect rewrites bitmapRect in place into view coordinates.
        initMatrix.mapRect(bitmapRect);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.parseColor("#7f000000"));

        // Four rectangles cover the area outside the frame with no overlap: full-height strips to
        // the left and right, then top and bottom strips between them.
        canvas.drawRect(0, 0, (int) bitmapRect.left, canvas.getHeight(), paint);
        canvas.drawRect((int) bitmapRect.right, 0, canvas.getWidth(), canvas.getHeight(), paint);
        canvas.drawRect((int) bitmapRect.left, 0, (int) bitmapRect.right, (int) bitmapRect.top, paint);
        canvas.drawRect((int) bitmapRect.left, (int) bitmapRect.bottom, (int) bitmapRect.right, canvas.getHeight(), paint);

        if (greedDrawer != null) greedDrawer.drawGridWithShadow(canvas, bitmapRect);

        // The stroke width of 5 from init still applies, so the outline is 5 pixels wide.
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        canvas.drawRect(bitmapRect, paint);

        canvas.restore();
    }

    private void drawRect(Canvas canvas) {
        canvas.save();
        Matrix initMatrix = getInitMatrix();
        canvas.concat(initMatrix);
        RectF bitmapRect = getBitmapRect();
        canvas.drawRect(bitmapRect, paint);
        canvas.restore();

    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setStrokeWidth(5);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
    }
}
