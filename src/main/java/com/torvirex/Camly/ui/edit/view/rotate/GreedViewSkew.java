/*
 * Draws a grid of equal cells across the whole view in two passes, a wide translucent black stroke
 * and then a narrower translucent white stroke on top. The result is light lines with a dark edge
 * that stay visible on both bright and dark content. switchSectionsCount cycles the number of
 * cells per side through 3, 6, 12 and 1. getIconResId returns the icon that belongs to the current
 * count, so a toggle button can show the current state.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlypro.R;

public class GreedViewSkew extends View {
    /**
     * Field initializers run after the super constructor, so getContext() is already valid here
     * and the dp values can be converted to pixels.
     */
    private float gridStrokeWidthDark = Utils.dpToPx(2.5f, getContext());
    private float gridStrokeWidthLight = Utils.dpToPx(1.5f, getContext());
    /**
     * Alpha 51 of 255 gives a black at about 20 percent opacity; the white below uses 102, about
     * 40 percent.
     */
    private int gridColorDark = Color.argb(51, 0, 0, 0);
    private int gridColorLight = Color.argb(102, 255, 255, 255);

    private Paint paint = new Paint();
    private RectF rect = new RectF();
    /**
     * Parallel to sections: iconsList[i] is the icon for sections[i], and the last entry is the
     * off icon because a count of 1 draws no lines.
     */
    private int[] iconsList = new int[]{R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_on, R.drawable.edit_tool_mask_greed_off};
    private int[] sections = new int[]{3, 6, 12, 1};
    /**
     * Starts at the last index (count 1), so the view first appears with no grid.
     */
    private int sectionsPosition = 3;


    public GreedViewSkew(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public GreedViewSkew(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GreedViewSkew(Context context) {
        super(context);
        init();
    }

    public int getIconResId() {
        return iconsList[sectionsPosition];
    }

    /**
     * Wraps to 0 after the last index, so from the start the order is 1 then 3, 6, 12, 1 again.
     */
    public void switchSectionsCount() {
        sectionsPosition++;
        if (sectionsPosition >= sections.length) {
            sectionsPosition = 0;
        }
        invalidate();
    }

    /**
     * Draws sectionCount - 1 interior lines in each direction at fractions i / sectionCount; for
     * example, width 300 with 3 sections gives x shifts of 100 and 200. With a count of 1 both
     * loops are skipped. The caller's current paint is used as is.
     */
    public void drawGrid(Canvas canvas, RectF rect) {
        int sectionCount = sections[sectionsPosition];

        for (int i = 1; i < sectionCount; i++) {
            float shift = (rect.width() * i) / sectionCount;
            canvas.drawLine(rect.left + shift, rect.top, rect.left + shift, rect.bottom, paint);
        }
        for (int i = 1; i < sectionCount; i++) {
            float shift = (rect.height() * i) / sectionCount;
            canvas.drawLine(rect.left, rect.top + shift, rect.right, rect.top + shift, paint);
        }
    }

    private void init() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);

        // These colour and width values are replaced in onDraw before each pass, so only the flags
        // and the stroke style set here carry over.
        paint.setColor(Color.argb(178, 255, 255, 255));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        rect.set(0, 0, canvas.getWidth(), canvas.getHeight());

        // The wide dark pass goes first so the 1.5dp light pass covers its middle, leaving 0.5dp
        // of dark on each side of every line.
        paint.setStrokeWidth(gridStrokeWidthDark);
        paint.setColor(gridColorDark);
        drawGrid(canvas, rect);

        paint.setStrokeWidth(gridStrokeWidthLight);
        paint.setColor(gridColorLight);
        drawGrid(canvas, rect);

        super.onDraw(canvas);
    }
}
