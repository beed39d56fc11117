package com.torvirex.Camly.ui.edit.view.filter.applay;

/**
 * A tool that waits for the edit screen's picture: told when a pending load has ended.
 */
public interface IBitmapLoadListener {
    void onBitmapLoadedComplete();
}
