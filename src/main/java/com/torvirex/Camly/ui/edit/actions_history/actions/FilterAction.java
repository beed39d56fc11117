/*
 * Applies a stored Filter at strength alpha. FilterApplyer filters a copy of the input. When alpha
 * is not 1, the unfiltered input is drawn over the result with opacity 1 - alpha. The progress
 * weight comes from CountFilterWeight for the same filter.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.CountFilterWeight;
import com.torvirex.Camly.ui.edit.actions_history.actions.applyer.FilterApplyer;

public class FilterAction extends BaseAction{

	private Filter filter;
	private float alpha;
	/**
	 * Transient, so setContext must run again before applying an action restored from storage.
	 */
	private transient Context context;
	
	public FilterAction(){
	}
	
	public FilterAction(Filter filter, float alpha, Context context){
		this.filter = filter;
		this.alpha = alpha;
		this.context = context;
	}
	
	public void setContext(Context context){
		this.context = context;
	}
	
	@Override
	protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
		Bitmap oldCopyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
		Bitmap outBitmap = new FilterApplyer().applayFilter(filter, oldCopyBitmap, context);
		recycleIfNew(oldCopyBitmap, outBitmap);

		if (alpha!=1){
			Paint paint = new Paint();
			// For alpha 0.75 the paint alpha is (int)(0.25*255) = 63, so about a quarter of the
			// original shows through; alpha 0 gives 255 and hides the filter completely.
			paint.setAlpha((int) ((1.0-alpha)*255));

			Canvas canvas = new Canvas(outBitmap);
			canvas.drawBitmap(bitmap, 0, 0, paint);
			// The input is recycled only after it has been drawn onto the result.
			recycleIfNew(bitmap, outBitmap);
		}
		return outBitmap;
	}

	@Override
	public int getProgressWeight(){
		return CountFilterWeight.getFilterWeight(filter);
	}

	@Override
	public String toString(){
		return this.getClass().getSimpleName() +" " + filter.toString();
	}
}
