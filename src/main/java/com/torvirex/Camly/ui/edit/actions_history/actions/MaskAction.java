/*
 * Cuts a crop out of a bitmap and lays a colored mask shape over it. The crop is stored as
 * fractions of the bitmap size; applyWithOOM turns them into pixels, paints the mask into an
 * output of crop size and then draws the bitmap under it. applyTransform moves corner points by
 * the same crop within a proportion rect. Context, type, color, alpha and padding are set before
 * applying.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.torvirex.Camly.ui.edit.view.mask.ImageViewMask;
import com.torvirex.Camly.ui.edit.view.mask.MaskDrawable;
import com.torvirex.Camly.ui.edit.view.mask.MaskDrawableImage;
import com.torvirex.Camly.ui.edit.view.mask.MaskFactory;
import com.torvirex.Camly.utils.UtilsRect;

public class MaskAction extends BaseAction {

    private RectF crop;
    /**
     * A unit rect by default, so applyTransform treats the crop as fractions of a unit square
     * unless another proportion is set.
     */
    private RectF bitmapProportion = new RectF(0, 0, 1, 1);

    private transient Context context;
    private int typeId;
    private int color;
    private float alpha;
    private float padding;

    @Override
    public  PointF[] applyTransform(PointF[] points){

        // Scales the fractional crop into proportion units. Example: proportion 0..2 wide and crop
        // left 0.25 give 0.5. The proportion corners are then fitted onto the points, and that
        // matrix moves the crop corners.
        RectF toCrop = new RectF(crop);

        toCrop.left *= bitmapProportion.width();
        toCrop.right *= bitmapProportion.width();
        toCrop.top *= bitmapProportion.height();
        toCrop.bottom *= bitmapProportion.height();

        PointF[] from = UtilsRect.rectToPoints(bitmapProportion);

        PointF[] to = UtilsRect.rectToPoints(toCrop);

        Matrix matrix = UtilsRect.getMatrixPolyToPoly(from, points);

        points = UtilsRect.applayMatrixToPoints(to, matrix);

        return UtilsRect.clonePoints(points);
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setBitmapProportion(RectF bitmapProportion) {
        this.bitmapProportion = bitmapProportion;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPadding(float padding) {
        this.padding = padding;
    }

    public void setToCrop(RectF toCrop) {
        this.crop = toCrop;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    @Override
    protected  Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {

        RectF newCropRect = new RectF();

        newCropRect.left = crop.left * bitmap.getWidth();
        newCropRect.top = crop.top * bitmap.getHeight();
        newCropRect.bottom = crop.bottom * bitmap.getHeight();
        newCropRect.right = crop.right * bitmap.getWidth();

        // The type id may give no mask; then only the bitmap is drawn, and DST_ATOP over an empty
        // canvas copies it as is.
        MaskDrawable maskDrawable = new MaskFactory().getMaskById(typeId, context);

        // Alpha 0.5 gives 127, and 127 shifted into the top byte is added to color. This gives the
        // intended alpha only when color's own alpha byte is zero.
        int colorAlpha = (int) (alpha * 255);
        int realColor = color + (colorAlpha << 24);

        if (maskDrawable != null) {
            maskDrawable.setColor(realColor);
        }

        Bitmap result = Bitmap.createBitmap((int) newCropRect.width(), (int) newCropRect.height(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        if (maskDrawable != null) {
            ImageViewMask.setMaskBounds(padding, result.getWidth(), result.getHeight(), maskDrawable);
            maskDrawable.draw(canvas);

            // Image masks are asked to recycle their drawable once it has been drawn into the
            // result.
            if (maskDrawable instanceof MaskDrawableImage) {
                ((MaskDrawableImage)maskDrawable).recycleDrawable();
            }

        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // With DST_ATOP the mask already on the canvas stays over the image, and the output alpha
        // follows the image's alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
        // The negative offset places the crop's top-left corner at the result's origin.
        canvas.drawBitmap(bitmap, -newCropRect.left, -newCropRect.top, paint);

        return result;

    }

    @Override
    public int getProgressWeight() {
        return 1;
    }

}
