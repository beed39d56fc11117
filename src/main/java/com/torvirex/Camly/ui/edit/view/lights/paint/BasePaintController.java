/*
 * A base paint controller that draws a bitmap through the paint view's image matrix and manages a
 * set of movable control points kept in bitmap coordinates. Call `init(context)` before any
 * touches: it creates the gesture controller, registers this class as its listener, and adds the
 * centre point to the movable list. `onTouchEvent` stores the view, resets the grabbed point, and
 * forwards events to the gesture controller, which calls back `onScroll`, `onScale` and
 * `onRotation`. These callbacks translate, scale or rotate the shared `PointF` objects about the
 * centre. When `draw` sees a new bitmap size, it recentres the centre point and clears the
 * rotation.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.MotionEvent;

import com.torvirex.camlypro.R;

import java.util.ArrayList;
import java.util.List;

public class BasePaintController implements PaintController, PaintGestureController.PaintGestureListener {

    private PaintGestureController touchController;
    private Paint paint;
    private PointF centerPoint;
    private double rotationTotalDegrees;
    /**
     * Grab radius in screen pixels, derived from 12dp in `init()`. It stays 0 until then.
     */
    private float touchSlop;
    private float TOUCH_SLOP_DP = 12;
    private int width;
    private int height;
    private Drawable centerPointDrawable;
    private PaintView paintView;
    /**
     * Holds the actual `PointF` objects that subclasses register, so every move, scale or rotate
     * changes them in place.
     */
    private List<PointF> pointMoveList;
    /**
     * The point grabbed by the current one-finger scroll, or null when no gesture holds a point.
     */
    private PointF pointMovedNow;

    public void invalidate(){
        if (paintView != null){
            paintView.invalidate();
        }
    }

    public int getWidth() {
        return width;
    }

    public PaintView getPaintView(){
        return paintView;
    }

    public int getHeight() {
        return height;
    }

    public void setPaintView(PaintView v){
        this.paintView = v;
    }

    /**
     * Converts the screen grab radius into bitmap units using the inverse image matrix. For
     * example, with a matrix scale of 2, a 36px slop becomes 18 bitmap pixels. Without a view or
     * matrix, the raw pixel value is returned.
     */
    protected double getTouchSlopOnBitmap(){
        double slopOnBitmap;
        if (paintView == null){
            slopOnBitmap = touchSlop;
        } else {
            if (paintView.getImageMatrix() == null){
                slopOnBitmap = touchSlop;
            } else {
                Matrix m = paintView.getImageMatrix();
                slopOnBitmap = convertScreenRadiusToBitmap(touchSlop, m);
            }
        }

        return slopOnBitmap;
    }

    public BasePaintController(){
        super();
        centerPoint = new PointF(0,0);
        touchSlop = 0;
        rotationTotalDegrees = 0;
        paint = new Paint();
        pointMoveList = new ArrayList<>();
        pointMovedNow = null;
    }
    @Override
    public void draw(Canvas canvas, Bitmap bitmap, Matrix m){
        // A size change resets the centre and rotation before drawing, so points computed for an
        // earlier bitmap size are recentred.
        if (bitmap.getWidth() != width || bitmap.getHeight() != height){
            onSizeChanged(bitmap.getWidth(), bitmap.getHeight());
        }
        drawBitmap(canvas, bitmap, m);
    }

    /**
     * Maps the bitmap's bounds through `m` and snaps them to whole pixels. Top and left round an
     * exact .5 up, while bottom and right round it down, so half-pixel edges shrink inward; for
     * example, left 10.5 becomes 11 and right 200.5 becomes 200. The shared paint is left set to
     * green 1px stroke.
     */
    public void drawBitmap(Canvas canvas, Bitmap bitmap, Matrix m){
        Rect src = new Rect(0, 0, bitmap.getWidth() , bitmap.getHeight());
        RectF dst = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(dst);
        getPaint().setColor(Color.GREEN);
        getPaint().setStrokeWidth(1);
        getPaint().setStyle(Paint.Style.STROKE);

        dst.top = roundGreat(dst.top);
        dst.bottom = roundDown(dst.bottom);

        dst.left = roundGreat(dst.left);
        dst.right = roundDown(dst.right);

        canvas.drawBitmap(bitmap, src, dst, paint);
    }

    // Rounds to nearest, but an exact .5 goes down
    private float roundDown(float f) {
        float rounded;
        int floor = (int) Math.floor(f);
        // Example: 2.5 gives 2, while 2.4 gives 2 and 2.6 gives 3 through `Math.round`.
        if (f-floor == 0.5f) {
            rounded = floor;
        }else{
            rounded = (float) Math.round(f);
        }
        return rounded;
    }

    // Rounds to nearest, but an exact .5 goes up
    private float roundGreat(float f) {
        float rounded;
        int floor = (int) Math.floor(f);
        // Example: 2.5 gives 3. Values not exactly on .5 fall back to `Math.round`.
        if (f-floor == 0.5f) {
            rounded = floor+1;
        }else{
            rounded = (float) Math.round(f);
        }
        return rounded;
    }

    public PointF getCenterPoint() {
        return centerPoint;
    }

    public double getRotationTotalDegrees() {
        return rotationTotalDegrees;
    }

    @Override
    public void init(Context context){
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        touchSlop = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCH_SLOP_DP, context.getResources().getDisplayMetrics());
        centerPointDrawable = context.getResources().getDrawable(R.drawable.edit_shop_stickers_start);
        touchController = new PaintGestureController(context);
        touchController.setListener(this);
        pointMoveList.add(centerPoint);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean onRotation(double degrees, Point p1, Point p2) {
        rotationTotalDegrees += degrees;

        rotatePointsToAngle(pointMoveList, (float) degrees);
        return true;
    }

    @Override
    public boolean onScale(float scale) {
        if (paintView == null || paintView.getImageMatrix() == null){
            return false;
        }
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scale,scale,centerPoint.x,centerPoint.y);
        for (PointF p: pointMoveList){
            float[] dst = new float[2];
            float[] src = new float[]{p.x, p.y};
            scaleMatrix.mapPoints(dst, src);
            p.set(dst[0],dst[1]);
        }
        return true;
    }

    /**
     * Falls back to an identity matrix, so callers always receive a usable matrix.
     */
    public Matrix getImageMatrix(){
        if (paintView == null){
            return new Matrix();
        }
        if (paintView.getImageMatrix() == null){
            return new Matrix();
        }
        return paintView.getImageMatrix();
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        PointF lastPointOnScreen = new PointF(e1.getX(), e1.getY());
        PointF currentPointOnScreen = new PointF(e2.getX(), e2.getY());
        PointF vectorOnScreen = new PointF( -distanceX, -distanceY);

        PointF lastPointOnBitmap = convertScreenPointToBitmap(paintView.getImageMatrix(), lastPointOnScreen);
        PointF currentPointOnBitmap = convertScreenPointToBitmap(paintView.getImageMatrix(), currentPointOnScreen);
        PointF vectorOnBitmap = convertScreenVectorToBitmap(paintView.getImageMatrix(), vectorOnScreen);



        // A two-finger drag releases any grabbed point and moves the centre, which translates
        // every point together.
        if (e2.getPointerCount() >=2){
            pointMovedNow = null;
            onPointMoved(centerPoint, vectorOnBitmap);
            return true;
        }

        // On the first scroll step, grabs the first point in list order that lies within the slop
        // of the gesture's start point. If none qualifies, it returns false and nothing moves.
        if (pointMovedNow == null){
            double slopOnBitmap = convertScreenRadiusToBitmap(touchSlop, paintView.getImageMatrix());
            for (PointF p: pointMoveList){
                double distance = distance(lastPointOnBitmap, p);
                if (distance < slopOnBitmap){
                    pointMovedNow = p;
                    onPointMoved(p, vectorOnBitmap);
                    return true;
                }
            }
            return false;
        }

        onPointMoved(pointMovedNow, vectorOnBitmap);
        return true;
    }

    /**
     * Registered points are carried along by centre drags, scaling and rotation, and they can be
     * grabbed by a scroll.
     */
    protected void addPointForMove(PointF p){
        pointMoveList.add(p);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, PaintView v) {
        paintView = v;
        if (event.getAction() == MotionEvent.ACTION_DOWN ){
            pointMovedNow = null;
        }
        if (event.getAction() == MotionEvent.ACTION_UP
            || event.getAction() == MotionEvent.ACTION_CANCEL
            || event.getAction() == MotionEvent.ACTION_OUTSIDE){
            pointMovedNow = null;
        }
        if (touchController != null){
            touchController.onTouchEvent(event);
        }

        v.invalidate();

        return true;
    }

    @Override
    public void recycle() {
    }

    /**
     * Points use the full matrix, while vectors use `mapVectors` and so ignore translation. A
     * radius uses `mapRadius`.
     */
    protected PointF convertBitmapPointToScreen(Matrix m, PointF bitmapPoint){
        float[] dst = new float[2];
        float[] src = new float[]{bitmapPoint.x, bitmapPoint.y};
        m.mapPoints(dst, src);
        return new PointF(dst[0], dst[1]);
    }

    protected PointF convertBitmapVectorToScreen(Matrix m, PointF vec){
        float[] dst = new float[2];
        float[] src = new float[]{vec.x, vec.y};
        m.mapVectors(dst, src);
        return new PointF(dst[0], dst[1]);
    }

    protected float convertBitmapRadiusToScreen(Matrix m, float radius){
        return m.mapRadius(radius);
    }

    public Context getContext(){
        if (paintView == null){
            return null;
        }
        return paintView.getContext();
    }

    /**
     * The point passed in is in screen coordinates. The matrix is copied before inverting, and if
     * it cannot be inverted, `invert` leaves `m_inv` as the identity.
     */
    protected PointF convertScreenPointToBitmap(Matrix m, PointF bitmapPoint){
        Matrix im = new Matrix(m);
        Matrix m_inv = new Matrix();
        im.invert(m_inv);
        float[] dst = new float[2];
        float[] src = new float[]{bitmapPoint.x, bitmapPoint.y};
        m_inv.mapPoints(dst, src);
        return new PointF(dst[0], dst[1]);
    }

    protected PointF convertScreenVectorToBitmap(Matrix m, PointF vec){
        Matrix im = new Matrix(m);
        Matrix m_inv = new Matrix();
        im.invert(m_inv);
        float[] dst = new float[2];
        float[] src = new float[]{vec.x, vec.y};
        m_inv.mapVectors(dst, src);
        return new PointF(dst[0], dst[1]);
    }

    /**
     * Converts a bitmap-space point to screen space, then draws the drawable there.
     */
    protected void drawDrawableByPointAtBitmap(Drawable drawable, PointF p, Matrix m, Canvas canvas){
        PointF pp = convertBitmapPointToScreen(m, p);
        drawDrawableByPointAtScreen(drawable, pp, canvas);
    }

    /**
     * Centres the drawable on p at its intrinsic size; for example, a 24x24 drawable at (100,50)
     * gets bounds 88,38 to 112,62. It rotates the canvas by the total rotation around p, and
     * save/restore keeps that rotation from affecting later drawing.
     */
    protected void drawDrawableByPointAtScreen(Drawable drawable, PointF p, Canvas canvas){
        int height = drawable.getIntrinsicHeight();
        int width = drawable.getIntrinsicWidth();
        int left =  (int) (p.x - width / 2);
        int right = left + width;
        int top = (int) (p.y - height / 2);
        int bottom = top + height;
        drawable.setBounds(left, top, right, bottom);

        canvas.save();
        canvas.rotate((float)getRotationTotalDegrees(), p.x, p.y);
        drawable.draw(canvas);
        canvas.restore();
    }

    protected Paint getPaint(){
        return paint;
    }

    /**
     * Only the centre is handled here. The vector is clamped in place so the centre stays within 0
     * and the view bitmap's width and height, then every point shifts by it. For example, centre x
     * 5 with v.x of -10 becomes -5, leaving the centre at x 0. The upper clamp needs a live
     * bitmap.
     */
    protected void onPointMoved(PointF p, PointF v){
        if (p == centerPoint){
            PointF newCenterPoint = new PointF(centerPoint.x + v.x, centerPoint.y + v.y);
            if (newCenterPoint.x < 0){
                v.set(-centerPoint.x, v.y);
            }
            if (newCenterPoint.y < 0){
                v.set(v.x, -centerPoint.y);
            }
            if (paintView != null && paintView.getDrawable()!=null){
                if (paintView.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable)paintView.getDrawable()).getBitmap() != null
                        && ! ((BitmapDrawable)paintView.getDrawable()).getBitmap().isRecycled()
                        ) {
                    Bitmap bitmap = ((BitmapDrawable) paintView.getDrawable()).getBitmap();

                    if (newCenterPoint.y > bitmap.getHeight()) {
                        v.set(v.x, bitmap.getHeight() - centerPoint.y);
                    }
                    if (newCenterPoint.x > bitmap.getWidth()) {
                        v.set(bitmap.getWidth() - centerPoint.x, v.y);
                    }
                }
            }

            for (PointF pp: pointMoveList){
                pp.set(pp.x + v.x, pp.y + v.y);
            }
        }
    }

    /**
     * Clears the rotation and puts the centre at the bitmap's middle. Other registered points keep
     * their old positions.
     */
    protected void onSizeChanged(int newWidth, int newHeight){
        width  = newWidth;
        height = newHeight;
        rotationTotalDegrees = 0;
        centerPoint.set(1f * width/2,1f*height/2);
    }

    /**
     * Rotates the points in place about the current centre.
     */
    protected void rotatePointsToAngle(List<PointF> points, float degrees){
        Matrix rotationMatrix = new Matrix();
        rotationMatrix.postRotate(degrees, centerPoint.x, centerPoint.y);
        for (PointF p: points){
            float[] dst = new float[2];
            float[] src = new float[]{p.x, p.y};
            rotationMatrix.mapPoints(dst, src);
            p.set(dst[0], dst[1]);
        }
    }

    /**
     * Passes the slop radius through the inverse matrix to express it in bitmap units.
     */
    private double convertScreenRadiusToBitmap(double radius, Matrix m){
        Matrix im = new Matrix(m);
        Matrix m_inv = new Matrix();
        im.invert(m_inv);
        return m_inv.mapRadius((float) radius);
    }

    /**
     * Returns the Euclidean distance, which is compared against the grab radius.
     */
    protected double distance(PointF p1, PointF p2){
        return Math.sqrt( (p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y) );
    }

}
