/*
 * Decodes image files into size-limited bitmaps, either whole, cut to a centered square, or cut to
 * a given region, and turns them upright using the EXIF orientation tag. The loadImage overloads
 * and most loadImageCropped overloads end in the six-argument loadImageCropped. It maps the region
 * into stored-pixel coordinates through rotateRectByExif, picks a sample size, and decodes only
 * that region with BitmapRegionDecoder, doubling the sample size after each OutOfMemoryError. It
 * then rotates the result through rotateByExif and rotateBitmap. Smaller helpers compute
 * centered-square crop rectangles, read image bounds, and recycle bitmaps held by a view tree.
 */
package com.torvirex.Camly.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	public final static int DEFAULT_IMAGE_WIDTH = 800;
	public final static int DEFAULT_IMAGE_HEIGHT = 800;

	public final static boolean IS_QUALITY_PREFER = true;

	/**
	 * With IS_QUALITY_PREFER true this is ARGB_8888 at 4 bytes per pixel; RGB_565 would halve that
	 * and drop alpha.
	 */
	private final static Bitmap.Config BITMAP_CONFIG = IS_QUALITY_PREFER ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;

    /**
     * Walks the view tree depth first. It detaches each ImageView's drawable before recycling its
     * bitmap, so the view never draws a recycled bitmap. Drawables that are not BitmapDrawable are
     * left alone, and any other holder of the same bitmap loses it too.
     */
    public static void clearView(View view) {
        if (view != null) {
            if (view instanceof ImageView) {
                ImageView imageView = (ImageView) view;
                Drawable drawable = imageView.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
                    Bitmap bitmap = bitmapDrawable.getBitmap();
                    if (bitmap != null && bitmap.isRecycled() == false) {
                        imageView.setImageDrawable(null);
                        bitmap.recycle();
                    }
                }
            } else if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = viewGroup.getChildAt(i);
                    clearView(child);
                }
            }
        }
    }

    /**
     * Overwrites the file in place with its centered square, re-encoded as JPEG at quality 100.
     * The bounds-only decode supplies the size first; for 4000x3000 the kept region is (500, 0,
     * 3500, 3000). Only IOException is caught here.
     */
    public static void cropImage(String url) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = BITMAP_CONFIG;
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(url, options);
            int width = options.outWidth;
            int height = options.outHeight;
            Rect rect = BitmapUtils.getCropRect(width, height);
            options.inPurgeable = true;
            options.inJustDecodeBounds = false;
            BitmapRegionDecoder cropedBitmap = BitmapRegionDecoder.newInstance(url, false);
            Bitmap tempBitmap = cropedBitmap.decodeRegion(rect, options);
            FileOutputStream out = new FileOutputStream(url);
            tempBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
            cropedBitmap.recycle();
            tempBitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads only the header. If the file cannot be decoded, BitmapFactory leaves outWidth and
     * outHeight at -1, so the result is (0, 0, -1, -1) rather than null. Null comes back only if a
     * Throwable is thrown.
     */
    public static final Rect getBitmapSize(String url) {
        Rect rect = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = BITMAP_CONFIG;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(url, options);
            int width = options.outWidth;
            int height = options.outHeight;
            rect = new Rect(0, 0, width, height);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return rect;
    }

    public static Rect getCropRect(int width, int height) {
        int size = Math.min(width, height);
        Rect cropRect = new Rect();
        // A square input takes the else branch and returns the whole image. Because width - size
        // and width + size have the same parity, right - left is exactly size: width 5 and height
        // 2 give left 1 and right 3.
        if (width > height) {
            cropRect.top = 0;
            cropRect.left = (width - size) / 2;
            cropRect.bottom = height;
            cropRect.right = (width + size) / 2;
        } else {
            cropRect.top = (height - size) / 2;
            cropRect.left = 0;
            cropRect.bottom = (height + size) / 2;
            cropRect.right = width;
        }
        return cropRect;
    }

    public static Rect getCropRect(Rect rect) {
        int width = rect.width();
        int height = rect.height();

        // The square is computed from the size alone and then shifted by the rect's origin. For
        // example (100, 50, 500, 350) gives (50, 0, 350, 300), which becomes (150, 50, 450, 350).
        Rect cropRect = getCropRect(width, height);
        cropRect.bottom += rect.top;
        cropRect.top += rect.top;

        cropRect.left += rect.left;
        cropRect.right += rect.left;

        return cropRect;
    }

    /**
     * Unlike the Rect overload, this one ignores the rect's origin, so the result is always
     * relative to (0, 0).
     */
    public static RectF getCropRect(RectF rect) {
        float width = rect.width();
        float height = rect.height();
        float size = Math.min(width, height);
        RectF cropRect = new RectF();
        if (width > height) {
            cropRect.top = 0;
            cropRect.left = (width - size) / 2;
            cropRect.bottom = height;
            cropRect.right = (width + size) / 2;
        } else {
            cropRect.top = (height - size) / 2;
            cropRect.left = 0;
            cropRect.bottom = (height + size) / 2;
            cropRect.right = width;
        }
        return cropRect;
    }

    public static final boolean isBitmapContains(String url, int minWidth, int minHeight) {
        Rect rect = getBitmapSize(url);
        return (rect != null && rect.width() >= minWidth
                && rect.height() >= minHeight);
    }

    public static Bitmap loadImage(String picturePath) {
        return loadImage(picturePath, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT);
    }

    public static Bitmap loadImage(String picturePath, boolean isForceCropped) {
        // Asks for garbage collection before decoding. isForceCropped picks the centered-square
        // path; otherwise the whole image is fitted against the 800x800 default.
        System.gc();
        return isForceCropped ? loadImageCropped(picturePath) : loadImage(picturePath);
    }

    public static Bitmap loadImage(String picturePath, int width, int height) {
        // Using the same unit rectangle as region and image selects the whole file, sized against
        // the requested width and height.
        return loadImageCropped(picturePath, new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1), width, height);
    }

    //Returns the picture cut the middle of the smallest side
    public static Bitmap loadImageCropped(String url) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = BITMAP_CONFIG;
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(url, options);
        // If EXIF cannot be read, the image is treated as upright.
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifInterface = new ExifInterface(url);
            rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable e) {

        }

        int width = options.outWidth;
        int height = options.outHeight;
        // Swaps the sides for 90 and 270 so the square is centered in display orientation. A
        // stored 4000x3000 image rotated 90 is cropped as 3000x4000, giving (0, 500, 3000, 3500).
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90 || rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            width = options.outHeight;
            height = options.outWidth;
        }

        Rect rect = getCropRect(width, height);
        RectF rectTo = new RectF(rect.left, rect.top, rect.right, rect.bottom);
        RectF rectFrom = new RectF(0, 0, width, height);

        return loadImageCropped(url, rectTo, rectFrom);
    }

    public static Bitmap loadImageCropped(String url, RectF rect, RectF totalImage) {
        int width = DEFAULT_IMAGE_WIDTH;
        int height = DEFAULT_IMAGE_HEIGHT;
        return loadImageCropped(url, rect, totalImage, width, height);
    }

    public static Bitmap loadImageCropped(String url, RectF rect, RectF totalImage, int width, int height) {
        return loadImageCropped(url, rect, totalImage, width, height, false);
    }

    public static Bitmap loadImageCropped(String url, RectF rect, RectF totalImage, int desiredWidth, int desiredHeight, boolean isScaleToDown) {
        Bitmap bitmap = null;
        try {
            // An out-of-range region is replaced by totalImage's centered square. The cast
            // truncates fractional sizes, and the square is placed at (0, 0) whatever totalImage's
            // origin is.
            if (!totalImage.contains(rect)) {
                Rect r = getCropRect((int) totalImage.width(), (int) totalImage.height());
                rect = new RectF(r.left, r.top, r.right, r.bottom);
            }

            rect = rotateRectByExif(url, rect, totalImage);
            // totalImage goes through the same mapping, so that both rectangles are in stored
            // orientation before scaling.
            RectF imageRect = rotateRectByExif(url, totalImage, totalImage);


            // Shifts the region by the smaller of the two left and top edges, so the region is
            // measured from the image's own origin.
            float offsetX = Math.min(rect.left,imageRect.left);
            float offsetY = Math.min(rect.top,imageRect.top);

            rect.left = rect.left - offsetX;
            rect.right = rect.right - offsetX;

            rect.top = rect.top - offsetY;
            rect.bottom = rect.bottom - offsetY;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = BITMAP_CONFIG;
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeFile(url, options);

            // Converts the caller's units into file pixels, so totalImage can be in any unit. With
            // the unit rectangle from loadImage and a 4000x3000 file, scaleX is 4000, scaleY is
            // 3000, and cutRect covers (0, 0, 4000, 3000).
            float scaleX = (float) options.outWidth / imageRect.width();
            float scaleY = (float) options.outHeight / imageRect.height();

            Rect cutRect = new Rect();
            cutRect.left = Math.round(rect.left * scaleX);
            cutRect.right = Math.round(rect.right * scaleX);

            cutRect.top = Math.round(rect.top * scaleY);
            cutRect.bottom = Math.round(rect.bottom * scaleY);

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            // For that 4000x3000 cut against 800x800, the ratios 5.0 and 3.75 round to 5 and 4, so
            // the sample size is 5. isScaleToDown uses smartRound instead and gives 6 and 4, so 6.
            options.inSampleSize = Math.max((int) Math.round(cutRect.width() / (double) desiredWidth), (int) Math.round(cutRect.height() / (double) desiredHeight));
            if (isScaleToDown)
                options.inSampleSize = Math.max(smartRound(cutRect.width() / (double) desiredWidth), smartRound(cutRect.height() / (double) desiredHeight));

            // Any ratio below 0.5 rounds to 0, so this floor keeps the sample size valid.
            options.inSampleSize = Math.max(1, options.inSampleSize);

            BitmapRegionDecoder cropedBitmap = BitmapRegionDecoder.newInstance(url, false);
            Bitmap tempBitmap;

            int startSample = options.inSampleSize;
            // Each OutOfMemoryError doubles the sample size while it stays at or below 64: a start
            // of 5 tries 5, 10, 20 and 40. Any other Throwable ends the loop at once.
            for (int sampleSize = startSample; sampleSize <= 64; sampleSize *= 2) {
                try {
                    options.inSampleSize = sampleSize;
                    tempBitmap = cropedBitmap.decodeRegion(cutRect, options);
                    // On success the decoder is recycled here, before rotation, because the return
                    // skips the recycle after the loop.
                    cropedBitmap.recycle();
                    return rotateByExif(url, tempBitmap);
                } catch (OutOfMemoryError e) {
                    System.gc();
                    continue;
                } catch (Throwable e) {
                    break;
                }
            }

            cropedBitmap.recycle();
            // When every attempt fails, a 1x1 ARGB bitmap is returned instead of null. Null is
            // returned only when opening the decoder throws IOException.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private static final int smartRound(double number) {
        // Always one more than the floor, even for exact ratios: 5.0 gives 6 and 3.75 gives 4.
        return (int) Math.floor(number) + 1;
    }

    public static Bitmap loadImageMaxSize(String picturePath) {
        Bitmap bitmap = null;
        BitmapFactory.Options options;

        // Tries the sample sizes 1, 2, 3 and so on up to 49, and returns the first decode that
        // completes without OutOfMemoryError. It returns null if all of them fail.
        for (int sampleSize = 1; sampleSize < 50; sampleSize++) {
            bitmap = null;
            Bitmap tempBitmap = null;

            try {
                options = new BitmapFactory.Options();
                options.inPreferredConfig = BITMAP_CONFIG;
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(picturePath, options);

                options.inSampleSize = sampleSize;
                options.inSampleSize = Math.max(1, options.inSampleSize);

                options.inJustDecodeBounds = false;
                options.inPurgeable = true;
                options.inMutable = true;
                tempBitmap = BitmapFactory.decodeFile(picturePath, options);
                bitmap = rotateByExif(picturePath, tempBitmap);

            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            // rotateBitmap already recycles its input when it makes a rotated copy; the isRecycled
            // check keeps that bitmap from being recycled a second time.
            if (tempBitmap != bitmap && tempBitmap != null && !tempBitmap.isRecycled())
                tempBitmap.recycle();

            if (bitmap != null && !bitmap.isRecycled())
                return bitmap;
        }

        return null;
    }

    public static Bitmap loadImageNoCrop(String picturePath) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = BITMAP_CONFIG;
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(picturePath, options);

            // Integer division: 4000x3000 gives max(5, 3) = 5, while anything under 800 on both
            // sides gives 0, which is raised to 1 on the next line.
            options.inSampleSize = Math.max(options.outWidth / DEFAULT_IMAGE_WIDTH, options.outHeight / DEFAULT_IMAGE_HEIGHT);
            options.inSampleSize = Math.max(1, options.inSampleSize);

            options.inJustDecodeBounds = false;
            options.inPurgeable = true;
            Bitmap tempBitmap = BitmapFactory.decodeFile(picturePath, options);
            bitmap = rotateByExif(picturePath, tempBitmap);
            if (bitmap != tempBitmap && tempBitmap != null && !tempBitmap.isRecycled())
                tempBitmap.recycle();
        } catch (Throwable e) {
            e.printStackTrace();
            // Any failure, including OutOfMemoryError, yields a 1x1 placeholder instead of null.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    private static Bitmap rotateBitmap(Bitmap bitmap, int angle, int sx, int sy) {
        Matrix matrix = new Matrix();
        // Every caller passes a scale of 1 on both axes, so in practice only the rotation takes
        // effect.
        matrix.preScale(sx, sy);
        matrix.preRotate(angle);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // This only logs; execution continues to createBitmap either way.
        if (w <= 0 || h < 0) {
            Log.e("tag", "size is null");
        }

        Bitmap modBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

        // When a new bitmap was made, the input is recycled, so callers must drop their reference
        // to it.
        if (bitmap != modBitmap) {
            bitmap.recycle();
        }
        return modBitmap;
    }

    private static Bitmap rotateByExif(String picturePath, Bitmap bitmap) {
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifInterface = new ExifInterface(picturePath);
            rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable e) {
            return bitmap;
        }

        // Only the three plain rotations are handled; every other orientation value, including the
        // mirrored ones, returns the bitmap unchanged.
        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            bitmap = rotateBitmap(bitmap, 90, 1, 1);
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
            bitmap = rotateBitmap(bitmap, 180, 1, 1);
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            bitmap = rotateBitmap(bitmap, 270, 1, 1);
        }
        return bitmap;
    }

    /**
     * Maps a display-orientation rectangle into stored orientation for 90 and 270. The axes swap;
     * for 90 the vertical span is mirrored against totalImage's width, for 270 the horizontal span
     * against its height. Every other value, including 180, returns rect unchanged.
     */
    private static RectF rotateRectByExif(String picturePath, RectF rect, RectF totalImage) {
        int rotation = ExifInterface.ORIENTATION_NORMAL;
        try {
            ExifInterface exifInterface = new ExifInterface(picturePath);
            rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable e) {
            return rect;
        }

        if (rotation == ExifInterface.ORIENTATION_ROTATE_90) {
            RectF rectF = new RectF();
            rectF.left = rect.top;
            rectF.top = rect.left;
            rectF.right = rect.bottom;
            rectF.bottom = rect.right;

            // For a display-space totalImage of 3000x4000, a region with left 0 and right 3000
            // becomes top 0 and bottom 3000, after swapping and mirroring against the width of
            // 3000.
            float left = Math.min(totalImage.width() - rectF.top, totalImage.width() - rectF.bottom);
            float right = Math.max(totalImage.width() - rectF.top, totalImage.width() - rectF.bottom);

            rectF.top = left;
            rectF.bottom = right;
            return rectF;
        } else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
            RectF rectF = new RectF();
            // For the same 3000x4000 display frame, the square (0, 500, 3000, 3500) maps to (500,
            // 0, 3500, 3000), the centered square of the stored 4000x3000 pixels.
            rectF.left = totalImage.height() - rect.bottom;
            rectF.right = totalImage.height() - rect.top;
            rectF.top = rect.left;
            rectF.bottom = rect.right;

            return rectF;
        } else
            return rect;

    }
}
