/*
 * Contract for one edit step: it transforms crop points, records original and preview URIs,
 * renders itself onto a bitmap, deletes its files and reports a progress weight.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions;

import android.graphics.Bitmap;
import android.graphics.PointF;

import java.io.IOException;

public interface Action {
    PointF[] applyTransform(PointF[] oldPoints);
    PointF[] getTransform();
    void setTransform(PointF[] transform);
    String getOriginalUri();
    void setOriginalUri(String originalUri);
    String getPreviewUri();
    void setPreviewUri(String previewUri);
    Bitmap apply(Bitmap oldBitmap) throws IOException;
    void removeFiles();
    int getProgressWeight();
}
