/*
 * Draws one tile over and over across its bounds in an even grid, moving the shared tile to each
 * cell before drawing it. Alpha and colour filter are passed straight to that tile.
 */
package com.torvirex.Camly.ui.edit.view.size;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Fills its bounds with a repeatX by repeatY grid of one tile.
 */
public class TextureDrawable extends Drawable {

    private final int repeatX;
    private final int repeatY;
    private final Drawable tile;

    public TextureDrawable(int repeatX, int repeatY, Drawable tile) {
        // Clamping to at least 1 keeps the cell size division finite and ensures the tile is drawn
        // at least once.
        this.repeatX = Math.max(1, repeatX);
        this.repeatY = Math.max(1, repeatY);
        this.tile = tile;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float w = bounds.width() / (float) repeatX;
        float h = bounds.height() / (float) repeatY;
        for (int x = 0; x < repeatX; x++) {
            for (int y = 0; y < repeatY; y++) {
                // Both edges of a cell are rounded from the same float grid, so neighbouring cells
                // meet without gaps; width 100 and repeatX 3 give cells 0–33, 33–67 and 67–100.
                tile.setBounds(Math.round(bounds.left + x * w), Math.round(bounds.top + y * h),
                        Math.round(bounds.left + (x + 1) * w), Math.round(bounds.top + (y + 1) * h));
                tile.draw(canvas);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        tile.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        tile.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent whatever the tile is, since the tile may carry transparency.
        return PixelFormat.TRANSLUCENT;
    }
}
