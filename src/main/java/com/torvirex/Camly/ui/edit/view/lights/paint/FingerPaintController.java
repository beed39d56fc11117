/*
 * Paints a soft-edged selection mask with the finger and uses it to choose where a GPU-rendered
 * image replaces the original. Touches are converted from screen to image coordinates and stamped
 * into a reduced-size ARGB mask as radial gradients. draw then cuts the mask out of the canvas,
 * can tint it, and outlines the brush circles. While a small brush is pressed, a 1.2x loupe above
 * the finger shows the area, filling the cut-out holes from a bitmap read back from the GL surface
 * on the GL thread and handed to the main thread. init must run before drawing, onSizeChanged
 * creates the mask, and on first use a timed help animation draws a demo stroke until the first
 * touch cancels it.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.content.Context;
import android.content.res.Configuration;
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
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.view.lights.BasePercentViewFragment;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public class FingerPaintController extends BasePaintController {
    /**
     * Magnification of the loupe; it also enlarges the brush radius that drawLoupeView uses to
     * size the loupe circle.
     */
    public static final float LOOP_SCALE = 1.2f;

    /**
     * Largest on-screen external brush radius, in pixels, at which the loupe appears. init
     * replaces the default with 0.35 cm converted through the display metrics, about 66 px at 480
     * dpi.
     */
    public double loopRadiusMax = 13;
    /**
     * Preferred loupe radius in screen pixels; init sets it to the larger of 1.5 × headerSize and
     * 1.5 × loopRadiusMax.
     */
    public double loupSize = 60;
    /**
     * Header height in pixels from R.dimen.headerHeight after init; drawLoupeView uses it to bound
     * the loupe radius near the top of the screen.
     */
    public float headerSize = 45;

    private BasePercentViewFragment basePercentViewFragment;
    private PaintViewController paintViewController;

    private float shadowWidth;
    private float lineWidth;
    private float loopStrokeWidth;
    private boolean maskMode;
    private boolean eraseMode;
    private Drawable pointDrawable;
    private PointF previousPoint;

    /**
     * CLEAR mode ignores the color and zeroes every pixel, leaving a fully transparent mask; a
     * missing or recycled mask is left alone.
     */
    public void clearMask() {
        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas canvas = new Canvas(bitmapMask);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // After 100 ms on the main thread, resets the recorded percent to -1, the no-capture
        // value, so updateGlCache cannot skip and captures the surface at its size at that moment.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                cacheGlPercent = -1;
                updateGlCache();
            }
        }, 100);

    }

    /**
     * Returns the controller's own mask bitmap, not a copy, so drawing into the result changes the
     * mask.
     */
    public Bitmap getMask(Bitmap bitmapSrc) {
       return bitmapMask;
    }


    /**
     * Null or recycled input is ignored. With a live mask the input is scaled into it at the
     * mask's resolution; otherwise a copy of the input becomes the mask.
     */
    public void setBitmapMask(Bitmap bitmap) {
        if(bitmap != null && !bitmap.isRecycled()) {
            if(bitmapMask != null && !bitmapMask.isRecycled()) {
                Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                Rect rectSrc = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect rectDst = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
                // Drawn with the default source-over mode on top of the current mask contents, so
                // existing painted areas stay.
                new Canvas(bitmapMask).drawBitmap(bitmap, rectSrc, rectDst, paint);
            }else{
                // The copy is mutable ARGB_8888, which later Canvas drawing into the mask
                // requires.
                bitmapMask = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
        }
    }

    /**
     * SRC_OUT keeps the opaque color only where the mask was transparent and clears where it was
     * opaque, so painted and unpainted areas swap; a partly painted pixel gets the complementary
     * alpha. Expects bitmapMask to exist.
     */
    public void invertMask(){
        Canvas canvas = new Canvas(bitmapMask);
        canvas.drawColor(0xFF0A40C8, PorterDuff.Mode.SRC_OUT);
    }

    public boolean getMaskMode() {
        return maskMode;
    }

    public boolean getEraseMode() {
        return eraseMode;
    }

    public boolean getAreaVisiblility() {
        return areaVisibility;
    }

    public void setBasePercentViewFragment(BasePercentViewFragment basePercentViewFragment) {
        this.basePercentViewFragment = basePercentViewFragment;
    }

    /**
     * Composites into the given bitmap in place and returns it, so that bitmap must be mutable.
     * DST_IN keeps its pixels in proportion to the mask alpha, with the mask scaled up to the
     * bitmap's size; DST_OVER then fills the rest from the paint view's bitmap underneath. The
     * result shows the passed image where the mask is painted and the view's image elsewhere.
     * Needs bitmapMask created and a BitmapDrawable in the paint view.
     */
    public Bitmap applayTo(@NonNull Bitmap bitmap){
        // paintMask is shared with drawVisiblePart, so shader, mode and alpha are reset before
        // use.
        paintMask.setDither(true);
        paintMask.setFilterBitmap(true);
        paintMask.setShader(null);
        paintMask.setXfermode(null);
        paintMask.setAlpha(255);

        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));


        Rect rectSrc = new Rect(0, 0, bitmapMask.getWidth(), bitmapMask.getHeight());
        Rect rectDst = new Rect(0, 0, bitmap.getWidth(),  bitmap.getHeight() );

        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmapMask, rectSrc, rectDst, paintMask);

        Bitmap bitmapOrigin = ((BitmapDrawable)getPaintView().getDrawable() ).getBitmap();
        Rect rectSrc1 = new Rect(0, 0, bitmapOrigin.getWidth(), bitmapOrigin.getHeight());
        Rect rectDst1 = new Rect(0, 0, bitmap.getWidth(),  bitmap.getHeight() );

        paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));

        canvas.drawBitmap(bitmapOrigin, rectSrc1, rectDst1, paintMask);

        return bitmap;
    }

    @Override
    public void draw(Canvas canvas, Bitmap bitmap, Matrix matrixBitmapVisible) {
        // After the base drawing, the loupe path draws the mask without the brush outline and then
        // the loupe with it; otherwise the mask and outline are drawn directly.
        super.draw(canvas, bitmap, matrixBitmapVisible);
        if (isLoopVisible()){
            drawLoupWithArea(canvas, bitmap, matrixBitmapVisible);
        }else {
            drawVisiblePart(canvas, matrixBitmapVisible, true);
        }
    }

    public boolean isLoopVisible(){
        boolean loopsVisible = false;
        if (getPaintView() != null && getPaintView().getImageMatrix() != null) {
            Matrix m = getPaintView().getImageMatrix();
            float mappedRadius = m.mapRadius(getRadiusExternal());
            // The external radius in image coordinates is mapped to screen pixels. Example: 40
            // image px shown at scale 1.5 becomes 60 px, under the 66 px limit at 480 dpi, so the
            // loupe opens while pressed, provided a live GL capture exists and the area overlay is
            // on.
            loopsVisible = isPressed && mappedRadius <= loopRadiusMax && cacheGl != null &&
                    !cacheGl.isRecycled() && areaVisibility;
        }
        return loopsVisible;
    }

    private void drawLoupWithArea(Canvas canvas, Bitmap bitmap, Matrix matrixBitmapVisible) {
        drawVisiblePart(canvas, matrixBitmapVisible, false);
        drawLoupeView(canvas, bitmap, matrixBitmapVisible);
    }

    // Draws a magnified circle above the touch point
    public void drawLoupeView(Canvas canvas, Bitmap bitmap, Matrix matrixBitmapScreen) {
        // The outline ring drawn at the end relies on the STROKE style that drawOval leaves on the
        // shared paint; drawOval always runs inside the drawVisiblePart call below, because the
        // loupe only shows when areaVisibility is true.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        PointF centerPointScreen = convertBitmapPointToScreen(matrixBitmapScreen, getCenterPoint());

        Matrix m = new Matrix();
        matrixBitmapScreen.invert(m);
        // Screen-space brush reach: a sixth of the shorter display side times the external
        // percent, times the magnification; a 1080 px wide display gives 180 × 0.5 × 1.2 = 108.
        float mapRadius = getRadiusMaxScreenSize() * radiusExternalPercent * LOOP_SCALE;

        float screenLoupRadius = (float) loupSize;
        // The preferred loupSize is cut down near the top edge, then raised to at least 1.2 ×
        // mapRadius and to headerSize − mapRadius. With headerSize 150, loupSize 225 and mapRadius
        // 108, a touch at y=800 gives 225; at y=50 the first step gives 92, which is raised to
        // 129.6.
        float loopRadiusScreen = Math.min(centerPointScreen.y + headerSize - mapRadius, screenLoupRadius );
        loopRadiusScreen = Math.max(loopRadiusScreen, LOOP_SCALE * mapRadius);
        loopRadiusScreen = Math.max(loopRadiusScreen, headerSize - mapRadius);

        Path path = new Path();
        // The circle's center sits one radius above the touch point, so its bottom edge rests on
        // the finger.
        path.addCircle(centerPointScreen.x, centerPointScreen.y - loopRadiusScreen, loopRadiusScreen,
                Path.Direction.CCW);
        // the restore below undoes the clip, scale and translate
        canvas.save();
        canvas.clipPath(path);

        // Together with the translate, a point p maps to (cx + 1.2(px − cx), cy − r + 1.2(py −
        // cy)), so the touch point lands at the loupe center, magnified 1.2 times around it.
        canvas.scale(LOOP_SCALE, LOOP_SCALE, centerPointScreen.x, centerPointScreen.y-loopRadiusScreen);
        canvas.translate(0, -1 * loopRadiusScreen);
        // The dark fill gives the clipped disk an opaque background where the image does not
        // reach.
        canvas.drawColor(Color.rgb(35, 35, 35));

        RectF dstRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        matrixBitmapScreen.mapRect(dstRect);
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(),  bitmap.getHeight() );
        // The image is drawn at its normal screen rectangle; the canvas transform does the
        // magnifying.
        canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
        drawVisiblePart(canvas, matrixBitmapScreen, true);
        if (cacheGl != null && !cacheGl.isRecycled()) {
            // DST_OVER draws the GL capture only beneath transparent pixels, so it shows through
            // the holes that drawVisiblePart cut where the mask is painted.
            paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_OVER));
            Rect srcRect1 = new Rect(0, 0, cacheGl.getWidth(),  cacheGl.getHeight() );
            canvas.drawBitmap(cacheGl, srcRect1, dstRect, paint);
        }

        canvas.restore();

        // The white ring is drawn after restore, so it is neither clipped nor scaled.
        getPaint().setXfermode(null);
        getPaint().setColor(Color.WHITE);
        getPaint().setStrokeWidth(loopStrokeWidth);
        canvas.drawPath(path, getPaint());
    }


    public void setPaintViewController(PaintViewController paintViewController) {
        this.paintViewController = paintViewController;
    }

    // written on the GL thread, read on the main thread
    private volatile Bitmap cacheGl;
    private volatile double cacheGlPercent = -1;

    /**
     * Maps the image rectangle (0,0)-(getWidth, getHeight) to the screen with getImageMatrix,
     * stretches the reduced mask over it and erases the canvas with DST_OUT in proportion to mask
     * alpha. In maskMode the mask is also drawn normally at 35% opacity (alpha 89) as a tint.
     * isAreaPainted false skips the brush outline.
     */
    private void drawVisiblePart(Canvas canvas, Matrix matrixBitmapVisible, boolean isAreaPainted) {
        if(bitmapMask != null && !bitmapMask.isRecycled()) {

            PointF pointSrc = new PointF(0, 0);
            PointF pointDist = new PointF(getWidth(), getHeight());

            PointF pointSrcScreen = convertBitmapPointToScreen(getImageMatrix(), pointSrc);
            PointF pointDistScreen = convertBitmapPointToScreen(getImageMatrix(), pointDist);

            paintMask.setDither(true);
            paintMask.setFilterBitmap(true);
            paintMask.setShader(null);
            paintMask.setAlpha(255);

            paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

            Rect rectSrc = new Rect(0, 0, bitmapMask.getWidth(),  bitmapMask.getHeight() );
            Rect rectDst = new Rect((int)pointSrcScreen.x, (int)pointSrcScreen.y, (int)pointDistScreen.x, (int)pointDistScreen.y  );
            canvas.drawBitmap(bitmapMask, rectSrc, rectDst, paintMask);

            if(maskMode) {
                paintMask.setXfermode(null);
                double alpha = 0.35;
                paintMask.setAlpha((int) (255 * alpha));
                canvas.drawBitmap(bitmapMask, rectSrc, rectDst, paintMask);
            }

            // Leaves paintMask at full alpha for its next user.
            paintMask.setAlpha(255);
        }

        if (areaVisibility && isAreaPainted) {
            drawOval(canvas, matrixBitmapVisible);
            drawPoints(canvas, matrixBitmapVisible);
        }
    }

    @Override
    public void init(Context context) {
        // The isInited guard turns repeat calls into no-ops, so sizes and the help animation are
        // set up only once.
        if(isInited){
            return;
        }
        isInited = true;
        super.init(context);
        lineWidth = Utils.dpToPx(1.5f, context);
        shadowWidth = Utils.dpToPx(3f, context);
        loopStrokeWidth = Utils.dpToPx(2, context);

        headerSize = context.getResources().getDimensionPixelOffset(R.dimen.headerHeight);

        // 0.35 / 2.54 converts 0.35 cm to inches for the inch-based unit.
        loopRadiusMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_IN, 0.35f / 2.54f, context.getResources().getDisplayMetrics());

        // Example: headerSize 150 and loopRadiusMax 66 give max(225, 99) = 225.
        loupSize = headerSize * 1.5;
        loupSize = Math.max(loupSize, loopRadiusMax * 1.5);

        pointDrawable = context.getResources().getDrawable(R.drawable.edit_lights_mask_fincer_center);

        // When the help was shown before, the flag is set so cancelHelpAnimation returns at once,
        // and touches neither rewrite the setting nor clear the mask.
        if (!new SettingsApp(context).isMaskFingerHelpShowed()) {
            startHelpAnimation();
        }else{
            isAnimationCanceled = true;
        }
    }

    @Override
    public boolean onScale(float scale) {
        super.onScale(scale);
        return true;
    }

    /**
     * When false, the brush outline is not drawn and the loupe stays hidden.
     */
    boolean areaVisibility = true;
    private int colorWhiteTransparent = Color.parseColor("#80ffffff");
    /**
     * Shared paint for compositing the mask; each user resets shader, transfer mode and alpha
     * before drawing.
     */
    private Paint paintMask = new Paint();

    @Override
    public boolean onTouchEvent(MotionEvent event, PaintView paintView) {
        if (!isAnimationCanceled){
            new SettingsApp(getContext()).setMaskFingerHelpShowed(true);
        }
        cancelHelpAnimation();
        super.onTouchEvent(event, paintView);
        if (event.getAction() == MotionEvent.ACTION_DOWN){
            // Cleared so the new stroke is not joined by interpolated stamps to the end of the
            // previous one.
            previousPoint = null;
            isPressed = true;
            updateGlCache();
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN ||
                event.getAction() == MotionEvent.ACTION_MOVE){
            drawPointOnMask(event);

            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE || event.getAction() == MotionEvent.ACTION_CANCEL ||
                event.getAction() == MotionEvent.ACTION_UP){
            isPressed = false;
        }

        return false;
    }

    /**
     * Reads the rendered GL surface back into cacheGl unless a capture for the current seek bar
     * percent already exists. The read is queued as a callback on the renderer, and requestRender
     * asks GPUImage for a new frame. Once the read is done, the main thread passes the previous
     * bitmap to Utils.resycle and redraws. Nothing is queued unless the fragment chain, GPUImage,
     * its renderer and the surface view are all present; a failure inside the callback is printed
     * and dropped.
     */
    private void updateGlCache() {
        if(isMaySkipImageUpdate()) {
            return;
        }
        Utils.resycle(cacheGl);
        if (paintViewController != null && paintViewController.getBasePercentViewFragment() != null && paintViewController.getBasePercentViewFragment().getGpuImage() != null &&
                paintViewController.getBasePercentViewFragment().getGpuImage().getRenderer() != null &&
                paintViewController.getBasePercentViewFragment().getGlSurfaceView() != null
                ) {


            final SurfaceView glSurfaceView = paintViewController.getBasePercentViewFragment().getGlSurfaceView();
            final GPUImage gpuImage = paintViewController.getBasePercentViewFragment().getGpuImage();

            GPUImageRenderer render = gpuImage.getRenderer();

            render.runOnDrawGl(new GPUImageRenderer.RunnableGl() {
                @Override
                public void run(GL10 gl) {
                    try {
                    // the main thread may be drawing the old frame: it is recycled there
                    final Bitmap oldCacheGl = cacheGl;
                    cacheGl = Utils.saveGlPixels(0, 0, glSurfaceView.getWidth(),
                            glSurfaceView.getHeight(), gl);
                        if (basePercentViewFragment !=null && basePercentViewFragment.getSeekBar()!=null){
                            // Recording the percent lets isMaySkipImageUpdate reuse this capture
                            // until the seek bar value changes.
                            cacheGlPercent = basePercentViewFragment.getSeekBar().getPercent();
                        }

                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Utils.resycle(oldCacheGl);
                                invalidate();
                            }
                        });
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            gpuImage.requestRender();
        }
    }

    /**
     * True only when a live capture exists and the seek bar percent equals the percent recorded
     * with it. With no fragment or seek bar the answer is false, so a capture is attempted.
     */
    private boolean isMaySkipImageUpdate(){
        boolean mayFilterCache = false;
        if (basePercentViewFragment !=null && basePercentViewFragment.getSeekBar()!=null) {
            if (cacheGl != null && !cacheGl.isRecycled()) {
                double percent = basePercentViewFragment.getSeekBar().getPercent();
                if (percent == cacheGlPercent) {
                    mayFilterCache = true;
                }
            }
        }
        return mayFilterCache;
    }

    @Override
    public void recycle() {
        super.recycle();
        if (bitmapMask != null){
            bitmapMask.recycle();
        }
        Utils.resycle(cacheGl);
        cancelHelpAnimation();
        basePercentViewFragment = null;
    }

    public void setAreaVisibility(boolean areaVisibility) {
        this.areaVisibility = areaVisibility;
    }

    public void setEraseMode(boolean flag) {
        this.eraseMode = flag;
    }

    public void setMaskMode(boolean flag) {
        this.maskMode = flag;
    }

    @Override
    protected void onPointMoved(PointF point, PointF shift) {
        super.onPointMoved(point, shift);
    }

    private Bitmap bitmapMask;

    public Bitmap getBitmapMask() {
        return bitmapMask;
    }

    // Return radius in screen format
    protected float getRadiusMaxScreenSize() {
        // A sixth of the shorter display side: 1080 × 1920 gives 180 px.
        Rect displaySize = Utils.getDisplaySize(getContext());
        int minDisplaySize = Math.min(displaySize.width(), displaySize.height());
        return minDisplaySize / (2f * 3f);
    }

    /**
     * Converts the screen maximum into image coordinates through the inverse image matrix; with
     * the image drawn at half size, 180 screen px becomes 360 image px. Returns 0 without a paint
     * view or matrix, which the radius getters turn into 1.
     */
    protected float getRadiusMax() {
          if (getPaintView() == null || getPaintView().getImageMatrix() == null) {
            return 0;
        }
        Matrix matrix = new Matrix(getPaintView().getImageMatrix());
        Matrix matrixInvert = new Matrix();
        matrix.invert(matrixInvert);
        float maxRadiusInDisplaySize = getRadiusMaxScreenSize();
        return matrixInvert.mapRadius(maxRadiusInDisplaySize);
    }

    @Override
    protected void onSizeChanged(int width, int height) {
        // Resets the brush so the solid inner radius is half the external one, then builds a fresh
        // empty mask.
        super.onSizeChanged(width, height);
        radiusPercent = 0.25f;
        radiusExternalPercent = 0.5f;

        // create bitmapMask for the new size; a live one of the old size is recycled first
        for (int i = 2; i < 30; i++) {
            try {
                if (bitmapMask != null && !bitmapMask.isRecycled()) {
                    bitmapMask.recycle();
                }
                // The mask is a fraction of the image size, first half (2000 × 1500 gives 1000 ×
                // 750). If creation throws, for example with OutOfMemoryError or a zero dimension,
                // the loop retries with the next divisor, up to 29.
                bitmapMask = Bitmap.createBitmap(width / i, height / i, Bitmap.Config.ARGB_8888);
                break;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        // Last resort, so that drawing code has a bitmap when every size failed and no mask
        // existed before.
        if (bitmapMask == null) {
            bitmapMask = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }


    }

    // Will cancel animation after user touch the mask controller
    private boolean isAnimationCanceled = false;
    /**
     * Idempotent through isAnimationCanceled: the first call stops the re-posting runnable, erases
     * the demo stroke from the mask and hides the help view; later calls return at once. Failures
     * are printed and swallowed.
     */
    public void cancelHelpAnimation() {
        try {
            if (isAnimationCanceled) {
                return;
            }

            isAnimationCanceled = true;
            animationHandler.removeCallbacks(animationRunnable);
            clearMaskBitmap();

            try {
                if (getPaintView() != null) {
                    View helpView = ((ViewGroup) getPaintView().getParent()).findViewById(R.id.help_view);
                    if (helpView != null) {
                        helpView.setVisibility(View.GONE);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * CLEAR ignores the color, so this empties the mask just as clearMask does.
     */
    private void clearMaskBitmap() {
        if(bitmapMask != null && !bitmapMask.isRecycled()) {
            Canvas canvas = new Canvas(bitmapMask);
            canvas.drawColor(0xFFFF0000, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Fractions of getRadiusMax for the outer radius, where the fade ends, and the inner solid
     * radius; onSizeChanged sets 0.5 and 0.25.
     */
    float radiusExternalPercent;
    float radiusPercent;

    /**
     * Radius in image coordinates, never below 1, so gradient and circle sizes stay positive.
     */
    private float getRadiusExternal() {
        float mapRadius = getRadiusMax() * radiusExternalPercent;
        if(mapRadius <= 0) {
            mapRadius = 1f;
        }
        return mapRadius;
    }

    private float getRadius() {
        float mapRadius = getRadiusMax() * radiusPercent;
        if(mapRadius <= 0) {
            mapRadius = 1f;
        }
        return mapRadius;
    }


    /**
     * Draws the outline twice, a 3 dp dark pass and then a 1.5 dp light pass on top; in each pass
     * the inner circle is more opaque than the outer. The STROKE style set here stays on the
     * shared paint.
     */
    private void drawOval(Canvas canvas, Matrix matrixBitmapVisible) {
        getPaint().setColor(Color.WHITE);
        getPaint().setXfermode(null);
        getPaint().setStrokeWidth(1);
        getPaint().setStyle(Paint.Style.STROKE);
        drawOvalAbstract(canvas, matrixBitmapVisible, getPaint(), shadowWidth,  0x8E000000   ,0x47000000);

        drawOvalAbstract(canvas, matrixBitmapVisible, getPaint(), lineWidth, 0xCCFFFFFF, 0x66FFFFFF);
    }

    private void drawOvalAbstract(Canvas canvas, Matrix matrixBitmapVisible, Paint paint, float lineWidth, int innerColor, int externColor) {
        canvas.save();

        PointF pointCenterOnScreen = convertBitmapPointToScreen(matrixBitmapVisible, getCenterPoint());

        // The center uses the passed matrix while both radii use getImageMatrix.
        float screenRadius = convertBitmapRadiusToScreen(getImageMatrix(), getRadius());
        float screenRadiusExternal = convertBitmapRadiusToScreen(getImageMatrix(), getRadiusExternal());

        paint.setStrokeWidth(lineWidth);
        paint.setColor(innerColor);

        // The crosshair, extending half the center drawable's intrinsic width to each side, is
        // drawn only when the loupe is hidden.
        if (!isLoopVisible()) {
            int size = pointDrawable.getIntrinsicWidth() / 2;
            canvas.drawLine(pointCenterOnScreen.x - size, pointCenterOnScreen.y, pointCenterOnScreen.x + size, pointCenterOnScreen.y , paint);
            canvas.drawLine(pointCenterOnScreen.x, pointCenterOnScreen.y - size, pointCenterOnScreen.x, pointCenterOnScreen.y + size, paint);
        }

        canvas.drawCircle(pointCenterOnScreen.x, pointCenterOnScreen.y, screenRadius, paint);

        paint.setColor(externColor);
        canvas.drawCircle(pointCenterOnScreen.x, pointCenterOnScreen.y, screenRadiusExternal, paint);
        canvas.restore();
    }


    /**
     * Opacity multiplier for each brush stamp; 1 gives alpha 255.
     */
    double flow = 1;
 //Will draw filter for mask

    private void drawOvalGradient(Canvas canvas, Paint paint) {
        // Stamps one soft dot into the mask canvas at the center point. k rescales image
        // coordinates to the reduced mask: image height 1500 and mask height 750 give k = 0.5, so
        // center (800, 600) with external radius 40 is drawn at (400, 300) with radius 20.
        canvas.save();
        float x = getCenterPoint().x;
        float y = getCenterPoint().y;
        float radius = getRadius();
        float radiusExternal = getRadiusExternal();

        float k = canvas.getHeight() * 1f / getHeight();
        // The gradient is solid out to radius/radiusExternal, 0.5 with the default percents, and
        // fades to transparent at the external radius.
        float[] stops = new float[]{radius/radiusExternal, 1};
        // Keeps the gradient radius at least one mask pixel, since RadialGradient rejects a radius
        // that is not positive.
        if (radiusExternal * k <= 0) {
            radiusExternal = 1f / k;
        }
        Shader gradient = new RadialGradient(x * k, y * k, radiusExternal * k,
                new int[]{0xFF0A40C8,  0x000A40C8}, stops,
                Shader.TileMode.MIRROR);
        paint.setShader(gradient);

        paint.setAlpha((int) (255 * flow));


        canvas.drawCircle(x * k, y * k, radiusExternal * k, paint);
        paint.setAlpha(255);
        canvas.restore();

        // The shader is removed because the same paint also draws the outline.
        paint.setShader(null);
    }

    private void drawPointOnMask(MotionEvent event) {
        PointF pointOnScreen = new PointF(event.getX(), event.getY());

        // Screen coordinates go through the inverse of the image matrix, so stamps land on the
        // image even when it is zoomed or panned.
        PointF pointOnBitmap = convertScreenPointToBitmap(getImageMatrix(), pointOnScreen);
        drawPointOnMask(pointOnBitmap);
    }


    /**
     * Moves the brush center to the point and, once it is more than half the external radius from
     * the last stamped point, stamps evenly spaced dots along the segment. Example: radius 40
     * gives a step of 20; a move of 65 gives floor(65/20) = 3 stamps at 21.7, 43.3 and 65. The
     * first point of a stroke has no previous point, so it gets one stamp on itself. Shorter moves
     * stamp nothing but still move the outline.
     */
    private void drawPointOnMask(PointF point) {
        getCenterPoint().set(point.x, point.y);

        // Will set percent where will be fill control points
        float repeatStep = 0.5f;
        // Get external radius in bitmap coordinates
        float radiusValue = getRadiusExternal();

        if (previousPoint == null || distance(point, previousPoint) > (radiusValue * repeatStep)) {
            if (previousPoint == null) {
                previousPoint = point;
            }

            double distance = distance(point, previousPoint);

            // compute count of points for intersection
            int count = (int) Math.floor(distance / (radiusValue * repeatStep));
            if (count <= 0) {
                count = 1;
            }
            for (int i = 1; i <= count; i++) {
                float x = previousPoint.x + (point.x - previousPoint.x) * (i * 1.0f / count);
                float y = previousPoint.y + (point.y - previousPoint.y) * (i * 1.0f / count);
                if(bitmapMask != null && !bitmapMask.isRecycled()) {
                    // setColor also resets the paint alpha to 255; the shader set in
                    // drawOvalGradient supplies the colors.
                    getPaint().setColor(0xffff0000);

                    // LIGHTEN raises mask alpha where stamps overlap instead of replacing it; in
                    // erase mode DST_OUT instead removes mask alpha in proportion to the dot's
                    // alpha.
                    getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
                    if(eraseMode) {
                        getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    }

                    getPaint().setStyle(Paint.Style.FILL);
                    getPaint().setStrokeWidth(0);

                    // The center moves to each interpolated point for drawOvalGradient and is put
                    // back on the touch point after the loop.
                    getCenterPoint().set(x, y);
                    drawOvalGradient(new Canvas(bitmapMask), getPaint());
                    getPaint().setXfermode(null);
                }
            }
            getCenterPoint().set(point.x, point.y);
            // Updated only after stamping, so short moves add up until together they exceed the
            // step.
            previousPoint = point;
        }
        invalidate();
    }

    private void drawPoints(Canvas canvas, Matrix matrixBitmapVisible) {
    }


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the controller,
     * which must have one.
     */
    private Handler animationHandler = new Handler();

    private Runnable animationRunnable = new Runnable() {
        // A 5000 ms loop: a 500 ms start wait with the mask cleared and the finger at the start,
        // 3000 ms drawing along the diagonal, a 500 ms hold at the end, then 1000 ms moving back
        // without drawing. Each run re-posts itself 1 ms later until canceled.
        private static final int TIME_DOWN_MOVE = 3000;
        private static final int TIME_UP_MOVE = 1000;
        private static final int TIME_END_WAIT = 500;
        private static final int TIME_START_WAIT = 500;

        private View helpView = null;

        // 0 means the first run has not happened yet.
        private long timeStart = 0;

        @Override
        public void run() {
            if (isAnimationCanceled){
                return;
            }
            // initial timeStart on the first iteration
            if (timeStart <= 0){
                timeStart = System.currentTimeMillis();
            }


            // Position of period of animation
            long timeDiff = (System.currentTimeMillis() - timeStart) % (TIME_DOWN_MOVE + TIME_UP_MOVE +
                    TIME_END_WAIT + TIME_START_WAIT);
            if (timeDiff >= 0 && timeDiff < TIME_START_WAIT){
                clearMaskBitmap();

                PointF pointOnBitmap = getPointByPecent(0);
                setViewPosition(pointOnBitmap, R.drawable.finger1);
                previousPoint = null;

            }else if (timeDiff >= TIME_START_WAIT &&
                    // draw filled
                   timeDiff < TIME_DOWN_MOVE + TIME_START_WAIT){
                // Example: timeDiff 2000 gives (2000 − 500)/3000 = 0.5, halfway along the stroke.
                double percent = 1.0 * (timeDiff - TIME_START_WAIT) / TIME_DOWN_MOVE;
                PointF pointOnBitmap = getPointByPecent(percent);
                drawPointOnMask(pointOnBitmap);
                setViewPosition(pointOnBitmap, R.drawable.finger2);

            }else if (timeDiff >= TIME_START_WAIT + TIME_DOWN_MOVE &&
                    timeDiff < TIME_START_WAIT + TIME_DOWN_MOVE +
                            TIME_END_WAIT){

                PointF pointOnBitmap = getPointByPecent(1);
                setViewPosition(pointOnBitmap, R.drawable.finger1);

                invalidate();

            }else if (timeDiff >= TIME_START_WAIT + TIME_DOWN_MOVE + TIME_END_WAIT &&
                    timeDiff < TIME_START_WAIT + TIME_DOWN_MOVE + TIME_END_WAIT + TIME_UP_MOVE){

                // Example: timeDiff 4250 gives 0.25, inverted to 0.75, so the finger travels from
                // the end back to the start.
                double percent = 1.0 * (timeDiff - TIME_DOWN_MOVE - TIME_START_WAIT - TIME_END_WAIT) / TIME_UP_MOVE;
                percent = 1 - percent;
                PointF pointOnBitmap = getPointByPecent(percent);
                setViewPosition(pointOnBitmap, R.drawable.finger1);
                // Reset so the next pass's first stamp is not joined to this position.
                previousPoint = null;
           }

            if (!isAnimationCanceled) {
                animationHandler.postDelayed(this, 1);
            }
        }

        // Maps 0..1 onto the image diagonal from 20% to 80% of width and height; 0.5 gives 0.5 ×
        // 0.6 + 0.2 = 0.5, the image center.
        @NonNull
        private PointF getPointByPecent(double percent) {
            double minCoef = 0.2;
            double maxCoef = 1 - minCoef;
            double pointWidth = percent * (maxCoef - minCoef) + minCoef;
            return new PointF((float) (getWidth() * pointWidth), (float) (getHeight() * pointWidth));
        }

        // Places the help image's top-left corner at the point's screen position, and sets the
        // bottom and right margins so the view keeps its measured size inside the parent. Expects
        // an ImageView inside a FrameLayout; any failure is printed and ignored. The view lookup
        // is kept after the first success.
        private void setViewPosition(PointF pointOnBitmap, int resId) {
            try {

                if (helpView == null) {
                    helpView = ((ViewGroup) getPaintView().getParent()).findViewById(R.id.help_view);
                }
                if (helpView != null) {
                    ((ImageView) helpView).setImageResource(resId);

                    FrameLayout frameLayout = (FrameLayout)helpView.getParent();

                    int parentHeight = frameLayout.getHeight();
                    int parentWidth = frameLayout.getWidth();

                    PointF pointOnScreen = convertBitmapPointToScreen(getImageMatrix(), pointOnBitmap);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) helpView.getLayoutParams();
                    params.leftMargin = (int) pointOnScreen.x;
                    params.topMargin = (int) pointOnScreen.y;

                    params.bottomMargin = parentHeight - params.topMargin - helpView.getHeight();
                    params.rightMargin = parentWidth - params.leftMargin - helpView.getWidth();

                    helpView.setLayoutParams(params);
                    helpView.requestLayout();

                    frameLayout.requestLayout();

                }

            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the help view, then runs the first animation step directly, and that step keeps
     * re-posting itself. When init calls this before a paint view exists, the exception from the
     * lookup is printed.
     */
    private void startHelpAnimation() {
        try {
            ((ViewGroup) getPaintView().getParent()).findViewById(R.id.help_view).setVisibility(View.VISIBLE);

        } catch (Throwable e) {
            e.printStackTrace();
        }
        animationRunnable.run();
    }

    /**
     * Stops init from running twice.
     */
    private boolean isInited = false;

    /**
     * True between DOWN and UP, CANCEL or OUTSIDE; the loupe only shows while it is set.
     */
    private boolean isPressed = false;
}
