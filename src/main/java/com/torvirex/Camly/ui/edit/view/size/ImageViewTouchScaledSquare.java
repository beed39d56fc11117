package com.torvirex.Camly.ui.edit.view.size;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Geometry of the insta-size square editor.
 */
public class ImageViewTouchScaledSquare {

    /**
     * from: the image's rect in view coordinates before the user's matrix; matrix: the user's image
     * matrix; to: the output frame rect in view coordinates.
     */
    public static CropData createCropData(RectF viewInitialRect, RectF viewRect, Matrix viewImageMatrix) {
        CropData cropData = new CropData();
        cropData.from = new RectF(viewInitialRect);
        cropData.to = new RectF(viewRect);
        cropData.matrix = viewImageMatrix == null ? new Matrix() : new Matrix(viewImageMatrix);
        return cropData;
    }

    public static class CropData {
        public RectF from;
        public RectF to;
        public Matrix matrix;
    }
}
