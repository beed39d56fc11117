/*
 * Converts between ARGB colors and 0..1 slider positions. Hue is scaled from 0..360 degrees, and
 * saturation and value are inverted, so full saturation or full brightness reads 0. The setters
 * reverse these mappings through setColorHsvPoint, which rebuilds the color as opaque.
 */
package com.torvirex.Camly.ui.edit.view.scale;

import android.graphics.Color;

public class ColorHsvUtils {

	public static float getColorHue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return hsv[0] / 360f;
	}

	public static float getColorSaturation(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return 1f - hsv[1];
	}

	public static float getColorValue(int color) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		return 1f - hsv[2];
	}

	public static int setColorHue(int color, float hueValue) {
		return setColorHsvPoint(color, 0, hueValue * 360);
	}

	public static int setColorSaturation(int color, float saturationValue) {
		return setColorHsvPoint(color, 1, 1f - saturationValue);
	}

	public static int setColorValue(int color, float valueValue) {
		return setColorHsvPoint(color, 2, 1f - valueValue);
	}

	/**
	 * point indexes the HSV array: 0 is hue in degrees, 1 is saturation, 2 is value.
	 */
	public static int setColorHsvPoint(int color, int point, float pointValue) {
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hsv[point] = pointValue;
		return Color.HSVToColor(hsv);
	}
}
