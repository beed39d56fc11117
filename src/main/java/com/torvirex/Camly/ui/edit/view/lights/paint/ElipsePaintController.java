/*
 * Lets the user shape an elliptical light mask with four drag handles and applies it. The handles
 * sit on the ellipse's two axes in bitmap coordinates. drawOvalGradient turns them by minus the
 * total rotation, takes their screen bounding box and fills a radial gradient stretched onto that
 * box, either plain or inverted. The same routine cuts the preview inside draw, builds a reduced
 * alpha mask in getMask, and blends a processed bitmap with the view's image in applayTo.
 * onPointMoved keeps opposite handles symmetric, so the ellipse only grows or shrinks along each
 * axis.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

import java.util.ArrayList;
import java.util.List;

public class ElipsePaintController extends BasePaintController{
    private static final String TAG = "ElipsePaintController";

    private Drawable pointDrawable , pointCenterDrawable;

    /**
     * Handle positions are registered by reference in init and matched by identity in
     * onPointMoved, so they are changed only with set() and never reassigned.
     */
    private PointF pointLeft = new PointF();
    private PointF pointTop = new PointF();
    private PointF pointRight = new PointF();
    private PointF pointBottom = new PointF();
    private float lineWidth;
    private float shadowWidth;
    private boolean isInited = false;
    /**
     * When true, the ellipse interior stays clear and the darkening grows outward from the rim
     * instead.
     */
    private boolean gradientInverse = false;

    public ElipsePaintController() {

    }

    /**
     * Changes the given bitmap in place, so it must be mutable, and returns it. A copy of the
     * view's bitmap has the gradient cut from its alpha with DST_OUT. The input is then slid under
     * that hole with DST_OVER, and the result is drawn back over the input. Where the gradient is
     * opaque the input keeps its own pixels, and elsewhere it takes the view's image.
     */
    public Bitmap applayTo(Bitmap bitmap){
        Bitmap src = ((BitmapDrawable)getPaintView().getDrawable()).getBitmap();
        Bitmap bmp = null;
        // Tries full size first, then 1/2, 1/3 and so on down to 1/29, so a failed allocation only
        // lowers the working resolution.
        for(int i = 1; i < 30; i++) {
            try {
                bmp = Bitmap.createScaledBitmap(src, src.getWidth() / i, src.getHeight() / i, true);
            }catch(Throwable e){
                e.printStackTrace();
                continue;
            }
            break;
        }
        // An immutable source of the same size comes back as itself: the view's bitmap is never
        // drawn on or recycled, so a full-size copy stands in for it.
        if(bmp == null || bmp.isRecycled() || bmp == src)
            bmp = src.copy(Bitmap.Config.ARGB_8888, true);

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Canvas canvas = new Canvas(bmp);
        // The handles are in the view bitmap's pixels, so scale to a reduced copy as getMask does.
        canvas.save();
        canvas.scale((bmp.getWidth() * 1.0f) / src.getWidth(), (bmp.getHeight() * 1.0f) / src.getHeight());
        drawOvalGradient(canvas, new Matrix(), paint);
        canvas.restore();

        // DST_OVER paints the input only beneath what is left, so it shows exactly where the
        // previous step lowered the alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        Rect bmpRect = new Rect(0,0,bmp.getWidth(), bmp.getHeight());
        Rect bitmapRect = new Rect(0,0,bitmap.getWidth(), bitmap.getHeight());
        canvas.drawBitmap(bitmap, bitmapRect, bmpRect, paint);

        Paint paint1 = new Paint();
        paint1.setAntiAlias(true);
        paint1.setDither(true);
        paint1.setFilterBitmap(true);
        Canvas cnvBitmap = new Canvas(bitmap);
        // The blended copy is scaled back up to the input's size, so a reduced working copy lowers
        // resolution over the whole result.
        cnvBitmap.drawBitmap(bmp, bmpRect, bitmapRect, paint1);
        bmp.recycle();
        return bitmap;
    }

    /**
     * In plain mode this is where the solid core ends, as a fraction of the ellipse radius. In
     * inverse mode it sets how far past the rim the fade to black reaches.
     */
    private float gradientPower = 0.5f;

    public float getGradientPower() {
        return gradientPower;
    }

    /**
     * Builds the mask at half of src's size or smaller, drawing the gradient in the mask's own
     * scaled coordinates. It returns null when no size down to 1/29 can be allocated. For example,
     * a 1000×800 src gives a 500×400 mask drawn at scale 0.5.
     */
    public Bitmap getMask(Bitmap src){
        Bitmap bitmap = null;
        for(int i = 2; i < 30; i++) {
            try {
                if(bitmap != null && !bitmap.isRecycled()){
                    bitmap.recycle();
                }
                bitmap = Bitmap.createBitmap(src.getWidth() / i,  src.getHeight() / i, Bitmap.Config.ARGB_8888);
            }catch(Throwable e){
                e.printStackTrace();
                continue;
            }
            break;
        }
        if(bitmap == null)
            return null;

        Paint paint = new Paint();
        paint.setColor(Color.RED);
        paint.setStrokeWidth(0);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Canvas canvas = new Canvas(bitmap);

        canvas.scale((bitmap.getWidth() * 1.0f) / src.getWidth(), (bitmap.getHeight() * 1.0f) / src.getHeight());
        drawOvalGradient(canvas, new Matrix(), paint);

        return bitmap;
    }

    public boolean getGradientInverse() {
        return gradientInverse;
    }

    public void setGradientInverse(boolean gradientInverse) {
        this.gradientInverse = gradientInverse;
    }

    public void setGradientPower(float gradientPower) {
        this.gradientPower = gradientPower;
    }

    /**
     * Resets the handles to a circle centred in the w×h area, with radius a quarter of the smaller
     * side. For example, 1080×1920 gives size 270, left (270,960), right (810,960), top (540,690)
     * and bottom (540,1230). Any earlier shape is lost.
     */
    @Override
    protected void onSizeChanged(int w, int h) {
        super.onSizeChanged(w, h);
        int size = Math.min(w / 4, h / 4);
        pointLeft.set(w / 2 - size, h / 2);
        pointRight.set(w / 2 + size, h / 2);
        pointTop.set(w / 2, h / 2 - size);
        pointBottom.set(w / 2, h / 2 + size);
    }

    /**
     * Runs once per instance, so the handles are registered with the base class only once.
     */
    @Override
    public void init(Context c) {
        if(!isInited) {
            isInited = true;
            super.init(c);

            pointDrawable = c.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_point);
            pointCenterDrawable = c.getResources().getDrawable(R.drawable.edit_lights_mask_gradient_center_point);
            addPointForMove(pointLeft);
            addPointForMove(pointRight);
            addPointForMove(pointTop);
            addPointForMove(pointBottom);
            lineWidth = Utils.dpToPx(1.5f, c);
            shadowWidth = Utils.dpToPx(3.0f, c);
        }
    }

    /**
     * Order matters here. The gradient is cut from what the base class drew, and then the outline
     * and handles go on top. drawOval clears the shared paint's DST_OUT mode before it strokes.
     */
    @Override
    public void draw(final Canvas canvas, Bitmap bmpDraw, final Matrix matrix) {
        super.draw(canvas, bmpDraw, matrix);
        drawInners(canvas, matrix);
        drawOval(canvas, matrix);
        drawPoints(canvas, matrix);
    }

    private void drawInners(final Canvas canvas, final Matrix matrix){
        getPaint().setColor(Color.RED);
        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        getPaint().setStrokeWidth(0);
        getPaint().setStyle(Paint.Style.FILL);
        drawOvalGradient(canvas, matrix, getPaint());
    }

    /**
     * Works in a unit space where the box (-50,-50)-(50,50) is stretched onto the ellipse's
     * bounding box, so a circular gradient of radius 50 becomes elliptical. The handles are turned
     * by -rotation so the axes line up with x and y. The canvas is turned by +rotation about the
     * centre instead, and the closing +rotation call turns the handles back.
     */
    private void drawOvalGradient(Canvas canvas,final Matrix matrix, Paint paint){
        float radiusGradient = Math.max(getWidth(), getHeight()) / 2;
        canvas.save();
        List<PointF> points = new ArrayList<>();
        points.add(pointRight);
        points.add(pointLeft);
        points.add(pointTop);
        points.add(pointBottom);

        float rotation = (float)getRotationTotalDegrees();
        rotatePointsToAngle(points, -rotation);

        PointF pC = convertBitmapPointToScreen(matrix, getCenterPoint());
        canvas.rotate(rotation, pC.x, pC.y);

        PointF sp_right = convertBitmapPointToScreen(matrix, pointRight);
        PointF sp_left = convertBitmapPointToScreen(matrix, pointLeft);
        PointF sp_top = convertBitmapPointToScreen(matrix, pointTop);
        PointF sp_bottom = convertBitmapPointToScreen(matrix, pointBottom);

        // Taking min and max keeps the box valid even after a handle is dragged past its partner.
        float left = Math.min(sp_left.x, sp_right.x);
        float right = Math.max(sp_left.x, sp_right.x);
        float top = Math.min(sp_top.y, sp_bottom.y);
        float bottom = Math.max(sp_top.y, sp_bottom.y);

        RectF rf = new RectF(-50,-50,50,50);
        RectF rf_src = new RectF(left, top, right, bottom);

        // radius in the scaled gradient space, large enough to cover the whole view
        radiusGradient += Math.max(Math.abs(rf_src.centerX()), Math.abs(rf_src.centerY()));
        // For example, a 1000×800 area gives 500. A box spanning 200..600 × 100..300 has centre
        // (400,200), which raises it to 900. The scale factors are 4 and 2, so dividing by the
        // smaller gives 450 units.
        radiusGradient /= Math.min(rf_src.width() / rf.width(), rf_src.height() / rf.height());

        canvas.translate(rf_src.centerX(), rf_src.centerY());
        canvas.scale(rf_src.width() / rf.width(), rf_src.height() / rf.height());

        if(gradientInverse == false){
            int colors[] = new int[2];
            float positions[] = new float[2];
            colors[0] = Color.BLACK;
            colors[1] = Color.TRANSPARENT;
            // The fill is black up to 50 × gradientPower and fades to transparent at the rim. A
            // value of 0.5 gives a 25-unit core and a 25-unit fade.
            positions[0] = gradientPower;
            positions[1] = 1.0f;
            paint.setShader(new RadialGradient(0,0, 50, colors, positions, Shader.TileMode.MIRROR));
            canvas.drawArc(rf, 0, 360, false, paint);
        } else {
            // Radius 200 with the first stop at j = 0.25 stays transparent out to the rim at 50
            // units, then darkens until 200 × a. With gradientPower 0.5, a = 0.25 + 0.5 × 0.75 ×
            // 0.2929 ≈ 0.36, so full black comes at about 72 units. A value of 1 gives a = 0.25, a
            // hard edge at the rim, and 0 gives about 0.47, or 94 units.
            float scale = 4.0f;
            Bitmap bmp2 = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            float j = 1.0f / scale;
            int colors[] = new int[2];
            float positions[] = new float[2];
            colors[0] = Color.TRANSPARENT;
            colors[1] = Color.BLACK;
            float sqrt = 1.0f - (1.0f / (float)Math.sqrt(2));
            float a = j + (1.0f - gradientPower) * (1.0f - j) * sqrt;
            positions[0] = j;
            positions[1] = a;
            paint.setShader(new RadialGradient(0,0, 50 * scale, colors, positions, Shader.TileMode.REPEAT));
            // The fill is clipped to radius 200 × a because REPEAT would restart the gradient
            // beyond it.
            RectF rf1 = new RectF(-50 * scale * a, -50 * scale * a, 50 * scale * a, 50 * scale * a);
            canvas.drawArc(rf1, 0, 360, false, paint);
            paint.setShader(null);

            // The even-odd square-minus-circle fills everything past the fade in the paint's own
            // colour, since the shader was cleared. The circle is 0.5 smaller so that no gap opens
            // at the seam.
            Path path = new Path();
            path.setFillType(Path.FillType.EVEN_ODD);
            path.addRect(-radiusGradient * 2,-radiusGradient * 2,radiusGradient * 2, radiusGradient * 2, Path.Direction.CW);
            path.addCircle(0,0,50 * scale * a - 0.5f, Path.Direction.CCW);
            canvas.drawPath(path, paint);

            Log.e(TAG,"drawOvalGradient " + radiusGradient);
        }

        paint.setShader(null);

        rotatePointsToAngle(points, rotation);
        canvas.restore();
    }

    /**
     * Uses the same alignment as drawOvalGradient, but draws the box in screen units without the
     * unit-space scale, so a stroke keeps its set width instead of stretching with the ellipse.
     */
    private void drawOvalAbstract(final Canvas canvas, final Matrix matrix, Paint paint){
        canvas.save();
        List<PointF> points = new ArrayList<>();
        points.add(pointRight);
        points.add(pointLeft);
        points.add(pointTop);
        points.add(pointBottom);

        float rotation = (float)getRotationTotalDegrees();
        rotatePointsToAngle(points, -rotation);

        PointF pC = convertBitmapPointToScreen(matrix, getCenterPoint());
        canvas.rotate(rotation, pC.x, pC.y);

        PointF sp_right = convertBitmapPointToScreen(matrix, pointRight);
        PointF sp_left = convertBitmapPointToScreen(matrix, pointLeft);
        PointF sp_top = convertBitmapPointToScreen(matrix, pointTop);
        PointF sp_bottom = convertBitmapPointToScreen(matrix, pointBottom);

        float left = Math.min(sp_left.x, sp_right.x);
        float right = Math.max(sp_left.x, sp_right.x);
        float top = Math.min(sp_top.y, sp_bottom.y);
        float bottom = Math.max(sp_top.y, sp_bottom.y);

        RectF rf = new RectF(left, top, right, bottom);
        canvas.drawArc(rf, 0, 360, false, paint);
        rotatePointsToAngle(points, rotation);
        canvas.restore();
    }

    private void drawOval(final Canvas canvas, final Matrix matrix){
        // The 3dp translucent dark stroke goes first and the 1.5dp light line over it, so the line
        // is edged with shadow on both sides.
        final int shadowColor = 0x8E000000, lineColor = 0xCCFFFFFF;

        getPaint().setColor(shadowColor);
        getPaint().setXfermode(null);
        getPaint().setStrokeWidth(shadowWidth);
        getPaint().setStyle(Paint.Style.STROKE);
        drawOvalAbstract(canvas, matrix, getPaint());

        getPaint().setColor(lineColor);
        getPaint().setXfermode(null);
        getPaint().setStrokeWidth(lineWidth);
        getPaint().setStyle(Paint.Style.STROKE);
        drawOvalAbstract(canvas, matrix, getPaint());
    }

    private void drawPoints(final Canvas canvas, final Matrix matrix){
        drawDrawableByPointAtBitmap(pointDrawable, pointLeft, matrix, canvas);
        drawDrawableByPointAtBitmap(pointDrawable, pointRight, matrix, canvas);
        drawDrawableByPointAtBitmap(pointDrawable, pointTop, matrix, canvas);
        drawDrawableByPointAtBitmap(pointDrawable, pointBottom, matrix, canvas);
        drawDrawableByPointAtBitmap(pointCenterDrawable, getCenterPoint(), matrix, canvas);
    }

    /**
     * Only the part of a drag along the handle's own axis is used. The target point and the axis
     * pair are turned by -rotation, and the x or y difference moves the dragged handle. Its
     * opposite moves the same amount in reverse, and then all of them are turned back. At rotation
     * 0, dragging left by (-10, 5) moves left 10 outward and right 10 outward, and the y part is
     * dropped. The pair's midpoint stays fixed.
     */
    @Override
    protected void onPointMoved(PointF point, PointF shift) {
        super.onPointMoved(point, shift);
        if(point == pointLeft){
            PointF rotatedShift = new PointF(pointLeft.x + shift.x, pointLeft.y + shift.y);
            List<PointF> points = new ArrayList<>();
            points.add(rotatedShift);
            points.add(pointLeft);
            points.add(pointRight);
            float rotation = (float)getRotationTotalDegrees();
            rotatePointsToAngle(points, -rotation);

            float dx = rotatedShift.x - pointLeft.x;

            pointLeft.set(pointLeft.x + dx, pointLeft.y);
            pointRight.set(pointRight.x - dx, pointRight.y);

            rotatePointsToAngle(points, rotation);
        }
        if(point == pointRight){
            PointF rotatedShift = new PointF(pointRight.x + shift.x, pointRight.y + shift.y);
            List<PointF> points = new ArrayList<>();
            points.add(rotatedShift);
            points.add(pointLeft);
            points.add(pointRight);
            float rotation = (float)getRotationTotalDegrees();
            rotatePointsToAngle(points, -rotation);

            float dx = rotatedShift.x - pointRight.x;

            pointLeft.set(pointLeft.x - dx, pointLeft.y);
            pointRight.set(pointRight.x + dx, pointRight.y);

            rotatePointsToAngle(points, rotation);
        }
        if(point == pointTop){
            PointF rotatedShift = new PointF(pointTop.x + shift.x, pointTop.y + shift.y);
            List<PointF> points = new ArrayList<>();
            points.add(rotatedShift);
            points.add(pointTop);
            points.add(pointBottom);
            float rotation = (float)getRotationTotalDegrees();
            rotatePointsToAngle(points, -rotation);

            float dy = rotatedShift.y - pointTop.y;

            pointTop.set(pointTop.x, pointTop.y + dy);
            pointBottom.set(pointBottom.x, pointBottom.y - dy);

            rotatePointsToAngle(points, rotation);
        }
        if(point == pointBottom){
            PointF rotatedShift = new PointF(pointBottom.x + shift.x, pointBottom.y + shift.y);
            List<PointF> points = new ArrayList<>();
            points.add(rotatedShift);
            points.add(pointTop);
            points.add(pointBottom);
            float rotation = (float)getRotationTotalDegrees();
            rotatePointsToAngle(points, -rotation);

            float dy = rotatedShift.y - pointBottom.y;

            pointTop.set(pointTop.x, pointTop.y - dy);
            pointBottom.set(pointBottom.x, pointBottom.y + dy);

            rotatePointsToAngle(points, rotation);
        }
    }
}
