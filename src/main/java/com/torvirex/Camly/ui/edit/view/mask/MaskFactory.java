package com.torvirex.Camly.ui.edit.view.mask;

import android.content.Context;

/**
 * Gives the mask for a mask type id: 0 rectangle, 1 oval, 2 rounded rectangle. Unknown ids give
 * the rectangle.
 */
public class MaskFactory {

    public MaskDrawable getMaskById(int typeId, Context context) {
        switch (typeId) {
            case MaskDrawable.SHAPE_OVAL:
            case MaskDrawable.SHAPE_ROUND_RECT:
                return new MaskDrawable(typeId);
            default:
                return new MaskDrawable(MaskDrawable.SHAPE_RECT);
        }
    }
}
