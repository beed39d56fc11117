/*
 * Draws a Picture stretched to fill its bounds. setBounds records the rectangle, and draw scales
 * from the initial size to it separately on each axis. The initial size, truncated to int, also
 * serves as the intrinsic width and height.
 */
package com.torvirex.Camly.ui.edit.view.size;

import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.PictureDrawable;

public class SvgDrawable extends PictureDrawable {

	public SvgDrawable(Picture picture, float width, float height) {
		super(picture);
		setInitialSize(width, height);
	}

	/**
	 * Shares the other drawable's Picture and copies its initial size, but not its bounds.
	 */
	public SvgDrawable(SvgDrawable svgDrawable) {
		super(svgDrawable.getPicture());
		setInitialSize(svgDrawable.initialWidth, svgDrawable.initialHeight);
	}

	private float initialHeight;
	private float initialWidth;
	private RectF bounds = new RectF();

	@Override
	public int getIntrinsicHeight() {
		return (int) initialHeight;
	}

	@Override
	public int getIntrinsicWidth() {
		return (int) initialWidth;
	}

	public void setInitialSize(float width, float height) {
		initialHeight = height;
		initialWidth = width;
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.save();
		// With zero bounds or zero initial size, the picture draws unscaled at the origin. For
		// example, an initial 50 x 100 in 100 x 100 bounds scales by 2 and 1; save and restore
		// keep this transform from affecting later drawing.
		if (bounds != null && bounds.width() != 0f && bounds.height() != 0f) {
			if (initialWidth != 0 && initialHeight != 0) {
				canvas.translate(bounds.left, bounds.top);
				float newWidth = bounds.width();
				float newHeight = bounds.height();
				float scaleX = newWidth / initialWidth;
				float scaleY = newHeight / initialHeight;
				canvas.scale(scaleX, scaleY);
			}
		}
		getPicture().draw(canvas);
		canvas.restore();
	}

	public void setBounds(Rect bounds) {
		setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public void setBounds(int left, int top, int right, int bottom) {
		bounds.set(left, top, right, bottom);
		super.setBounds(left, top, right, bottom);
	}

}
