/*
 * Loads an image from a URL into a Bitmap sized to the app's memory, and reports its displayed
 * size, both corrected for EXIF orientation. Each public method opens its own streams through
 * BaseImageDownloader. getBitmapParticle reads the URL once for the raw size, once for the pixels
 * and once more, through getOrientation, for the EXIF tag. getOptimalImageSize supplies the
 * memory-based target that decides between a whole-image decode and a region decode.
 */
package com.torvirex.Camly.ui.share;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.bitmap.BitmapDecoder;
import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

public class ImageDecoderUtils {

    /**
     * attempt serves both as the inSampleSize of the whole-image decode and as the shrink step of
     * the region decode; maxWidth and maxHeight act only on the region path.
     */
    @SuppressLint("NewApi")
    public static Bitmap getBitmapParticle(int attempt, String url, Context context, int maxWidth, int maxHeight) throws IOException {
        BaseImageDownloader downloader = new BaseImageDownloader(context);
        InputStream stream = downloader.getStream(url, null);
        BitmapDecoder bitmapDecoder = new BitmapDecoder(context);
        Rect bitmapRect;
        try {
            bitmapRect = bitmapDecoder.getBitmapSize(stream);
        } finally {
            stream.close();
        }
        Rect optimalImageSize = getOptimalImageSize(bitmapRect);
        stream = downloader.getStream(url, null);
        Bitmap bitmap = null;
        boolean isLoadOldType = false;
        // The whole-image decode is used on the first attempt when the image fits inside the
        // memory budget, or on any attempt below API 10, where BitmapRegionDecoder is unavailable.
        // Example: a 1000 x 800 image within a 2364 x 1773 budget takes it with inSampleSize 1.
        isLoadOldType |= attempt == 1 && optimalImageSize.contains(bitmapRect);
        if (isLoadOldType | Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = attempt;
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            stream.close();
        } else {
            BitmapRegionDecoder decoder = null;
            try {
                decoder = BitmapRegionDecoder.newInstance(stream, false);
                int sizeWidth = optimalImageSize.width();
                int sizeHeight = optimalImageSize.height();
                // A budget larger than the image is cut back to the image size.
                if (sizeWidth > bitmapRect.width() || sizeHeight > bitmapRect.height()) {
                    sizeHeight = bitmapRect.height();
                    sizeWidth = bitmapRect.width();
                }
                // A limit of 0 or less means no limit. When either limit is exceeded, the target
                // becomes exactly maxWidth x maxHeight, a missing limit following the aspect ratio.
                if (sizeWidth > maxWidth && maxWidth > 0 || sizeHeight > maxHeight && maxHeight > 0) {
                    // Example: a 2364 x 1773 target with maxWidth 1000 and maxHeight 0 gets
                    // maxHeight = 1773 * 1000 / 2364 = 750, so the target becomes 1000 x 750.
                    if (maxHeight <= 0)
                        maxHeight = sizeHeight * maxWidth / sizeWidth;
                    if (maxWidth <= 0)
                        maxWidth = sizeWidth * maxHeight / sizeHeight;
                    sizeWidth = maxWidth;
                    sizeHeight = maxHeight;
                }
                // each further attempt decodes 10% smaller
                int width = sizeWidth * (11 - attempt) / 10;
                int height = sizeHeight * (11 - attempt) / 10;
                bitmap = bitmapDecoder.decode(decoder, width, height, 1.18f);
            } finally {
                if (decoder != null)
                    decoder.recycle();
                stream.close();
            }
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            int orientation = getOrientation(url, context);
            if (orientation != ExifInterface.ORIENTATION_NORMAL){
                Bitmap rotated = rotateBitmap(orientation, bitmap);
                // The original is recycled only when rotation returned a different bitmap; for
                // unknown orientations rotateBitmap hands back the same object.
                if (rotated != null && !rotated.isRecycled() && rotated != bitmap && bitmap != null) {
                    bitmap.recycle();
                }
                bitmap = rotated;
            }
        }
        return bitmap;
    }

    public static Rect getBitmapSize(String url, Context context) throws IOException {
        BaseImageDownloader downloader = new BaseImageDownloader(context);
        InputStream stream = downloader.getStream(url, null);
        BitmapDecoder bitmapDecoder = new BitmapDecoder(context);
        Rect bitmapRect;
        try {
            bitmapRect = bitmapDecoder.getBitmapSize(stream);
        } finally {
            stream.close();
        }
        if (bitmapRect != null) {
            int orientation = getOrientation(url, context);
            // Quarter-turn orientations swap the sides, so a 4000 x 3000 file tagged ROTATE_90
            // reports 3000 x 4000.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270 || orientation == ExifInterface.ORIENTATION_TRANSPOSE || orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
                bitmapRect = new Rect(0, 0, bitmapRect.height(), bitmapRect.width());
            }
        }
        return bitmapRect;
    }

    /**
     * Scales uniformly so the pixel count equals maxMemory / 4 * 0.25. Example: a 64 MiB heap
     * gives 4,194,304 pixels; for 4000 x 3000 the scale is sqrt(4,194,304 / 12,000,000) ≈ 0.591,
     * which floors to 2364 x 1773. Small images get a scale above 1.
     */
    public static Rect getOptimalImageSize(Rect bitmapRect) {
        float memPart = .25f;
        long availablePixels = Runtime.getRuntime().maxMemory() / 4;
        double scale = Math.sqrt(1.0 * (long) (availablePixels * memPart) / bitmapRect.width() / bitmapRect.height());
        int width = (int) Math.floor(bitmapRect.width() * scale);
        int height = (int) Math.floor(bitmapRect.height() * scale);
        return new Rect(0, 0, width, height);
    }

    /**
     * A missing IFD0 directory, or any exception while reading, leaves ORIENTATION_NORMAL.
     */
    private static int getExifOrientation(InputStream stream) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            Metadata metadata = ImageMetadataReader.readMetadata(stream);
            ExifIFD0Directory exifDir = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
            if (exifDir != null) {
                orientation = exifDir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return orientation;
    }

    /**
     * Reopens the URL for the tag alone; any failure returns NORMAL, and the stream is closed on
     * both paths.
     */
    private static int getOrientation(String url, Context context) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream stream = null;
        try {
            BaseImageDownloader downloader = new BaseImageDownloader(context);
            stream = downloader.getStream(url, null);
            orientation = getExifOrientation(stream);
            Utils.closeStream(stream);
        } catch (Throwable ex) {
            Utils.closeStream(stream);
        }
        return orientation;
    }

    /**
     * preScale puts the mirror before the rotation, so TRANSPOSE mirrors horizontally and then
     * turns 270 degrees. Quarter turns yield a bitmap with width and height swapped. NORMAL and
     * unrecognised values return the input unchanged.
     */
    private static Bitmap rotateBitmap(int orientation, Bitmap bitmapIn) {
        int width = bitmapIn.getWidth();
        int height = bitmapIn.getHeight();
        if (orientation == ExifInterface.ORIENTATION_NORMAL) {
        } else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
            Matrix matrix = new Matrix();
            matrix.preScale(-1, 1);
            bitmapIn = Bitmap.createBitmap(bitmapIn, 0, 0, width, height, matrix, false);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            Matrix matrix = new Matrix();
            matrix.setRotate(180);
            bitmapIn = Bitmap.createBitmap(bitmapIn, 0, 0, width, height, matrix, false);
        } else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
            Matrix matrix = new Matrix();
            matrix.preScale(1, -1);
            bitmapIn = Bitmap.createBitmap(bitmapIn, 0, 0, width, height, matrix, false);
        } else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
            Matrix matrix = new Matrix();
            matrix.setRotate(270);
            matrix.preScale(-1, 1);
            bitmapIn = Bitmap.createBitmap(bitmapIn, 0, 0, width, height, matrix, false);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            bitmapIn = Bitmap.createBitmap(bitmapIn, 0, 0, width, height, matrix, false);
        } else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
            Matrix matrix = new Matrix();
            matrix.setRotate(90);
            matrix.preScale(-1, 1);
            bitmapIn = Bitmap.createBitmap(bitmapIn, 0, 0, width, height, matrix, false);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            Matrix matrix = new Matrix();
            matrix.setRotate(270);
            bitmapIn = Bitmap.createBitmap(bitmapIn, 0, 0, width, height, matrix, false);
        }
        return bitmapIn;
    }
}
