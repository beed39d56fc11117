/*
 * Lets the user pick a color in a dialog, with the pick held in hsvColor. Touches on the palette
 * set hue (horizontal) and saturation (vertical), and touches on the gradient strip set value.
 * Each touch refreshes the preview and pins and reports the color through the protected
 * updateColor(int), which is empty here, so a subclass must override it to receive changes.
 * setColor loads a color and records it as startColor, which the close button sends back before
 * dismissing.
 */
package com.torvirex.Camly.ui.edit.view.scale;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.torvirex.Camly.utils.LinearLayoutResized;
import com.torvirex.camlypro.R;

public class ColorPaletteDialog extends Dialog implements View.OnClickListener, View.OnTouchListener,
		LinearLayoutResized.OnLayoutListener_ {

	private final View closeView;
	private final View applayView;
	private final ImageView selectedColorView;
	private final FrameLayout paletteView;
	private final ColorPinView pinView;
	private final ImageView gradientView;
	private final ImageView gradientPinView;
	private final LinearLayoutResized baseLayoutView;
	private float[] hsvColor = { 0f, 0f, 1f };

	public static final int WHITE_COLOR = Color.WHITE;
	/**
	 * Static, so all dialog instances share the color that close restores.
	 */
	private static int startColor = Color.WHITE;

	public ColorPaletteDialog(Context context) {
		super(context, R.style.ColorDialog);
		this.setCancelable(true);
		setContentView(R.layout.view_edit_color_picker_palette);
		this.closeView = findViewById(R.id.close);
		this.applayView = findViewById(R.id.applay);
		this.selectedColorView = (ImageView) findViewById(R.id.selectedColor);
		this.paletteView = (FrameLayout) findViewById(R.id.palette);
		this.pinView = (ColorPinView) findViewById(R.id.pin);
		this.gradientView = (ImageView) findViewById(R.id.gradient);
		this.gradientPinView = (ImageView) findViewById(R.id.pin_dark);
		this.baseLayoutView = (LinearLayoutResized) findViewById(R.id.baseLayout);
		this.closeView.setOnClickListener(this);
		this.applayView.setOnClickListener(this);
		this.paletteView.setOnTouchListener(this);
		this.gradientView.setOnTouchListener(this);
		this.baseLayoutView.setOnLayoutListenerPost(this);
	}

	@Override
	public void onClick(View v) {
		// Close undoes previewed touches by reporting startColor again; apply only dismisses, so
		// the last reported color stays.
		if (closeView == v) {
			updateColor(startColor);
			close();
		}
		if (applayView == v) {
			close();
		}
	}

	@Override
	public void onLayout_(boolean changed, int l, int t, int r, int b) {
		// Pin positions depend on view sizes, which are zero before layout. Re-applying the color
		// here places them; startColor, which close restores, is kept.
		if (changed) {
			int color = startColor;
			setColor(Color.HSVToColor(hsvColor));
			startColor = color;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true for the palette and gradient keeps the gesture's later move events coming
		// here, so dragging updates continuously.
		boolean result = false;
		if (event != null) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			if (paletteView == v) {
				onTouchPalette(x, y);
				result = true;
			}
			else if (gradientView == v) {
				onTouchGradient(x, y);
				result = true;
			}
		}
		return result;
	}

	public void setColor(int color) {
		if (color == WHITE_COLOR)
			color = Color.WHITE;
		startColor = color;
		Color.colorToHSV(color, hsvColor);
		// Refreshes all four views from hsvColor, whereas each touch handler refreshes only the
		// views its change affects.
		updateGradientView();
		updatePinView();
		updateSelectedColorView();
		updateGradientPinView();
	}

	@Override
	public void show() {
		// Failures in showing, and in cancelling through close, are printed and swallowed.
		try {
			super.show();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected void updateColor(int color) {
	}

	private void close() {
		try {
			cancel();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void onTouchGradient(int x, int y) {
		// Value falls as the finger moves right, matching the strip from full brightness to black.
		// For example, x 50 on a 200 px strip gives 0.75; positions past either end clamp to 0..1.
		float percentX = x * 1f / gradientView.getWidth();
		hsvColor[2] = 1f - percentX;
		if (hsvColor[2] > 1f)
			hsvColor[2] = 1f;
		if (hsvColor[2] < 0f)
			hsvColor[2] = 0f;
		updateSelectedColorView();
		updateGradientPinView();
		updatePinView();
		updateColor();
	}

	private void onTouchPalette(int x, int y) {
		float percentX = x * 1f / paletteView.getWidth();
		float percentY = y * 1f / paletteView.getHeight();
		// For example, a touch at (150, 50) on a 300 x 200 palette gives hue 180 and saturation
		// 0.75, so the top edge is fully saturated. The pin goes to the raw touch point.
		hsvColor[0] = percentX * 360f;
		hsvColor[1] = 1f - percentY;
		updateGradientView();
		updatePinView(x, y);
		updateSelectedColorView();
		updateColor();
	}

	private void updateColor() {
		int color = Color.HSVToColor(hsvColor);
		// Opaque white is reported as fully transparent white.
		if (color == Color.WHITE)
			color = Color.argb(0, 255, 255, 255);
		updateColor(color);
	}

	private void updateGradientPinView() {
		float value = 1f - hsvColor[2];
		FrameLayout.LayoutParams layoutParamsGradient = (FrameLayout.LayoutParams) gradientView.getLayoutParams();
		// Centres the pin on the value's position, shifted by the strip's left margin. For
		// example, a 200 px strip at value 0.75, a 20 px pin and a 16 px margin give 50 - 10 + 16
		// = 56.
		double x = 1d * gradientView.getWidth() * value;
		x -= gradientPinView.getWidth() / 2;
		x += layoutParamsGradient.leftMargin;
		FrameLayout.LayoutParams layoutParamsGradientPin = (FrameLayout.LayoutParams) gradientPinView.getLayoutParams();
		layoutParamsGradientPin.leftMargin = (int) x;

		gradientPinView.invalidate();
		gradientPinView.getParent().requestLayout();
	}

	private void updateGradientView() {
		// The strip runs from the current hue and saturation at full value to black.
		float[] hsvTemp = { hsvColor[0], hsvColor[1], 1f };
		int colorFrom = Color.HSVToColor(hsvTemp);
		hsvTemp[2] = 0f;
		int colorTo = Color.HSVToColor(hsvTemp);
		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
		int[] colors = { colorFrom, colorTo };
		GradientDrawable gradientDrawable = new GradientDrawable(orientation, colors);
		gradientView.setImageDrawable(gradientDrawable);
	}

	private void updatePinView() {
		// Inverse of onTouchPalette: hue 180 on a 300 px width gives x 150.
		int x = (int) (paletteView.getWidth() * 1. * hsvColor[0] / 360.);
		int y = (int) (paletteView.getHeight() * 1. * (1f - hsvColor[1]));
		updatePinView(x, y);
	}

	private void updatePinView(int x, int y) {
		if (x < 0)
			x = 0;
		if (x > paletteView.getWidth())
			x = paletteView.getWidth();
		if (y < 0)
			y = 0;
		if (y > paletteView.getHeight())
			y = paletteView.getHeight();
		// Filled at full value, so the pin shows only hue and saturation.
		float[] hsvTemp = { hsvColor[0], hsvColor[1], 1f };
		pinView.setColor(Color.HSVToColor(hsvTemp));

		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) pinView.getLayoutParams();
		// The half-size offsets centre the pin on the point, and requestLayout applies the new
		// margins.
		layoutParams.topMargin = y - pinView.getHeight() / 2;
		layoutParams.leftMargin = x - pinView.getWidth() / 2;
		pinView.invalidate();
		paletteView.requestLayout();
	}

	private void updateSelectedColorView() {
		selectedColorView.setImageDrawable(new ColorDrawable(Color.HSVToColor(hsvColor)));
	}

}
