/*
 * Shrinks a TextView's font until its text fits the view width. Each setText measures the new text
 * at the current paint size and lowers the size 1 px at a time until the measured bounds are
 * narrower than the usable width; onLayout reapplies the current text whenever the layout bounds
 * change, so the fit is redone once a real width exists. The search always starts at the current
 * size, so the size only ever shrinks.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.torvirex.Camly.utils.Utils;

public class AutoResizeTextViewPostValidate extends TextView {
    public AutoResizeTextViewPostValidate(Context context) {
        this(context, null);
    }

    public AutoResizeTextViewPostValidate(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoResizeTextViewPostValidate(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int getAutoWidthValue() {
        // Before the first layout getWidth is 0, which resizeText treats as nothing to fit.
        int width = getWidth();
        return width > 0 ? width : 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Refits only when the bounds actually change, so layouts that keep the same size skip
        // another setText and resize pass.
        if (changed) {
            setText(getText());
        }
    }

    public void resizeText(int aWidth, CharSequence aText) {
        // The usable width subtracts the result of Utils.dpToPx(2f) and both horizontal paddings;
        // if that leaves 0 or less, the text is left at its current size.
        int width = (int) (aWidth - Utils.dpToPx(2f, getContext())) - getPaddingLeft() - getPaddingRight();
        if (aText == null || aText.length() == 0 || width <= 0) {
            // Nothing to fit yet: onLayout refits the text once the view has a width
            return;
        }
        TextPaint textPaint = getPaint();
        Typeface typeface = textPaint.getTypeface();
        float targetTextSize = textPaint.getTextSize();

        Rect bounds = new Rect();
        textPaint.setTextSize(targetTextSize);
        textPaint.getTextBounds(aText.toString(), 0, aText.length(), bounds);
        // Stops at the first size whose measured width is strictly below the limit, or once the
        // size falls below 1; from a whole starting size the lowest result is 0.
        while (bounds.width() >= width && targetTextSize >= 1) {
            targetTextSize--;
            textPaint.setTextSize(targetTextSize);
            textPaint.getTextBounds(aText.toString(), 0, aText.length(), bounds);
        }
        textPaint.setTextSize(targetTextSize);
        textPaint.setTypeface(typeface);
        // Applies the result in pixels as the view's own size, which also becomes the starting
        // point for the next measurement.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);
    }

    @Override
    public void setText(CharSequence aText, BufferType aType) {
        // Resizes before super.setText, so the new size applies together with the new text. A
        // width of 0 before layout leaves the fit to onLayout.
        int width = getAutoWidthValue();
        resizeText(width, aText);
        super.setText(aText, aType);
    }
}
