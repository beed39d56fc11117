// Stand-in for Facebook Audience Network (com.facebook.ads): a plain stand-in, no network. See README.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50(50);

    private final int height;

    AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
