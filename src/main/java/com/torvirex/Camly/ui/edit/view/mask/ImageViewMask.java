package com.torvirex.Camly.ui.edit.view.mask;

/**
 * Mask geometry shared by the mask preview and MaskAction.
 */
public class ImageViewMask {

    /**
     * Places the mask window inside a width x height area, inset on every side by padding, a
     * fraction of the shorter side: padding 0.1 on 200x100 gives (10, 10, 190, 90).
     */
    public static void setMaskBounds(float padding, int width, int height, MaskDrawable maskDrawable) {
        int inset = Math.round(padding * Math.min(width, height));
        maskDrawable.setBounds(inset, inset, width - inset, height - inset);
    }
}
