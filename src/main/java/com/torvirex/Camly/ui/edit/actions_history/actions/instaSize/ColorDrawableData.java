/*
 * Stores one color, white by default, and wraps it in a new ColorDrawable on each getDrawable
 * call.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.instaSize;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

public class ColorDrawableData {

    private int color = Color.WHITE;

    public Drawable getDrawable() {
        return new ColorDrawable(color);
    }

    public void setColor(int color) {
        this.color = color;
    }
}
