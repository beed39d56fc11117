/*
 * Replays a square-fit layout chosen on screen onto a full-size bitmap, with a background fill and
 * an optional frame overlay on top. The setters record the view's image matrix, its current and
 * initial rects, the background source, the frame and a context, and all of them must be set
 * before either apply method runs. applyTransform moves corner points through the same crop.
 * applyWithOOM shrinks the bitmap when needed, sizes the output from the view rect, paints the
 * background, draws the image through the view matrix and then draws the frame. The matrix is kept
 * both as a transient object and as nine plain values, so getMatrix can rebuild it after
 * serialization.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import com.torvirex.Camly.ui.edit.actions_history.actions.instaSize.BackgroundDrawableData;
import com.torvirex.Camly.ui.edit.view.size.ImageViewTouchScaledSquare;
import com.torvirex.Camly.ui.edit.view.size.SvgDrawable;
import com.torvirex.Camly.ui.edit.view.size.model.FrameItem;
import com.torvirex.Camly.utils.UtilsRect;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public class InstaSizeAction extends BaseAction{

    /**
     * Transient, so it is lost on serialization; matrixValues holds the same nine values and
     * getMatrix rebuilds the matrix from them.
     */
    private transient Matrix viewImageMatrix;
    /**
     * Identity by default, so getMatrix yields an identity matrix if setViewImageMatrix was never
     * called.
     */
    private float[] matrixValues = new float[]{
            1f, 0f, 0f,
            0f, 1f, 0f,
            0f, 0f, 1f};
    private RectF viewRect;
    private RectF viewInitialRect;
    private BackgroundDrawableData backgroundDrawableData;
    private transient Context context;
    private FrameItem frameItem;

    @Override
    public PointF[] applyTransform(PointF[] points){

        // Builds the crop from the initial rect, the current rect and the view matrix, then fits a
        // poly-to-poly matrix from the mapped crop source onto the incoming corner points. That
        // matrix is applied to the crop target corners, and copies are returned.
        ImageViewTouchScaledSquare.CropData cropData = ImageViewTouchScaledSquare.createCropData(viewInitialRect, viewRect, getMatrix());

        PointF[] from = UtilsRect.rectToPoints(cropData.from);
        PointF[] to = UtilsRect.rectToPoints(cropData.to);

        Matrix matrix = UtilsRect.getMatrixPolyToPoly(UtilsRect.applayMatrixToPoints(from, cropData.matrix), points);

        points = UtilsRect.applayMatrixToPoints(to, matrix);

        return UtilsRect.clonePoints(points);
    }

    public FrameItem getFrameItem() {
        return frameItem;
    }

    public void setBackgroundDrawableData(BackgroundDrawableData backgroundDrawableData) {
        this.backgroundDrawableData = backgroundDrawableData;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setFrameItem(FrameItem frameItem) {
        this.frameItem = frameItem;
    }

    public void setViewImageMatrix(Matrix viewImageMatrix) {
        // The copy keeps later changes to the view's matrix out of this action; the values are
        // also saved for rebuilding after serialization.
        this.viewImageMatrix = new Matrix(viewImageMatrix);
        viewImageMatrix.getValues(matrixValues);
    }

    public void setViewInitialRect(RectF viewInitialRect) {
        this.viewInitialRect = viewInitialRect;
    }

    public void setViewRect(RectF viewRect) {
        this.viewRect = new RectF(viewRect);
    }

    @Override
    protected Bitmap applyWithOOM(Bitmap bitmapIn) throws OutOfMemoryError {

        Bitmap bitmap = bitmapIn;

        //////////////////////////// Scaling

        RectF to = new RectF(viewRect);

        // This is the view matrix itself. Its inverse brings the view rect into
        // bitmap pixels.
        Matrix viewMatrix = getMatrix();
        Matrix inverseViewMatrix = new Matrix();
        viewMatrix.invert(inverseViewMatrix);
        inverseViewMatrix.mapRect(to);

        // Compares the view rect, mapped into bitmap pixels, with the bitmap. Example: bitmap
        // 1000x800 and mapped rect 2000x2000 give scales 2 and 2.5, so resultScale is 2 and the
        // bitmap is shrunk to 500x400; the bitmap is not shrunk when either scale is 1 or less.
        float scaleX = 1f * to.width() / bitmap.getWidth();
        float scaleY = 1f * to.height() / bitmap.getHeight();

        float resultScale = Math.min(scaleX, scaleY);

        if(resultScale > 1){

            int newHeight = Math.round((float)bitmap.getHeight() / resultScale);
            int newWidth = Math.round((float)bitmap.getWidth() / resultScale);

            bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
        }

        //////////////////////////// Scaling END

        RectF newViewRect = new RectF(viewRect);

        Matrix matrix = getMatrix();
        RectF fromRect = new RectF(viewInitialRect);

        RectF toRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Fits the initial view rect into the bitmap. Example: a 500x500 initial rect and a
        // 1000x800 bitmap give min(2, 1.6) = 1.6. The pre-scale by 1/1.6 lets the matrix take
        // bitmap pixels instead of view units, and its inverse maps the view rect to the output
        // size.
        float scale = Math.min(toRect.width() / fromRect.width(), toRect.height() / fromRect.height());

        matrix.preScale(1 / scale, 1 / scale);

        Matrix matrixInverted = new Matrix();
        matrix.invert(matrixInverted);

        matrixInverted.mapRect(newViewRect);

        toRect.top -= newViewRect.top;
        toRect.bottom -= newViewRect.top;
        toRect.left -= newViewRect.left;
        toRect.right -= newViewRect.left;

        Bitmap result;

        // The width and height are truncated here, while the background bounds below round up, so
        // the background fully covers the bitmap.
        result = Bitmap.createBitmap((int) newViewRect.width(), (int) newViewRect.height(), Bitmap.Config.ARGB_8888);

        ///////////////////////draw bitmap

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        Canvas canvas = new Canvas(result);

        // The background is built from the original, unscaled input; this needs
        // backgroundDrawableData and context to be set.
        Drawable background = getBackground(context, bitmapIn);
        background.setBounds(0, 0, (int) Math.ceil(newViewRect.width()), (int) Math.ceil(newViewRect.height()));
        background.draw(canvas);

        RectF bRect = new RectF(viewRect);
        RectF resultRect = new RectF(newViewRect);

        // Ratio of output size to on-screen size. Example: a 500-wide view rect and an 800-wide
        // output give 1.6, which post-scales the view-space matrix into output pixels.
        float scaleXX = resultRect.width() / bRect.width();
        float scaleYY = resultRect.height() / bRect.height();

        float scaleBoth = Math.max(scaleXX, scaleYY);

        Matrix transformMatrix = new Matrix(matrix);

        transformMatrix.postScale(scaleBoth, scaleBoth);

        canvas.drawBitmap(bitmap, transformMatrix, paint);

        //////////////////////////////////////// frame draw
        if(frameItem != null){
            String uri = frameItem.getUriLarge();
            Drawable drawable = null;

            // Frames are picked by URI suffix; SVGs load from assets once the scheme prefix is
            // stripped. A parse or IO failure leaves drawable null, so no frame is drawn.
            if(uri.endsWith("svg")) {
                try {
                    SVG svg = SVG.getFromAsset(context.getAssets(), uri.replace("assets://", ""));

                    Picture picture = svg.renderToPicture();
                    drawable = new SvgDrawable(picture, svg.getDocumentWidth(), svg.getDocumentHeight());

                } catch (SVGParseException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Loads synchronously and blocks this thread until the image is decoded or the
                // load fails.
                Bitmap bitmapFrame = ImageLoader.getInstance().loadImageSync(uri);

                if (bitmapFrame != null && !bitmap.isRecycled()) {
                    drawable = new BitmapDrawable(context.getResources(), bitmapFrame);
                }
            }

            if(drawable != null){

                // Errors while drawing the frame are only logged, so the result is still returned
                // without the frame.
                try {
                    drawable.setBounds(0, 0, result.getWidth(), result.getHeight());
                    drawable.draw(canvas);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    @Override
    public int getProgressWeight() {
        return 2;
    }

    @Override
    public void removeFiles() {
        super.removeFiles();

        // The background data may hold its own files, so they are removed along with the base
        // action's.
        if(backgroundDrawableData != null){
            backgroundDrawableData.removeFiles();
        }
    }

    private Drawable getBackground(Context context, Bitmap bitmap) {

        return backgroundDrawableData.getDrawable(context, bitmap);
    }

    @NonNull
    private Matrix getMatrix() {

        // Lazily rebuilds from the saved values and returns a copy, so callers such as the
        // pre-scale above can change it freely.
        if(viewImageMatrix == null) {
            viewImageMatrix = new Matrix();
            viewImageMatrix.setValues(matrixValues);
        }

        return new Matrix(viewImageMatrix);
    }

}
