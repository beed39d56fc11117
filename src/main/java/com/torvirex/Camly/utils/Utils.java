package com.torvirex.Camly.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.nostra13.universalimageloader.utils.StorageUtils;
import com.torvirex.Camly.BaseApplication;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.IntBuffer;
import java.security.MessageDigest;
import java.util.Random;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

/**
 * Static helpers shared by the edit screen, its tools, the history and the share screen.
 */
public class Utils {

    private static final int IMAGE_MAX_SIZE = 3000;
    private static final Random random = new Random();

    public static float dpToPx(float dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static Rect getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Rect(0, 0, metrics.widthPixels, metrics.heightPixels);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * The largest side, in pixels, that a full-size picture is loaded with.
     */
    public static int getImageMaxSize(Context context) {
        return IMAGE_MAX_SIZE;
    }

    public static double range(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double vectorLength(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1]);
    }

    public static double[] vectorNormal(double[] v) {
        double length = vectorLength(v);
        return length == 0 ? new double[]{0, 0} : new double[]{v[0] / length, v[1] / length};
    }

    /**
     * Cosine of the angle between two unit vectors.
     */
    public static double vectorAngleCos(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1];
    }

    public static void resycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Reads the w x h pixels at (x, y) of the current GL frame into a Bitmap. GL rows run from the
     * bottom and each pixel's bytes are R, G, B, A, so rows are flipped and red and blue swapped.
     * Without a GL context (gl null) there is no frame to read: null, and callers go on without
     * the snapshot.
     */
    public static Bitmap saveGlPixels(int x, int y, int w, int h, GL10 gl) {
        if (gl == null) {
            return null;
        }
        int[] glPixels = new int[w * h];
        IntBuffer buffer = IntBuffer.wrap(glPixels);
        buffer.position(0);
        gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buffer);
        int[] pixels = new int[w * h];
        for (int row = 0; row < h; row++) {
            for (int column = 0; column < w; column++) {
                int abgr = glPixels[row * w + column];
                int red = (abgr << 16) & 0x00ff0000;
                int blue = (abgr >> 16) & 0xff;
                pixels[(h - row - 1) * w + column] = (abgr & 0xff00ff00) | red | blue;
            }
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    public static Bitmap convertToMutable(Bitmap bitmap) {
        if (bitmap.isMutable()) {
            return bitmap;
        }
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            return String.format("%032x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static int randomInt(int max) {
        return random.nextInt(max);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info.labelRes == 0 ? String.valueOf(info.nonLocalizedLabel) : context.getString(info.labelRes);
    }

    /**
     * An analytics event.
     */
    public static void googleActionSend(String category, String action, String label, Context context) {
        GoogleAnalyticsUtils.getInstance(context).trackEvent(category, action, label);
    }

    /**
     * An analytics purchase: the transaction and its one item.
     */
    public static void googleItemSend(Context context, String transactionId, String name, String sku, String category,
                                      double price, long quantity, String currencyCode) {
        GoogleAnalyticsUtils analytics = GoogleAnalyticsUtils.getInstance(context);
        analytics.trackPurchaseTransaction(transactionId, getApplicationName(context), price * quantity, 0, 0, currencyCode);
        analytics.trackPurchaseItem(transactionId, name, sku, category, price, quantity, currencyCode);
    }

    public static void showBrowser(String link, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showMarketPage(String packageName, Context context) {
        showBrowser("market://details?id=" + packageName, context);
    }

    /**
     * The folder that holds the pictures of the edit history: each step's preview, masks and
     * intermediate results. StateRestoreManager.clearUndoDirectory empties the same folder.
     */
    public static File getUndoDirectory(Context context) {
        return new File(StorageUtils.getOwnCacheDirectory(context, "undo", true), "undo");
    }

    /**
     * Writes the bitmap as a new PNG file in the undo folder (PNG keeps a mask's alpha) and returns
     * its file:// uri.
     */
    public static String saveBitmapForUndo(Bitmap bitmap, Context context) throws IOException {
        File dir = getUndoDirectory(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        File file = new File(dir, UUID.randomUUID().toString() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Can't write " + file);
            }
        } finally {
            closeStream(out);
        }
        return "file://" + file.getAbsolutePath();
    }

    /**
     * Deletes the file when it lies inside the undo folder; a user's own picture or an asset
     * named by a history step is left alone.
     */
    public static void removeFileFromUndo(String uri) {
        if (uri == null || uri.isEmpty()) {
            return;
        }
        try {
            File file = new File(uri.replace("file://", "")).getCanonicalFile();
            File undoDirectory = getUndoDirectory(BaseApplication.getInstance()).getCanonicalFile();
            if (undoDirectory.equals(file.getParentFile())) {
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file that a saved picture with this key gets in the gallery folder; nothing is written.
     */
    public static File saveImageToGalleryFile(String key, Context context, Bitmap.CompressFormat format) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getApplicationName(context));
        return new File(dir, key + (format == Bitmap.CompressFormat.PNG ? ".png" : ".jpg"));
    }

    /**
     * Writes the picture to the gallery file of the key and makes it known to the gallery; null when
     * the folder has no room for it.
     */
    public static File saveImageToGalleryUnsafe(String key, Bitmap bitmap, Context context, Bitmap.CompressFormat format, int quality) throws IOException {
        File file = saveImageToGalleryFile(key, context, format);
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Can't create " + dir);
        }
        if (dir.getUsableSpace() < (long) bitmap.getByteCount() / 4) {
            return null;
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            if (!bitmap.compress(format, quality, out)) {
                throw new IOException("Can't write " + file);
            }
        } finally {
            closeStream(out);
        }
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
        return file;
    }
}
