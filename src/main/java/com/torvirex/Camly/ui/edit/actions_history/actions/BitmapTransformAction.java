/*
 * Records a geometric edit as a mapping of four source corners, from, onto four target points, to.
 * The mapping can come from a matrix, from two rectangles, or from a quarter-turn shift of the
 * corners. applyTransform moves the previous frame's points by the same mapping. applyWithOOM
 * expresses the targets in the createStartRect10 frame and crops the bitmap to them.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.torvirex.Camly.utils.UtilsRect;

public class BitmapTransformAction extends BaseAction {
	private PointF[] from = new PointF[4];
	private PointF[] to = new PointF[4];


	@Override
	public PointF[] applyTransform(PointF[] lastPoints) {
		// The matrix taking from onto lastPoints is applied to to, so the targets land in the
		// current frame's coordinates.
		Matrix matrixBitmapToCurent = UtilsRect.getMatrixPolyToPoly(from, lastPoints);
		PointF[] out = UtilsRect.applayMatrixToPoints(to, matrixBitmapToCurent);

		return UtilsRect.clonePoints(out);
	}

	public void setMatrix(Matrix matrix, RectF bitmapRect){
		this.from = UtilsRect.rectToPoints(bitmapRect);
		to = UtilsRect.applayMatrixToPoints(from, matrix);
	}

	public void setRectToRect(RectF from_rect, RectF to_rect){
		this.from = UtilsRect.rectToPoints(from_rect);
		this.to = UtilsRect.rectToPoints(to_rect);
	}

	public void setRotate90(RectF rect){
		this.from = UtilsRect.rectToPoints(rect);
		this.to = UtilsRect.rectToPoints(rect);
		// Shifts the corner order by one, to [c3, c0, c1, c2], so each corner maps onto its
		// neighbour and the crop turns by a quarter.
		PointF p = to[3];
		to[3] = to[2];
		to[2] = to[1];
		to[1] = to[0];
		to[0] = p;
	}

	@Override
	protected Bitmap applyWithOOM(Bitmap bitmap) throws OutOfMemoryError {
		Matrix matrixBitmapToCurent = UtilsRect.getMatrixPolyToPoly(from, UtilsRect.createStartRect10());
		PointF[] out = UtilsRect.applayMatrixToPoints(to, matrixBitmapToCurent);
		return UtilsRect.cropBitmap(out, bitmap);
	}

}
