/*
 * Hides the moment a GPUImage result is re-applied by covering the GL surface with a snapshot of
 * its last frame. onApplay queues a task on the renderer that reads the surface pixels into
 * cacheBitmap on the GL thread. It then posts to the main thread to show that bitmap in
 * cacheGlImageView, and 100 ms later calls the subclass's applyWithoutCache. The caller is
 * expected to follow with onApplyFinished, which hides the overlay and passes the snapshot to
 * Utils.resycle. cacheBitmap is shared between the GL thread and the main thread.
 */
package com.torvirex.Camly.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.EditActivity;

import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public abstract class CachedGlApply {

    private GPUImage gpuImage;
    private SurfaceView glSurfaceView;
    private ImageView cacheGlImageView;
    private Bitmap cacheBitmap = null;

    public CachedGlApply(GPUImage gpuImage, SurfaceView glSurfaceView, ImageView cacheGlImageView, boolean isImageShowOnStart) {
        this.gpuImage = gpuImage;
        this.glSurfaceView = glSurfaceView;
        this.cacheGlImageView = cacheGlImageView;
        Context context = cacheGlImageView.getContext();
        // The start-up cover only happens when the image view belongs to an EditActivity. It shows
        // that activity's bitmap until the renderer runs its first queued task.
        if (isImageShowOnStart && context instanceof EditActivity) {

            cacheGlImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cacheGlImageView.setImageBitmap(((EditActivity) context).getBitmap());

            cacheGlImageView.setVisibility(View.VISIBLE);

            gpuImage.getRenderer().runOnDrawGl(new GPUImageRenderer.RunnableGl() {
                @Override
                public void run(GL10 gl) {
                    // The task runs on the GL thread, so hiding the view is posted to the main
                    // looper, where views may be changed.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            CachedGlApply.this.cacheGlImageView.setVisibility(View.GONE);
                        }
                    });

                }
            });
            // Requests a frame so that the queued task actually runs.
            gpuImage.requestRender();
        }

    }

    public void onApplay() {
        // As in onApplyFinished, the view is hidden before the snapshot it may still show is released.
        if (cacheGlImageView != null) cacheGlImageView.setVisibility(View.GONE);
        Utils.resycle(cacheBitmap);

        // Missing any of the three pieces skips the snapshot entirely, and applyWithoutCache runs
        // at once on the caller's thread.
        if (gpuImage == null) {
            applyWithoutCache();
        } else {
            if (glSurfaceView == null) {
                applyWithoutCache();
            } else {
                if (cacheGlImageView == null) {
                    applyWithoutCache();
                } else {
                    showWaiter();
                    //draw and save bitmap
                    gpuImage.getRenderer().runOnDrawGl(new GPUImageRenderer.RunnableGl() {
                        @Override
                        public void run(GL10 gl) {
                            try {
                                Utils.resycle(cacheBitmap);
                                // Captures the whole surface from (0, 0) at its current size; on
                                // failure the error is printed and the overlay step below is
                                // skipped.
                                cacheBitmap = Utils.saveGlPixels(0, 0, glSurfaceView.getWidth(), glSurfaceView.getHeight(), gl);
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }

                            //callback in the main thread
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        System.gc();
                                        //set bitmap to cache view
                                        if (cacheBitmap != null && !cacheBitmap.isRecycled()) {
                                            cacheGlImageView.setImageBitmap(cacheBitmap);
                                            cacheGlImageView.setVisibility(View.VISIBLE);
                                        }
                                    } catch (Throwable throwable) {
                                        throwable.printStackTrace();
                                    }

                                    Handler handler = new Handler(Looper.getMainLooper());
                                    // This is posted whether or not the snapshot succeeded, so on
                                    // this path applyWithoutCache always runs, on the main thread,
                                    // about 100 ms after the overlay is set.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            //wait 100 ms, then apply without cache
                                            applyWithoutCache();
                                        }
                                    }, 100);
                                }
                            });
                        }
                    });
                    gpuImage.requestRender();
                }
            }
        }

    }

    /**
     * override this method, to show some process
     */
    protected void showWaiter() {
        // Only reached from onApplay once cacheGlImageView is known to be non-null; outside an
        // EditActivity it does nothing.
        if (cacheGlImageView.getContext() instanceof EditActivity)
            ((EditActivity) cacheGlImageView.getContext()).showWater();
    }

    /**
     * Performs the real re-apply; it may run on the main thread or directly on the caller's
     * thread, depending on which path onApplay takes.
     */
    protected abstract void applyWithoutCache();

    public void onApplyFinished() {
        if (this.cacheGlImageView != null) {
            this.cacheGlImageView.setVisibility(View.GONE);
        }
        Utils.resycle(cacheBitmap);
    }
}
