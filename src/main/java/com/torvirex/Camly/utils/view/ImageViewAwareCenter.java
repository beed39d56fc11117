package com.torvirex.Camly.utils.view;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * An image view target that decodes for the given size (the pager is not laid out yet when its
 * pages are bound); the view itself centres the picture through its scale type.
 */
public class ImageViewAwareCenter extends ImageViewAware {

    private final int width;
    private final int height;

    public ImageViewAwareCenter(ImageView imageView, int width, int height) {
        super(imageView);
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
