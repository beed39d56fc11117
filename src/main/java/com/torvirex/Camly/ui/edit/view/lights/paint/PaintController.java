/*
 * Contract between PaintView and its active tool: PaintView calls init on a controller it switches
 * in and recycle on the one it replaces, and forwards drawing, touch events and configuration
 * changes.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;

public interface PaintController {
    void init(Context context);
    void onConfigurationChanged(Configuration newConfig);
    void draw(Canvas canvas, Bitmap bitmap, Matrix imageMatrix);
    boolean onTouchEvent(MotionEvent event, PaintView paintView);
    void recycle();
}
