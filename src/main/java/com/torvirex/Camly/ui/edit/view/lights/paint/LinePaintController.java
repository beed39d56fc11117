/*
 * Edits a two-line gradient mask: a top and a bottom handle, stored in bitmap pixels, mark a band
 * that is drawn at the angle from getRotationTotalDegrees about the center point. The band is both
 * shown as an on-screen overlay and applied to bitmaps. Touch input goes from onScroll, which
 * picks the line nearest the gesture's start, to onPointMoved, which slides a handle across the
 * lines and resets the center to the midpoint. draw clears the overlay above and across the band,
 * strokes three guide lines and paints the handle drawables, while getMask and applayTo reuse
 * drawGradient in bitmap coordinates. init must run before any drawing because it loads the
 * drawables these paths use.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

import java.util.ArrayList;
import java.util.List;

public class LinePaintController extends BasePaintController {
    /**
     * Which line the current drag is bound to; none means no line has been picked yet in this
     * gesture.
     */
    private enum Type {
        center,
        top,
        bottom,
        none
    }

    private Type lineSelected = Type.none;
    private Drawable pointDrawable;
    private Drawable pointCenterDrawable;
    private Drawable gradientDrawable;
    private PointF pointTop = new PointF();
    private PointF pointBottom = new PointF();
    private float lineWidth;
    private float shadowWidth;
    /**
     * Larger display side in pixels once init runs, 1000 before that; used as the half-width of
     * the on-screen rects and lines so they reach past the view edges at any angle.
     */
    private int screenDimension = 1000;
    private boolean isInited = false;
    private int transparentWhiteColor = Color.parseColor("#80ffffff");


    /**
     * Builds a reduced-size mask for bitmapSrc: red above the band, faded through the gradient
     * band and cleared below the bottom line. Returns null if no size from one half down to one
     * twenty-ninth can be allocated.
     */
    public Bitmap getMask(Bitmap bitmapSrc) {

        Bitmap bitmapMask = null;

        boolean findMask = false;

        // shrink the mask until allocation succeeds
        for (int i = 2; i < 30; i++) {
            try {
                if (findMask && bitmapMask != null && !bitmapMask.isRecycled()) {
                    bitmapMask.recycle();
                }
                // Dividing by a growing i trades resolution for memory: a 4000x3000 source gives
                // 2000x1500 at i=2 and, if that throws, 1333x1000 at i=3.
                bitmapMask = Bitmap.createBitmap(bitmapSrc.getWidth() / i,
                        bitmapSrc.getHeight() / i,
                        Bitmap.Config.ARGB_8888);
            } catch (Throwable e) {
                e.printStackTrace();
                // Any Throwable, OutOfMemoryError included, moves on to the next smaller size.
                continue;
            }

            break;
        }

        if (bitmapMask != null) {

            Canvas canvas = new Canvas(bitmapMask);
            // Everything starts red; drawGradient never touches the area above the top line, so it
            // stays fully red.
            canvas.drawColor(Color.RED);
            // The handles are in source-bitmap pixels, so the canvas shrinks by the same factor as
            // the mask, for example 0.5 on both axes at i=2.
            canvas.scale(bitmapMask.getWidth() * 1F / bitmapSrc.getWidth(), bitmapMask.getHeight() * 1F / bitmapSrc.getHeight());

            // DST_IN leaves the red only as opaque as the gradient image inside the band, and
            // DST_OUT erases everything below the bottom line.
            drawGradient(bitmapSrc, canvas, PorterDuff.Mode.DST_IN, PorterDuff.Mode.DST_OUT);

        }

        return bitmapMask;
    }

    /**
     * Works on bitmap in place and returns that same object: its own pixels are faded through the
     * band and erased below it, then the view's bitmap is painted behind them. The result shows
     * bitmap above the band, a blend inside it and the view's bitmap below.
     */
    public Bitmap applayTo(Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);

        Bitmap bitmapOrigin = ((BitmapDrawable) getPaintView().getDrawable()).getBitmap();

        // The handles are in the view bitmap's pixels, so scale to the target as getMask does.
        canvas.save();
        // A 1000x750 view bitmap and a 4000x3000 target give a factor of 4 on both axes, so a
        // handle at y=250 maps to y=1000.
        canvas.scale(bitmap.getWidth() * 1F / bitmapOrigin.getWidth(), bitmap.getHeight() * 1F / bitmapOrigin.getHeight());
        drawGradient(bitmapOrigin, canvas, PorterDuff.Mode.DST_IN, PorterDuff.Mode.DST_OUT);
        // Restoring here keeps the rect-to-rect draw below in target pixels, so it is not scaled a
        // second time.
        canvas.restore();

        Rect rectSrc = new Rect(0, 0, bitmapOrigin.getWidth(), bitmapOrigin.getHeight());
        Rect rectDst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setStrokeWidth(0.f);
        paint.setStyle(Paint.Style.FILL);
        // DST_OVER paints the view's bitmap only where the target is now transparent or partly so,
        // filling the faded and erased areas.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        // rectSrc to rectDst stretches the view bitmap to the target's size.
        canvas.drawBitmap(bitmapOrigin, rectSrc, rectDst, paint);

        return bitmap;
    }

    @NonNull
    private void drawGradient(Bitmap bitmap, Canvas canvas, PorterDuff.Mode gradientMode, PorterDuff.Mode belowBottomMode) {
        //rotate local system
        canvas.save();
        List<PointF> points = new ArrayList<PointF>();
        points.add(pointTop);
        points.add(pointBottom);

        float degrees = (float)getRotationTotalDegrees();
        // The list holds pointTop and pointBottom themselves, so whatever rotatePointsToAngle does
        // to them with -degrees stays on the fields until the matching call with degrees before
        // restore.
        rotatePointsToAngle(points, -degrees);
        PointF pointCenterOnScreen = getCenterPoint();
        canvas.rotate(degrees, pointCenterOnScreen.x, pointCenterOnScreen.y);

        //just for processing coord system
        PointF pointTopOnScreen = pointTop;
        PointF pointBottomOnScreen = pointBottom;
        // min and max keep the band well-formed even when the top handle has been dragged below
        // the bottom one.
        float linetopY = Math.min(pointTopOnScreen.y, pointBottomOnScreen.y);
        float linbottomY = Math.max(pointTopOnScreen.y, pointBottomOnScreen.y);

        // Twice the larger bitmap side, for example 2400 for a 1200x800 bitmap, so the rects span
        // x from -2400 to 2400 and still cover the bitmap after rotation.
        int screenDimension = Math.max(bitmap.getWidth(), bitmap.getHeight())*2;

        Rect ovalRectInt = new Rect(-screenDimension, (int)linetopY, screenDimension, (int)linbottomY);
        // Only a BitmapDrawable exposes a paint here; any other drawable is drawn with its default
        // blending.
        if (gradientDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable)gradientDrawable).getPaint().setXfermode(new PorterDuffXfermode(gradientMode));
        }
        gradientDrawable.setBounds(ovalRectInt);
        gradientDrawable.draw(canvas);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setXfermode(new PorterDuffXfermode(belowBottomMode));
        paint.setStrokeWidth(0.f);
        paint.setStyle(Paint.Style.FILL);

        //clear below the bottom line
        RectF ovalRect = new RectF(-screenDimension, linbottomY - 2, screenDimension, screenDimension);
        // The rect starts two pixels above linbottomY so it overlaps the band, whose int bounds
        // truncate the float y values.
        canvas.drawRect(ovalRect, paint);

        rotatePointsToAngle(points, degrees);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight) {
        super.onSizeChanged(newWidth, newHeight);
        // Integer division puts both handles on the vertical midline at a quarter and three
        // quarters of the height, for example (540, 480) and (540, 1440) for 1080x1920.
        pointTop.set(newWidth/2, newHeight/4);
        pointBottom.set(newWidth/2, newHeight*3/4);
    }

    @Override
    public void init(Context context) {
        // Repeat calls return at once, so the drawables are loaded and the handles registered with
        // addPointForMove only once.
        if(isInited) {
            return;
        }
        isInited = true;
        super.init(context);
        pointDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_point);
        pointCenterDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_center_point);
        gradientDrawable = context.getResources().getDrawable(R.drawable.edit_light_gradient_mask_line);
        addPointForMove(pointTop);
        addPointForMove(pointBottom);
        Rect rect = Utils.getDisplaySize(context);
        screenDimension = Math.max(rect.width(), rect.height());

        // The shadow stroke is twice the line stroke, so the dark outline shows on both sides of
        // the light line.
        lineWidth = Utils.dpToPx(1.5f, context);
        shadowWidth = Utils.dpToPx(3f, context);
    }


    @Override
    public void draw(Canvas canvas, Bitmap bitmap, Matrix imageMatrix) {
        super.draw(canvas, bitmap, imageMatrix);
        drawInners(canvas, imageMatrix);
        drawOval(canvas, imageMatrix);
        drawPoints(canvas, imageMatrix);
    }

    /**
     * Sets the shared paint to CLEAR so drawLineGradient punches the overlay out above the top
     * line; drawOval later resets the xfermode on the same paint.
     */
    private void drawInners(Canvas canvas, Matrix imageMatrix) {

        getPaint().setColor(Color.RED);

        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        getPaint().setStrokeWidth(0.f);
        getPaint().setStyle(Paint.Style.FILL);

        //fill abstract mask to get mask for mask blur
        drawLineGradient(canvas, imageMatrix, getPaint());
    }

    /**
     * Screen-space version of drawGradient: positions go through convertBitmapPointToScreen with
     * imageMatrix, the area above the top line is drawn with the shared paint and the band erases
     * the overlay by the gradient image's alpha through DST_OUT.
     */
    private void drawLineGradient(Canvas canvas, Matrix imageMatrix, Paint paint) {
        //rotate local system
        canvas.save();
        List<PointF> points = new ArrayList<PointF>();
        points.add(pointTop);
        points.add(pointBottom);

        float degrees = (float)getRotationTotalDegrees();
        rotatePointsToAngle(points, -degrees);
        PointF pointCenterOnScreen = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        canvas.rotate(degrees, pointCenterOnScreen.x, pointCenterOnScreen.y);

        //just for processing coord system
        PointF pointTopOnScreen = convertBitmapPointToScreen(imageMatrix, pointTop);
        PointF pointBottomOnScreen = convertBitmapPointToScreen(imageMatrix, pointBottom);
        float linetopY = Math.min(pointTopOnScreen.y, pointBottomOnScreen.y);
        float linbottomY = Math.max(pointTopOnScreen.y, pointBottomOnScreen.y);

        // Spans from -screenDimension down to the top line, which covers everything above the band
        // on screen at any angle.
        RectF ovalRect = new RectF(-screenDimension, -screenDimension, screenDimension, linetopY);
        canvas.drawRect(ovalRect, getPaint());

        Rect ovalRectInt = new Rect(-screenDimension, (int)linetopY, screenDimension, (int)linbottomY);
        if (gradientDrawable instanceof BitmapDrawable) {
            ((BitmapDrawable)gradientDrawable).getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }
        gradientDrawable.setBounds(ovalRectInt);
        gradientDrawable.draw(canvas);



        canvas.drawRect(ovalRect, getPaint());

        rotatePointsToAngle(points, degrees);
        canvas.restore();
    }

    /**
     * Strokes three full-width lines in the rotated frame, through the top handle, the bottom
     * handle and the center point, using whatever stroke the caller set on paint.
     */
    private void drawLineAbstract(Canvas canvas, Matrix imageMatrix, Paint paint) {
        //rotate local system
        canvas.save();
        List<PointF> points = new ArrayList<PointF>();
        points.add(pointTop);
        points.add(pointBottom);
        float degrees = (float)getRotationTotalDegrees();
        rotatePointsToAngle(points, -degrees);
        PointF pointCenterOnScreen = convertBitmapPointToScreen(imageMatrix, getCenterPoint());
        canvas.rotate(degrees, pointCenterOnScreen.x, pointCenterOnScreen.y);

        //just for processing coord system
        PointF pointTopOnScreen = convertBitmapPointToScreen(imageMatrix, pointTop);
        PointF pointBottomOnScreen = convertBitmapPointToScreen(imageMatrix, pointBottom);
        float linetopY = Math.min(pointTopOnScreen.y, pointBottomOnScreen.y);
        float linbottomY = Math.max(pointTopOnScreen.y, pointBottomOnScreen.y);
        float linecenterY = Math.max(pointCenterOnScreen.y, pointCenterOnScreen.y);

        //fill abstract mask
        canvas.drawLine(-screenDimension, linetopY, screenDimension, linetopY, paint);
        canvas.drawLine(-screenDimension, linbottomY, screenDimension, linbottomY, paint);
        canvas.drawLine(-screenDimension, linecenterY, screenDimension, linecenterY, paint);

        rotatePointsToAngle(points, degrees);
        canvas.restore();
    }

    /**
     * Two passes over the same lines: a wide translucent black stroke first, then a narrow, mostly
     * opaque white stroke on top, so the guides show on both light and dark photos. The xfermode
     * must be set to null because drawInners left CLEAR on the shared paint.
     */
    private void drawOval(Canvas canvas, Matrix imageMatrix) {
        {
            int lineStrokeColor = 0x8e000000;
            getPaint().setColor(lineStrokeColor);
            getPaint().setXfermode(null);
            getPaint().setStrokeWidth(shadowWidth);
            getPaint().setStyle(Paint.Style.STROKE);
            drawLineAbstract(canvas, imageMatrix, getPaint());
        }
        {
            int lineColor = 0xccffffff;
            getPaint().setColor(lineColor);
            getPaint().setXfermode(null);
            getPaint().setStrokeWidth(lineWidth);
            getPaint().setStyle(Paint.Style.STROKE);
            drawLineAbstract(canvas, imageMatrix, getPaint());
        }
    }

    /**
     * The center handle has its own drawable and is drawn last, so it sits above the other handles
     * where they overlap.
     */
    private void drawPoints(Canvas canvas, Matrix matrix) {
        //get screen coord
        drawDrawableByPointAtBitmap(pointDrawable, pointTop, matrix, canvas);
        drawDrawableByPointAtBitmap(pointDrawable, pointBottom, matrix, canvas);
        drawDrawableByPointAtBitmap(pointCenterDrawable, getCenterPoint(), matrix, canvas);
    }

    @Override
    protected void onPointMoved(PointF point, PointF vectorShift) {
        super.onPointMoved(point, vectorShift);
        if (point == pointTop) {
            PointF resultPoint = new PointF(pointTop.x + vectorShift.x, pointTop.y + vectorShift.y);
            List<PointF> points = new ArrayList<PointF>();
            points.add(resultPoint);
            points.add(pointTop);
            float degrees = (float)getRotationTotalDegrees();
            rotatePointsToAngle(points, -degrees);

            float sy = resultPoint.y - pointTop.y;
            pointTop.set(pointTop.x, pointTop.y + sy);

            rotatePointsToAngle(points, degrees);

            getCenterPoint().set(pointTop.x + (pointBottom.x - pointTop.x)/2 , pointTop.y + (pointBottom.y - pointTop.y)/2);
            normalizeCenterPoint();
        }
        if (point == pointBottom) {
            PointF resultPoint = new PointF(pointBottom.x + vectorShift.x, pointBottom.y + vectorShift.y);
            List<PointF> points = new ArrayList<PointF>();
            points.add(resultPoint);
            points.add(pointBottom);
            float degrees = (float)getRotationTotalDegrees();
            rotatePointsToAngle(points, -degrees);

            float sy = resultPoint.y - pointBottom.y;
            pointBottom.set(pointBottom.x, pointBottom.y + sy);

            rotatePointsToAngle(points, degrees);
            getCenterPoint().set(pointTop.x + (pointBottom.x - pointTop.x)/2, pointTop.y + (pointBottom.y - pointTop.y)/2);
            normalizeCenterPoint();
        }
    }

    private void normalizeCenterPoint() {
        if (getCenterPoint().x < 0 && getCenterPoint().y >= 0 && getCenterPoint().y <= getHeight()) {
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A second finger drops any line selection, so a line drag does not mix with the base
        // controller's multi-touch handling.
        if(e2.getPointerCount() >= 2) {
            lineSelected = Type.none;
        }

        boolean result = super.onScroll(e1, e2, distanceX, distanceY);

        // When the base controller consumed the scroll, no line moves.
        if(result) {
            return true;
        }

        PointF pointE1 = new PointF(e1.getX(), e1.getY());
        PointF pointE2 = new PointF(e2.getX(), e2.getY());
        PointF vectorShift = new PointF(-distanceX, -distanceY);

        // The selection is judged at e1, where the gesture started, not at the finger's current
        // position.
        PointF pointE1Bitmap = convertScreenPointToBitmap(getImageMatrix(), pointE1);
        convertScreenPointToBitmap(getImageMatrix(), pointE2);
        PointF vectorShiftBitmap = convertScreenVectorToBitmap(getImageMatrix(), vectorShift);

        // The line is picked once per gesture and kept until onTouchEvent clears it on the next
        // down, up, cancel or outside event.
        if(lineSelected == Type.none) {
            List<PointF> points = new ArrayList<PointF>();
            points.add(pointE1Bitmap);
            points.add(pointTop);
            points.add(pointBottom);

            float degrees = (float)getRotationTotalDegrees();
            rotatePointsToAngle(points, -degrees);

            // Checks run top, bottom, center, so when several lines are within slop the later one
            // wins; a touch near both the center and a handle drags the center.
            if (Math.abs(pointE1Bitmap.y - pointTop.y) < getTouchSlopOnBitmap()) {
                lineSelected = Type.top;
            }
            if (Math.abs(pointE1Bitmap.y - pointBottom.y) < getTouchSlopOnBitmap()) {
                lineSelected = Type.bottom;
            }
            if (Math.abs(pointE1Bitmap.y - getCenterPoint().y) < getTouchSlopOnBitmap()) {
                lineSelected = Type.center;
            }

            rotatePointsToAngle(points, degrees);
        }

        boolean handled = true;
        if (lineSelected == Type.bottom) {
            onPointMoved(pointBottom, vectorShiftBitmap);
        }
        else if (lineSelected == Type.top) {
            onPointMoved(pointTop, vectorShiftBitmap);
        }
        else if (lineSelected == Type.center) {
            onPointMoved(getCenterPoint(), vectorShiftBitmap);
        }
        else {
            // Touches away from every line are reported as not handled.
            handled = false;
        }

        return handled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, PaintView paintView) {
        // Clearing on down as well as at the end means a new gesture never inherits the previous
        // drag's line.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            lineSelected = Type.none;
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
              || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            lineSelected = Type.none;
        }
        return super.onTouchEvent(event, paintView);
    }
}
