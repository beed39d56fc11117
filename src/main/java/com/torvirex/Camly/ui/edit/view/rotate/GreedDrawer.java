/*
 * Draws an evenly spaced grid over a rectangle as a shadowed overlay. The same lines are drawn
 * twice, first wide and dark, then narrow and light, so they show on both light and dark pictures.
 * A cyclic index picks the section count from 3, 6, 12 and 1, together with the matching toolbar
 * icon.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

public class GreedDrawer {
    private final Context context;
    private int gridColorDark;
    private int gridColorLight;
    private float gridStrokeWidthDark;
    private float gridStrokeWidthLight;
    private int[] iconsList;
    private Paint paint;
    private RectF rect;
    private int[] sections;
    private int sectionsPosition;

    public GreedDrawer(Context context) {
        this.gridStrokeWidthDark = 0.0f;
        this.gridStrokeWidthLight = 0.0f;
        // Alpha 51 of 255 is about 20% opaque black for the wider shadow pass; 102 is about 40%
        // opaque white.
        this.gridColorDark = Color.argb(51, 0, 0, 0);
        this.gridColorLight = Color.argb(102, 255, 255, 255);
        this.paint = new Paint();
        this.rect = new RectF();
        this.iconsList = new int[]{R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_off};
        this.sections = new int[]{3, 6, 12, 1};
        // Starts at index 3, one section, where drawGrid's loops never run, so no lines show and
        // the icon is the "off" one.
        this.sectionsPosition = 3;
        this.context = context;
        this.gridStrokeWidthDark = Utils.dpToPx(2.5f, context);
        this.gridStrokeWidthLight = Utils.dpToPx(1.5f, context);
        this.paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        this.paint.setColor(Color.argb(178, 255, 255, 255));
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(2.0f);
    }

    public int getIconResId() {
        return this.iconsList[this.sectionsPosition];
    }

    /**
     * Wraps after the last entry, cycling 1 → 3 → 6 → 12 → 1 sections.
     */
    public void switchSectionsCount() {
        this.sectionsPosition++;
        if (this.sectionsPosition >= this.sections.length) {
            this.sectionsPosition = 0;
        }
    }

    /**
     * Draws sectionCount − 1 lines per axis using whatever stroke the paint currently has.
     * Example: 3 sections over width 300 draws lines at 100 and 200.
     */
    public void drawGrid(Canvas canvas, RectF rect) {
        int i;
        int sectionCount = this.sections[this.sectionsPosition];
        for (i = 1; i < sectionCount; i++) {
            float shift = (i * rect.width()) / sectionCount;
            canvas.drawLine(rect.left + shift, rect.top, rect.left + shift, rect.bottom, this.paint);
        }
        for (i = 1; i < sectionCount; i++) {
            float shift = (i * rect.height()) / sectionCount;

            canvas.drawLine(rect.left, rect.top + shift, rect.right, rect.top + shift, this.paint);

        }
    }

    protected void onDraw(Canvas canvas) {
        this.rect.set(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight());
        drawGridWithShadow(canvas, this.rect);
    }

    /**
     * Overrides the paint's colour and width from the constructor; the light pass is drawn last so
     * it sits on top of the dark one.
     */
    public void drawGridWithShadow(Canvas canvas, RectF rect) {
        this.paint.setStrokeWidth(this.gridStrokeWidthDark);
        this.paint.setColor(this.gridColorDark);
        drawGrid(canvas, rect);
        this.paint.setStrokeWidth(this.gridStrokeWidthLight);
        this.paint.setColor(this.gridColorLight);
        drawGrid(canvas, rect);
    }
}
