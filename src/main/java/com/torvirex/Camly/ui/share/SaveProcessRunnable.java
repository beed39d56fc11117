/*
 * Runs one save attempt for ShareActivity: it waits for the source file, decodes it, applies the
 * history actions in order, optionally scales the result and writes it through
 * Utils.saveImageToGalleryUnsafe. Each stage reports to ProgressCounter, and the outcome goes back
 * to the activity as onSuccess, onFail or onCancelProcess. cancel() only sets a volatile flag. run
 * checks that flag between stages, recycles any bitmap it holds and calls onCancelProcess, so a
 * stage already running is not interrupted.
 */
package com.torvirex.Camly.ui.share;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;

import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;

import java.io.File;

/**
 * Decodes the source image, applies every history action, scales the result, and saves it. Any
 * exception in a save not cancelled starts another attempt with attempt + 1, up to attempt 100.
 */
public class SaveProcessRunnable implements Runnable {

    /**
     * Codes passed to ShareActivity.onFail: attempts used up, or the result could not be written.
     */
    public final static int ERROR_ATTEMPTS_END = 0;
    public final static int ERROR_NO_SPACE_ON_DEVICE = 1;

    private final ShareActivity shareActivity;
    private final ProgressCounter progressCounter;
    private final String url;
    private final int attempt;
    private final History history;
    private final int maxResultWidth;
    private final int maxResultHeight;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;
    private final String resultFileName;

    /**
     * Decode bounds from countSizeFromResult. They stay -1 when no positive result size or no
     * history is given, and are passed to the decoder either way.
     */
    private int maxWidth = -1;
    private int maxHeight = -1;

    private volatile boolean isCanceled;

    public SaveProcessRunnable(int attempt, String url, ProgressCounter progressCounter, ShareActivity shareActivity,
                               History history, int maxResultWidth, int maxResultHeight, Bitmap.CompressFormat compressFormat, int quality, String resultFileName) {
        this.attempt = attempt;
        this.url = url;
        this.shareActivity = shareActivity;
        this.progressCounter = progressCounter;
        this.history = history;
        this.maxResultWidth = maxResultWidth;
        this.maxResultHeight = maxResultHeight;
        this.compressFormat = compressFormat;
        this.quality = quality;
        this.resultFileName = resultFileName;

        if (maxResultWidth > 0 && maxResultHeight > 0 && history != null) {
            Rect maxRect = new Rect(0, 0, maxResultWidth, maxResultHeight);
            RectF bitmapSize = countSizeFromResult(maxRect);

            if (bitmapSize != null) {
                maxWidth = (int) bitmapSize.width();
                maxHeight = (int) bitmapSize.height();
            }
        }
    }

    public void cancel() {
        this.isCanceled = true;
    }

    @Override
    public void run() {
        try {
            if (!isCanceled) {
                shareActivity.updateProgressAutoincrement();
                progressCounter.onStart(attempt);

                // Wait until the source file exists
                while (true) {

                    if (!TextUtils.isEmpty(url)) {
                        String urlTrim = url.replaceAll("file://", "");
                        File file = new File(urlTrim);
                        if (!file.exists()) {
                            // Polls every 500 ms. Cancellation is checked only after each sleep,
                            // so it can take up to half a second to take effect here.
                            Thread.sleep(500);

                            if (isCanceled) {
                                shareActivity.onCancelProcess(this);
                                return;
                            }
                        } else {
                            break;
                        }
                    }
                }

                shareActivity.clearMem();

                Thread.sleep(300);

                if (isCanceled) {
                    {
                        shareActivity.onCancelProcess(this);
                        return;
                    }
                }

                // This size is used only for the log; the decode uses the constructor's bounds and
                // the attempt number.
                Rect bitmapSize = ImageDecoderUtils.getBitmapSize(url, shareActivity);
                progressCounter.onBitmapRectRead(bitmapSize);

                progressCounter.onBitmapLoadStart();
                Bitmap bitmap = ImageDecoderUtils.getBitmapParticle(attempt, url, shareActivity, maxWidth, maxHeight);
                progressCounter.onBitmapLoaded(bitmap);

                if (isCanceled) {
                    // Recycled before onCancelProcess, so the decoded pixels are released before
                    // the activity learns of the cancel.
                    bitmap.recycle();
                    shareActivity.onCancelProcess(this);
                    return;
                }

                progressCounter.onRenderStart(history.getActions());
                for (Action action : history.getActions()) {
                    if (isCanceled) {
                        bitmap.recycle();
                        shareActivity.onCancelProcess(this);
                        return;
                    }

                    progressCounter.onRenderActionStart(action);
                    // apply may return a different bitmap; reassigning it makes each action work
                    // on the previous action's output.
                    bitmap = action.apply(bitmap);
                    progressCounter.onRenderActionEnd(action, bitmap);
                }
                progressCounter.onRenderEnd(bitmap);

                if (isCanceled) {
                    bitmap.recycle();
                    shareActivity.onCancelProcess(this);
                    return;
                }

                // Scale the rendered bitmap to the requested result size
                try {
                    if (maxResultWidth > 0 && maxResultHeight > 0) {
                        // Scales to exactly maxResultWidth by maxResultHeight, so the aspect ratio
                        // is whatever those two give. If the call returns the same object, the
                        // original is not recycled, because it is the one to be saved. An
                        // exception here is swallowed and the unscaled render is saved.
                        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, maxResultWidth, maxResultHeight, true);
                        if (scaled != null && !scaled.isRecycled() && scaled != bitmap) {
                            bitmap.recycle();
                        }
                        bitmap = scaled;
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }

                progressCounter.onSaveStart(bitmap);
                // This local shadows the url field and holds the saved file's path. The retry in
                // the outer catch is outside its scope and still passes the source url.
                String url;
                try {
                    File file = Utils.saveImageToGalleryUnsafe(resultFileName, bitmap, shareActivity, compressFormat, quality);
                    if (file == null) {
                        // A null file is reported as no space, with no throwable and no retry.
                        shareActivity.onFail(ERROR_NO_SPACE_ON_DEVICE, null);
                        return;
                    }

                    url = file.getAbsolutePath();
                } catch (Throwable e) {
                    e.printStackTrace();
                    shareActivity.onFail(ERROR_NO_SPACE_ON_DEVICE, e);
                    return;
                }

                progressCounter.onSaveEnd(bitmap, url);

                // The size is taken before the bitmap is recycled, and it is what onSuccess
                // receives.
                Rect resultBitmapSize = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                bitmap.recycle();

                if (isCanceled) {
                    // A cancel that arrives after saving still skips onSuccess, even though the
                    // file is already written.
                    shareActivity.onCancelProcess(this);
                    return;
                }

                shareActivity.onSuccess(url, resultBitmapSize);
            } else {
                shareActivity.onCancelProcess(this);
            }

        } catch (Throwable e) {
            if (progressCounter != null) {
                progressCounter.onFail(e);
            }

            // A cancelled save ends here: no retry and no onFail.
            if (isCanceled) {
                shareActivity.onCancelProcess(this);
                return;
            }

            // At 100 or more, the last exception is reported with ERROR_ATTEMPTS_END. Otherwise
            // startSave gets the source url field with the same size, history and format settings,
            // and the stack trace is printed after that call.
            if (attempt >= 100) {
                shareActivity.onFail(ERROR_ATTEMPTS_END, e);
            } else {
                shareActivity.startSave(attempt + 1, url, shareActivity, maxResultWidth, maxResultHeight, history, compressFormat, quality);
                e.printStackTrace();
            }
        }
    }

    /**
     * Works out decode bounds from the last crop quad, where point 0 is the corner and points 1
     * and 3 are its neighbours. Edge 0-1 is stretched to the requested width and edge 0-3 to the
     * requested height. The matrix mapping the crop quad onto the resulting shape is applied to
     * UtilsRect.createStartRect10(). The lengths of that shape's 0-1 and 0-3 edges become the
     * returned size.
     */
    private RectF countSizeFromResult(Rect customSize) {
        RectF rectF = null;
        if (history != null && customSize != null) {

            PointF[] points = history.getLastCropData();
            PointF startPoints[] = UtilsRect.clonePoints(points);

            PointF finishPoints[] = UtilsRect.clonePoints(points);

            PointF start00 = startPoints[0];
            PointF start10 = startPoints[1];
            PointF start01 = startPoints[3];

            PointF finish00 = finishPoints[0];
            PointF finish10 = finishPoints[1];
            PointF finish01 = finishPoints[3];

            double start00_10 = UtilsRect.distance(start00, start10);
            double start00_01 = UtilsRect.distance(start00, start01);

            // Example: crop edges of 200 and 100 with a requested 400x300 give wr = 2 and hr = 3.
            // So finish10 lies twice as far from corner 0 in the same direction, and finish01 lies
            // three times as far.
            double wr = customSize.width() / start00_10;
            double hr = customSize.height() / start00_01;

            finish10.x = (float) (finish00.x + (start10.x - start00.x) * wr);
            finish10.y = (float) (finish00.y + (start10.y - start00.y) * wr);
            finish01.x = (float) (finish00.x + (start01.x - start00.x) * hr);
            finish01.y = (float) (finish00.y + (start01.y - start00.y) * hr);

            // Point 2 = p0 + (p1 - p0) + (p3 - p0), the fourth corner of the parallelogram built
            // on the two moved edges.
            finishPoints[2].x = finishPoints[0].x + (finishPoints[1].x - finishPoints[0].x + finishPoints[3].x - finishPoints[0].x);
            finishPoints[2].y = finishPoints[0].y + (finishPoints[1].y - finishPoints[0].y + finishPoints[3].y - finishPoints[0].y);

            Matrix matrix = UtilsRect.getMatrixPolyToPoly(startPoints, finishPoints);

            PointF[] newData = UtilsRect.createStartRect10();
            newData = UtilsRect.applayMatrixToPoints(newData, matrix);

            double w = UtilsRect.distance(newData[0], newData[1]);
            double h = UtilsRect.distance(newData[0], newData[3]);

            rectF = new RectF(0, 0, (float) w, (float) h);
        }

        return rectF;
    }
}
