/*
 * Draws its bitmap scaled to cover the drawable's bounds, centred and cropped at the overflowing
 * edges. It also carries a URI and a power value that callers read back.
 */
package com.torvirex.Camly.ui.edit.view.size;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class SizedBitmapDrawable extends BitmapDrawable {

	public SizedBitmapDrawable(Resources res, Bitmap bitmap, double power, String uri) {
		super(res, bitmap);
		this.power = power;
		this.uri = uri;
	}

	private final String uri;
	private final double power;

	public String getUri() {
		return uri;
	}

	public double getPower() {
		return power;
	}

	/**
	 * The larger scale factor makes the image fill the box. For example, 100 x 100 bounds and a
	 * 200 x 100 bitmap give scale 1, and the rect is shifted to run from left -50 to right 150.
	 * The result is centred on a box at the origin, not at bounds.left and bounds.top.
	 */
	public static RectF computeExternalRect(RectF bounds, RectF bitmapRectIn) {
		RectF bitmapRect = new RectF(bitmapRectIn);
		float scaleX = bounds.width() / bitmapRect.width();
		float scaleY = bounds.height() / bitmapRect.height();
		float scale = Math.max(scaleX, scaleY);
		bitmapRect.set(0, 0, bitmapRect.width() * scale, bitmapRect.height() * scale);
		float translateX = -(bounds.width() - bitmapRect.width()) / 2f;
		float translateY = -(bounds.height() - bitmapRect.height()) / 2f;
		bitmapRect.set(
				bitmapRect.left - translateX,
				bitmapRect.top - translateY,
				bitmapRect.right - translateX,
				bitmapRect.bottom - translateY);
		return bitmapRect;
	}

	@Override
	public void draw(Canvas canvas) {
		// Empty bounds or an empty bitmap would make the scale divide by zero, so nothing is
		// drawn.
		if (getBounds() == null || getBounds().width() == 0 || getBounds().height() == 0 || getBitmap() == null || getBitmap().getWidth() == 0
				|| getBitmap().getHeight() == 0)
			return;
		RectF bounds = new RectF(getBounds());
		RectF bitmapRect = new RectF(0, 0, getBitmap().getWidth(), getBitmap().getHeight());
		bitmapRect = computeExternalRect(bounds, bitmapRect);
		Rect bitmapInitRect = new Rect(0, 0, getBitmap().getWidth(), getBitmap().getHeight());
		canvas.drawBitmap(getBitmap(), bitmapInitRect, bitmapRect, getPaint());
	}

	public void recycle() {
		if (getBitmap() != null)
			if (getBitmap().isRecycled() == false)
				getBitmap().recycle();
	}
}
