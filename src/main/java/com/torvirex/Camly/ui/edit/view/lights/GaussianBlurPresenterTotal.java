/*
 * Mask presenter for whole-image blur. It clears the whole mask instead of drawing a shape, and
 * its scale, mask-resize and area-drawing hooks do nothing because there is no shape to adjust.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.view.ScaleGestureDetector;

public class GaussianBlurPresenterTotal extends GaussianBlurPresenter {

    @Override
    public void onInit(Context context) {
        super.onInit(context);
    }

    @Override
    public void onDrawMask(Canvas canvas) {
        // Opaque black in DST_OUT mode multiplies the destination alpha by zero, which clears
        // every pixel of the mask.
        canvas.drawColor(Color.BLACK, PorterDuff.Mode.DST_OUT);
    }

    @Override
    public void onResetMaskSize(Bitmap bm) {

    }

    @Override
    public void onScale(ScaleGestureDetector detector, Bitmap bitmap) {

    }

    @Override
    public void onDrawArea(Canvas canvas, Matrix matrix, int alfa) {
    }
}
