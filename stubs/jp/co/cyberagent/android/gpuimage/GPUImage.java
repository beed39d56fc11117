/*
 * Stand-in for GPUImage (jp.co.cyberagent.android.gpuimage), in the modified form this app was
 * written against. The real class renders its filter with OpenGL ES; this one is a plain stand-in
 * with no GL: it keeps the image and the filter it is given, runs the renderer's queued
 * runOnDrawGl tasks when requestRender is called, and gives images back unrendered.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;

public class GPUImage {

    public enum ScaleType { CENTER_INSIDE }

    private final GPUImageRenderer renderer = new GPUImageRenderer();
    private GLSurfaceView glSurfaceView;
    private GPUImageFilter filter = new GPUImageFilter();
    private Bitmap currentBitmap;
    private ScaleType scaleType = ScaleType.CENTER_INSIDE;

    public GPUImage(Context context) {
    }

    /**
     * The Galaxy Y work-around concerns that phone's GL driver; with no GL it is never needed.
     */
    public static boolean needsGalaxyYHack() {
        return false;
    }

    /**
     * Only keeps the view: no renderer is attached, so no GL thread starts.
     */
    public void setGLSurfaceView(GLSurfaceView view) {
        glSurfaceView = view;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setFilter(GPUImageFilter filter) {
        this.filter = filter;
        requestRender();
    }

    public GPUImageFilter getFilter() {
        return filter;
    }

    public GPUImageRenderer getRenderer() {
        return renderer;
    }

    public void setImage(Bitmap bitmap) {
        currentBitmap = bitmap;
        requestRender();
    }

    public Bitmap getBitmapSrc() {
        return currentBitmap;
    }

    public void deleteImage() {
        currentBitmap = null;
        requestRender();
    }

    /**
     * Stands for one drawn frame: the tasks queued with runOnDrawGl run now, on this thread,
     * with no GL (null).
     */
    public void requestRender() {
        renderer.drawFrame();
    }

    public Bitmap getBitmapWithFilterApplied() {
        return getBitmapWithFilterApplied(currentBitmap);
    }

    /**
     * Gives the bitmap back as it is: the filter is not rendered without GL.
     */
    public Bitmap getBitmapWithFilterApplied(Bitmap bitmap) {
        return bitmap;
    }
}
