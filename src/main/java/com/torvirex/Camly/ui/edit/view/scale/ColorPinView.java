/*
 * Draws the round palette marker as three discs: a translucent black shadow, a white ring inset by
 * 1 dp, and a fill of the current color inset a further 2 dp.
 */
package com.torvirex.Camly.ui.edit.view.scale;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.utils.Utils;

public class ColorPinView extends View {

	private Paint paint = new Paint();
	private int colorShadow = Color.argb(128, 0, 0, 0);
	private int colorBorder = Color.WHITE;
	private int color = Color.BLACK;
	private float radiusShadow;
	private float radiusBorder;

	public ColorPinView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public ColorPinView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ColorPinView(Context context) {
		super(context);
		init();
	}
	
	public ColorPinView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
	        super(context, attrs, defStyle, defStyleRes);
		init();
        }

	/**
	 * Only stores the color; nothing redraws until a caller invalidates the view, as the palette
	 * dialog does right after.
	 */
	public void setColor(int color) {
		this.color = color;
	}

	protected void onDraw(Canvas canvas) {
		int width = this.getWidth();
		int height = this.getHeight();
		float w = width * 1f / 2f;
		float h = height * 1f / 2f;
		// The shorter side sets the radius, so the circles fit a non-square view. For example, a
		// 24 px view where 1 dp is 2 px gives radii 12, 10 and 6.
		float radius = Math.min(w, h);

		paint.setColor(colorShadow);
		canvas.drawCircle(w, h, radius, paint);
		radius -= radiusShadow;
		paint.setColor(colorBorder);
		canvas.drawCircle(w, h, radius, paint);
		radius -= radiusBorder;
		paint.setColor(color);
		canvas.drawCircle(w, h, radius, paint);
	}

	private void init() {
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(colorShadow);
		radiusShadow = Utils.dpToPx(1f, getContext());
		radiusBorder = Utils.dpToPx(2f, getContext());
	}
}
