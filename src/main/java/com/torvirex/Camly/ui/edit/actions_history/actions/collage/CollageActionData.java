/*
 * Holds a collage layout and renders it into a new square bitmap. The layout is a background
 * colour, corner and padding factors, and a list of cells with image URIs and placement
 * rectangles. createCollage first saves the current image for undo and points each main cell at
 * that file. It then draws every cell clipped to its padded rectangle, loading non-main images
 * through Universal Image Loader and drawing rounded corners over each cell. removeFiles deletes
 * each cell's undo file.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.collage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.ui.edit.view.collage.ViewRect;
import com.torvirex.Camly.utils.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CollageActionData {

    private int bgColor;
    /**
     * Corner factor: the radius in pixels is corners * dim / 12, so 0 gives square corners.
     */
    private double corners = 0f;
    /**
     * Gap factor: the gap between cells is padding * dim * 30 / 450 pixels, e.g. padding 0.5 on a
     * 900 px collage gives 30 px.
     */
    private double padding = 0.5f;

    private List<CollageViewData> views = new ArrayList<>();

    /**
     * Transient, so it stays out of the serialized layout. Memory caching is off, and the drawing
     * loop recycles every loaded bitmap right after use.
     */
    private transient DisplayImageOptions options = new DisplayImageOptions.Builder()
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .extraForDownloader("initialLoadCollage")
            .build();

    /**
     * Side effects: the bitmap is saved to undo storage and main cells get a new URI before
     * anything is drawn. The input bitmap is drawn but never recycled. The result is a new dim x
     * dim ARGB_8888 bitmap.
     */
    public Bitmap createCollage(Bitmap bitmap, Context context) throws IOException {

        String mainUrl = setMainUri(bitmap, context);
        // An empty path from the save is treated as a full disk and aborts before any drawing.
        if (TextUtils.isEmpty(mainUrl)) {
            throw new IOException("No space left on device");
        }

        // The collage side equals the longer edge of the source, e.g. 1200x800 gives 1200.
        int dim = Math.max(bitmap.getWidth(), bitmap.getHeight());

        float pad = (float) (padding * dim * 30 / 450);
        float radius = (float) (corners * dim / 12);

        Bitmap newBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(newBmp);

        // Shrinks all drawing about the centre, leaving a pad/4 outer border. For example, dim 900
        // and pad 30 give a scale of 885/900.
        float scale = 1.0f * (dim - pad / 2) / dim;

        canvas.scale(scale, scale, 0.5f * dim, 0.5f * dim);

        Paint p = new Paint();
        p.setColor(bgColor);
        p.setAntiAlias(true);
        p.setDither(true);
        p.setFilterBitmap(true);

        // drawColor ignores the scale and fills the whole bitmap, including that outer border.
        canvas.drawColor(bgColor);

        for (CollageViewData view : views) {
            Bitmap bmp = bitmap;
            String uri = view.getUri();
            // Main cells reuse the in-memory source instead of reloading the file that was just
            // saved.
            if (!mainUrl.equalsIgnoreCase(uri)) {
                bmp = ImageLoader.getInstance().loadImageSync(uri, options);
            }
            if (bmp != null && !bmp.isRecycled()) {
                ViewRect viewRect = view.getViewRect();
                // Cell bounds are stored in 0..1 units of the side. Each edge is scaled by dim and
                // then moved in by pad/2, so adjacent cells end a full pad apart: 450-15 and
                // 450+15 for a 0.5 split at dim 900, pad 30.
                RectF drawRectView = new RectF(viewRect.getRect());
                drawRectView.left *= dim;
                drawRectView.bottom *= dim;
                drawRectView.top *= dim;
                drawRectView.right *= dim;

                drawRectView.left += pad / 2;
                drawRectView.top += pad / 2;
                drawRectView.bottom -= pad / 2;
                drawRectView.right -= pad / 2;

                // The placement is relative to the cell, scaled by the cell's width and height and
                // offset by the translate below. Parts falling outside the cell are cropped by the
                // clip.
                RectF drawRectBitmap = new RectF(view.getDrawRect01());
                drawRectBitmap.left *= drawRectView.width();
                drawRectBitmap.right *= drawRectView.width();
                drawRectBitmap.top *= drawRectView.height();
                drawRectBitmap.bottom *= drawRectView.height();

                Path clipPathCorner = new Path();
                // The inverse fill covers everything outside the rounded rectangle. Painting it in
                // the background colour inside the cell clip masks the image's corners.
                clipPathCorner.setFillType(Path.FillType.INVERSE_EVEN_ODD);

                RectF rectF = new RectF(drawRectView);
                clipPathCorner.addRoundRect(rectF, radius, radius, Path.Direction.CCW);

                canvas.save();
                canvas.clipRect(drawRectView);
                canvas.translate(drawRectView.left, drawRectView.top);
                canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), drawRectBitmap, p);
                // The offset is undone first because the corner path is built in canvas
                // coordinates, not cell coordinates.
                canvas.translate(-drawRectView.left, -drawRectView.top);
                canvas.drawPath(clipPathCorner, p);
                canvas.restore();

                // Only bitmaps loaded here are recycled, so the caller's bitmap stays usable.
                if (bmp != bitmap) {
                    bmp.recycle();
                }
            } else {
                // A missing image is only logged, and that cell stays background-coloured instead
                // of failing the collage.
                HandledException.logHandledThrow("Collage image not found url=" + uri, new FileNotFoundException("Collage image not found url=" + uri));
            }
        }
        return newBmp;
    }

    /**
     * Removes every cell's undo file, including the copy saved for main cells. A null list is
     * skipped.
     */
    public void removeFiles() {
        if (views != null) {
            for (CollageViewData view : views) {
                view.removeFiles();
            }
        }
    }

    /**
     * Writes the bitmap through Utils.saveBitmapForUndo and stores the returned path on every cell
     * whose ViewRect is main. An empty path is passed back for the caller to reject.
     */
    private String setMainUri(Bitmap bitmap, Context context) throws IOException {
        String out = Utils.saveBitmapForUndo(bitmap, context);
        for (CollageViewData view : views) {
            if (view.getViewRect().isMain()) {
                view.setUri(out);
            }
        }
        return out;
    }



    /* GETTER AND SETTERS */
    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }

    public double getCorners() {
        return corners;
    }

    public void setCorners(double corners) {
        this.corners = corners;
    }

    public double getPadding() {
        return padding;
    }

    public void setPadding(double padding) {
        this.padding = padding;
    }

    public List<CollageViewData> getViews() {
        return views;
    }

    public void setViews(List<CollageViewData> views) {
        this.views = views;
    }
}
