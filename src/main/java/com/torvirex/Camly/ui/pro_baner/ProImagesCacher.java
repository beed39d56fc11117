/*
 * Downloads promo images into a "pro_images" folder under the resources directory on a background
 * HandlerThread, started on first use. Each file is named by Utils.md5 of its URL. cacheImages
 * queues one download per missing URL, then a notify task. The single looper runs these in order,
 * so the notify comes after the queued downloads, moves to the main thread and sends three
 * broadcasts. ProBanerActivity calls isAlImagesCachedFromPro to decide whether the banner may be
 * shown.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.torvirex.Camly.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProImagesCacher {
    /**
     * Its value ends with a space, so receivers should match against this constant rather than
     * retype it.
     */
    public static final String ACTION_IMAGES_LOADING = "ACTION_IMAGES_LOADING ";
    public static final String TAG = "ProImagesCacher";
    private Handler handler;
    private final String pathToResources;

    private Context context;
    
    public ProImagesCacher(Context context) {
        this.context = context;
        pathToResources = getPathToResources();
    }
    
    /**
     * The thread starts on the first call and is kept for later tasks. No code here ever quits it.
     */
    public Handler getHandlerLazy() {
        if (handler == null) {
            HandlerThread thread = new HandlerThread("preload_images");
            thread.start();
            Looper looper = thread.getLooper();
            handler = new Handler(looper);
        }
        return handler;
    }
    
    public String getImageCacheUri(String url) {
        return "file://" + getPathToImage(url);
    }

    /**
     * A null list gives false and an empty list gives true. Any null entry or any URL without its
     * cached file gives false.
     */
    public boolean isAlImagesCached(List<String> imageUrls) {
        if (imageUrls != null) {
            for (String item : imageUrls) {
                if (item == null)
                    return false;
                if (!isFileExist(item))
                    return false;
            }
            return true;
        }
        return false;
    }

    public boolean isAlImagesCachedFromPro() {
        ProBannerData data = ProBanerActivity.getUpgradeData(context);
        if (data == null)
            return false;
        List<String> imageUrls = data.getImages();
        return isAlImagesCached(imageUrls);
    }

    private String getPathToImage(String urlName) {
        return pathToResources + "/" + Utils.md5(urlName);
    }

    private String getPathToImageTemp(String urlName) {
        return pathToResources + "/temp_" + Utils.md5(urlName);
    }

    private String getPathToResources() {
        // The "pro_images" path is made into a directory here, so later file paths are built
        // inside it.
        File dir = new FileManager(context).getResourcesFile("pro_images");
        dir.mkdirs();
        dir.mkdir();
        return dir.getAbsolutePath();
    }

    private boolean isFileExist(String urlName) {
        File file = new File(getPathToImage(urlName));
        return file.exists();
    }

    /**
     * Null entries and already cached URLs are skipped. The notify task is posted even when
     * nothing was queued.
     */
    public void cacheImages(List<String> imagesUrls) {
        if (imagesUrls != null) {
            for (String item : imagesUrls) {
                if (item == null)
                    continue;
                if (!isFileExist(item))
                    loadImageAsync(item);
            }
            notifyLoadingAsync();
        }
    }

    private void loadImageAsync(final String imageUrl) {
        getHandlerLazy().post(new Runnable() {

            @Override
            public void run() {
                try {
                    // Checked again on the worker thread, because repeated cacheImages calls can
                    // queue the same URL before its first download finishes.
                    if (!isFileExist(imageUrl))
                        loadImageSync(imageUrl);
                } catch (Throwable e) {
                    e.printStackTrace();
                    Log.e(TAG, "loading Error : " + imageUrl);
                }
            }
        });
    }

    private void loadImageSync(String imageUrl) throws IOException {
        Log.e(TAG, "loading start : " + imageUrl);
        String tempFilePath = getPathToImageTemp(imageUrl);
        String resultFilePath = getPathToImage(imageUrl);
        // Downloading to a temp file and renaming it means the final path, which isFileExist
        // checks, only ever holds a whole download.
        IoUtils.downloadFile(imageUrl, tempFilePath);
        new File(tempFilePath).renameTo(new File(resultFilePath));
        // If the rename failed, the partial temp file is removed here, and the URL stays uncached.
        new File(tempFilePath).delete();
        Log.e(TAG, "loading finish : " + imageUrl);
    }

    private void notifyLoadingAsync() {
        getHandlerLazy().post(new Runnable() {

            @Override
            public void run() {
                // Runs on the worker after every download queued before it, then posts to the main
                // looper so the broadcasts go out on the main thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        notifyLoadingSync();
                    }
                });
            }
        });
    }

    /**
     * Sends the images-loading action, the promo-data update from ProBanerActivity, and the
     * pro-button update event.
     */
    private void notifyLoadingSync() {
        Intent i = new Intent(ACTION_IMAGES_LOADING);
        context.sendBroadcast(i);
        
        Log.e(TAG, "notifyLoading finish");
        ProBanerActivity.notifyUpdate(context);
        context.sendBroadcast(new Intent("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON"));
    }
}
