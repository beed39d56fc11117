/*
 * Keeps the state every undoable edit action shares: two undo file paths and a point array for
 * geometry. It also wraps each subclass's pixel work, applyWithOOM, with memory recovery. apply
 * turns the input into a mutable bitmap, runs applyWithOOM, and recycles intermediates the result
 * no longer uses. On OutOfMemoryError it clears caches and retries on smaller copies. Subclasses
 * override applyTransform to carry the previous frame's points through their own geometry change;
 * by default the points pass through UtilsRect.clonePoints.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.support.v8.renderscript.RSRuntimeException;
import android.util.Log;

import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.ui.edit.view.stickers.SvgHash;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;

public abstract class BaseAction implements Action{
	private String originalUri = null;
	private String previewUri = null;
	private PointF[] transform;

	@Override
	public void removeFiles(){
		Utils.removeFileFromUndo(previewUri);
		Utils.removeFileFromUndo(originalUri);
	}

	@Override
	public PointF[] getTransform() {
		return transform;
	}

	@Override
	public void setTransform(PointF[] transform) {
		this.transform = UtilsRect.clonePoints(transform);
	}

	@Override
	public void setOriginalUri(String originalUri) {
		this.originalUri = originalUri;
	}

	@Override
	public void setPreviewUri(String previewUri) {
		this.previewUri = previewUri;
	}

	@Override
	public String getOriginalUri() {
		return originalUri;
	}

	@Override
	public String getPreviewUri() {
		return previewUri;
	}

	@Override
	public PointF[] applyTransform(PointF[] lastPoints) {
		return UtilsRect.clonePoints(lastPoints);
	}

	@Override
	public Bitmap apply(Bitmap bitmap) throws IOException {
		Bitmap outBitmap = null;
		try{
			Bitmap mutableBitmap = Utils.convertToMutable(bitmap);

			outBitmap = applyWithOOM(mutableBitmap);

			// Recycle the input and its mutable conversion only if the action returned a different
			// bitmap; if applyWithOOM handed one of them back, it is the result and must stay
			// alive.
			recycleIfNew(bitmap, outBitmap);
			recycleIfNew(mutableBitmap, outBitmap);

		}catch (OutOfMemoryError e){
			clearMem();
			// Each failed retry lowers scale by 0.1, so a 4000x3000 input is tried at 3600x2700,
			// then 3200x2400, and so on, down to about a tenth.
			float scale = 0.9f;

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			// retry on a progressively downscaled bitmap until it fits in memory
			while(scale >= 0.1){
				try{
					// Target sizes come from the original width and height, but the source pixels
					// are the previous scaled copy. The bitmap it replaces is recycled, including
					// the caller's input on the first retry.
					Bitmap scaleBitmap = Bitmap.createScaledBitmap(bitmap, (int)(width* scale), (int)(height* scale), true);

					recycleIfNew(bitmap,scaleBitmap);
					bitmap = scaleBitmap;

					Bitmap mutableBitmap = Utils.convertToMutable(bitmap);

					outBitmap = applyWithOOM(mutableBitmap);

					recycleIfNew(bitmap, outBitmap);
					recycleIfNew(mutableBitmap, outBitmap);

					// The caller gets a result smaller than the bitmap it passed in.
					return outBitmap;
				}catch(OutOfMemoryError e2){
					clearMem();
				}
				scale -= 0.1;
			}

			// Reached only when every scale down to about 0.1 also ran out of memory.
			throw new OutOfMemoryError("action");

		}catch(RSRuntimeException rsException){
			HandledException.logHandledThrow("RSRuntimeException", rsException);
			throw rsException;
		}catch (Throwable e) {
			HandledException.logHandledThrow("BaseAction apply exception", e);
			throw e;
		}

		return outBitmap;
	}

	protected abstract Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError, IOException;

	/**
	 * Frees the image loader's memory cache and the SVG map, then asks for a collection, so the
	 * next attempt has room.
	 */
	private void clearMem(){
		ImageLoader.getInstance().clearMemoryCache();
		SvgHash.getInstance().getMap().clear();
		System.gc();
	}

	public void log(String str){
		Log.e("BaseAction", this.getClass().getSimpleName() +": " +str);
	}

	protected void recycle(Bitmap bitmap){
		if (bitmap!=null && !bitmap.isRecycled()){
			bitmap.recycle();
		}
	}

	/**
	 * Recycles bitmapOld only when both bitmaps are distinct, non-null and not yet recycled. A
	 * null or already recycled result therefore never costs the caller its input.
	 */
	protected void recycleIfNew(Bitmap bitmapOld, Bitmap bitmapNew){
		if (bitmapOld!=bitmapNew && bitmapNew!=null && !bitmapNew.isRecycled() && bitmapOld!=null && !bitmapOld.isRecycled()){
			bitmapOld.recycle();
		}
	}

	@Override
	public String toString(){
		return this.getClass().getSimpleName();
	}

	@Override
	public int getProgressWeight(){
		// Subclasses with heavier work return more: collage 3, fisheye 2.
		return 1;
	}
}
