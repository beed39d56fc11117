/*
 * Builds a bitmap of a requested size from a large image by decoding it tile by tile through a
 * BitmapRegionDecoder and drawing each scaled tile onto one output canvas, so the whole image is
 * not decoded in one go. decode allocates the output and one reusable tile bitmap, then walks a
 * grid of overlapping tiles and passes each one to drawPart. On OutOfMemoryError both bitmaps are
 * freed before the error is rethrown. The class can also read image bounds without decoding
 * pixels, or try a plain full decode.
 */
package com.torvirex.Camly.utils.bitmap;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;

    private Context context;

    public BitmapDecoder(Context context) {
        this.context = context;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    public Bitmap decode(BitmapRegionDecoder decoder, int width, int height, float particePercentSize) throws IOException, OutOfMemoryError {
        Bitmap croppedBitmap = null;
        Bitmap bitmap = null;
        try {
            croppedBitmap = Bitmap.createBitmap(width, height, BITMAP_CONFIG);

            int partWidth = Math.round(width * particePercentSize);
            int partHeight = Math.round(height * particePercentSize);

            bitmap = Bitmap.createBitmap(partWidth, partHeight, BITMAP_CONFIG);

            // overlap between neighbouring parts, limited to a quarter of the part size
            int offset = Math.max(decoder.getWidth() / croppedBitmap.getWidth(), decoder.getHeight() / croppedBitmap.getHeight());
            // Example: a 4000x3000 source and a 1000x750 output give a ratio of 4, so offset
            // becomes 8 and is then capped at min(250,188)/4 = 47, which leaves it at 8. When the
            // output is larger than the source, the integer ratio is 0 and so is the offset.
            offset = 2 * offset;
            offset = Math.min(offset, Math.min(partWidth, partHeight) / 4);
            // Each step advances one tile minus both overlaps: 250 - 16 = 234, so 4000/234 rounds
            // up to 18. The inclusive loops below then visit 19 columns; drawPart pulls any tile
            // past the edge back inside the image.
            int xCount = (int) Math.ceil(1f*decoder.getWidth() / (partWidth - 2 * offset));
            int yCount = (int) Math.ceil(1f*decoder.getHeight() / (partHeight - 2 * offset));

            for (int i = 0; i <= xCount; i++) {
                for (int j = 0; j <= yCount; j++) {
                    int stepX = partWidth - 2 * offset;
                    int stepY = partHeight - 2 * offset;

                    drawPart(croppedBitmap, bitmap, decoder, i * stepX, j * stepY, offset);
                }
            }

            // The scratch tile is only needed while drawing, so it is recycled once every tile is
            // on the output.
            recycleBitmap(bitmap);

            return croppedBitmap;
        } catch (OutOfMemoryError e) {
            recycleBitmap(croppedBitmap);
            recycleBitmap(bitmap);
            throw e;
        }
    }

    /**
     * With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are kept;
     * the stream is read, so decoding the pixels later needs a new stream.
     */
    public Rect getBitmapSize(InputStream inputStream) throws FileNotFoundException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        recycleBitmap(bitmap);
        return new Rect(0, 0, options.outWidth, options.outHeight);
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
    private void drawPart(Bitmap croppedBitmap, Bitmap part, BitmapRegionDecoder decoder, int x, int y, int offset) {
        int width = decoder.getWidth();
        int height = decoder.getHeight();
        int dw = part.getWidth();
        int dh = part.getHeight();
        int canvasWidth = croppedBitmap.getWidth();
        int canvasHeight = croppedBitmap.getHeight();
        Rect rect = new Rect(x, y, x + dw, y + dh);
        boolean xEdgeExcept = false;
        boolean yEdgeExcept = false;
        boolean xEdgeRightExcept = false;
        boolean yEdgeBottomExcept = false;
        // Tiles that fall outside the image are shifted back inside it, and each flag records
        // which image edge the tile touches. For example, x = 4212 with a width of 250 becomes
        // 3750..4000 and sets the right-edge flag. A left of exactly 0 also counts as an edge.
        if (rect.left <= 0) {
            int temp = -rect.left;
            rect.right += temp;
            rect.left += temp;
            xEdgeExcept = true;
        }
        if (rect.top <= 0) {
            int temp = -rect.top;
            rect.top += temp;
            rect.bottom += temp;
            yEdgeExcept = true;
        }
        if (rect.right >= width) {
            int temp = (rect.right - width);
            rect.right -= temp;
            rect.left -= temp;
            xEdgeRightExcept = true;
        }
        if (rect.bottom >= height) {
            int temp = (rect.bottom - height);
            rect.bottom -= temp;
            rect.top -= temp;
            yEdgeBottomExcept = true;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // From API 11, the decoder is asked to reuse part's memory through inBitmap; on older
        // versions part is recycled and decodeRegion allocates a new bitmap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            options.inBitmap = part;
        } else {
            part.recycle();
        }
        options.inPreferredConfig = BITMAP_CONFIG;
        
        try{
        	part = decoder.decodeRegion(rect, options);
        }catch (IllegalArgumentException e) {
        	e.printStackTrace();
		}
        

        Canvas canvas = new Canvas(croppedBitmap);

        // dw and dh are taken before decoding. On inner sides, which a neighbouring part overlaps,
        // src and rect are narrowed by the same offset so they stay aligned; the image's own edges
        // are kept, as no other part covers them.
        Rect src = new Rect(0, 0, dw, dh);
        src.top += yEdgeExcept ? 0 : offset;
        src.left += xEdgeExcept ? 0 : offset;
        src.right -= xEdgeRightExcept ? 0 : offset;
        src.bottom -= yEdgeBottomExcept ? 0 : offset;

        rect.top += yEdgeExcept ? 0 : offset;
        rect.left += xEdgeExcept ? 0 : offset;
        rect.right -= xEdgeRightExcept ? 0 : offset;
        rect.bottom -= yEdgeBottomExcept ? 0 : offset;

        // Source coordinates are scaled to the output by canvas size over image size. For example,
        // at 1000/4000 = 0.25, an inner tile whose left edge is 234 + 8 = 242 lands at 60.5.
        RectF dst = new RectF(
                rect.left * (canvasWidth * 1f / width),
                rect.top * (canvasHeight * 1f / height),
                rect.right * (canvasWidth * 1f / width),
                rect.bottom * (canvasHeight * 1f / height));

        // Filtering and anti-aliasing smooth the downscaled drawing of each tile.
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawBitmap(part, src, dst, paint);
    }

    /**
     * Accepts null and skips bitmaps that were already recycled, so it can run on either bitmap in
     * the error path.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Decodes the whole image at full size in ARGB_8888 and returns null if memory runs out or the
     * stream cannot be decoded.
     */
    public Bitmap tryLoadFullBitmap(InputStream stream) throws FileNotFoundException {

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            
            options.inPreferredConfig = BITMAP_CONFIG;

            bitmap = BitmapFactory.decodeStream(stream, null, options);
        } catch (OutOfMemoryError e) {
        }
        return bitmap;
    }
}
