package com.torvirex.Camly.ui.edit.view.collage;

import android.graphics.RectF;

/**
 * One collage cell: its rect as fractions of the collage square, and whether it holds the edited
 * photo (the main cell).
 */
public class ViewRect {

    private RectF rect = new RectF(0, 0, 1, 1);
    private boolean main;

    public RectF getRect() {
        return rect;
    }

    public boolean isMain() {
        return main;
    }
}
