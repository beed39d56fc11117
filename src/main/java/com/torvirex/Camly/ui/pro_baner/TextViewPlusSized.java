/*
 * TextView that loads a font from an asset path in the TextViewPlus styleable. It shrinks its text
 * size one pixel at a time until the text bounds fit a width. getAutoWidthValue picks that width,
 * preferring the styleable's maximum. setText and layout changes run the fit again, always
 * starting from the first size seen. Without that maximum attribute, resizeText returns early and
 * the size never changes.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import com.torvirex.Camly.utils.Utils;
import com.torvirex.camlycore.R;

public class TextViewPlusSized extends TextView {

    private static final String TAG = "TextView";

    /**
     * The first text size the fit sees, -1 until then. Each fit restarts from it, so text can grow
     * back after being shrunk for a longer string.
     */
    private float initTextSize = -1;
    /**
     * Read from styleable index 1, or -1 when absent. Zero or less turns resizing off.
     */
    private int widthStretchMax;

    public TextViewPlusSized(Context context) {
        super(context);
    }

    public TextViewPlusSized(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public TextViewPlusSized(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }
    
    public void resizeText(final int widthLimit, final CharSequence text) {
        // Keeps a 2 dp margin, then subtracts the right padding and the left compound padding. A
        // 300 px limit with a 6 px margin and paddings of 10 and 8 leaves 276 px.
        int fullWidth = (int) (widthLimit - Utils.dpToPx(2, getContext()));
        final int width = fullWidth - getPaddingRight() - getCompoundPaddingLeft();
        if (text == null) {
            return;
        }
        int maxLength = text.length();
        if (maxLength == 0) {
            return;
        }
        if (width <= 0) {
            return;
        }
        if (widthStretchMax <= 0) {
            return;
        }

        final TextPaint textPaint = getPaint();

        if (initTextSize <= 0) {
            initTextSize = textPaint.getTextSize();
        }

        float targetTextSize = initTextSize;
        Rect bounds = new Rect();
        int textWidth = 0;

        textPaint.setTextSize(targetTextSize);
        textPaint.getTextBounds(text.toString(), 0, maxLength, bounds);
        textWidth = bounds.width();

        // shrink the text until it fits into the available width
        while (textWidth >= width && targetTextSize >= 1) {
            targetTextSize--;
            textPaint.setTextSize(targetTextSize);
            textPaint.getTextBounds(text.toString(), 0, maxLength, bounds);
            textWidth = bounds.width();
        }

        textPaint.setTextSize(targetTextSize);

        // The fitted size is applied in pixels to the view itself, so layout and drawing use it.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, targetTextSize);

    }

    /**
     * Returns false and keeps the current typeface when the asset cannot be loaded.
     */
    public boolean setCustomFont(Context ctx, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(ctx.getAssets(), asset);
        } catch (Exception e) {
            Log.e(TAG, "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(tf);
        return true;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        int inputWidth = getAutoWidthValue();

        // Fitting runs before the text is stored, so the new text is first drawn at the fitted
        // size.
        resizeText(inputWidth, text);

        super.setText(text, type);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A layout change sets the same text again, which runs the fit against the new size.
        if (changed) {
            CharSequence text = getText();
            setText(text);
        }
    }

    /**
     * @return width available for the text
     */
    private int getAutoWidthValue() {
        int width = 0;

        width = getWidth();
        int widthHint = getSuggestedMinimumWidth();
        int measuredWidth = getMeasuredWidth();

        // Priority order: the styleable maximum, then the suggested minimum width, the current
        // width and the measured width, and 0 when none is positive.
        if (widthStretchMax > 0) {
            width = widthStretchMax;
        } else if (widthHint > 0) {
            width = widthHint;
        } else if (width > 0) {
            width = width;
        } else if (measuredWidth > 0) {
            width = measuredWidth;
        } else {
            width = 0;
        }
        return width;
    }
    
    private void setCustomFont(Context ctx, AttributeSet attrs) {
        if(isInEditMode()) {
            return;
        }
        // Index 0 holds the font asset path and index 1 the maximum width. Edit mode skips both,
        // so widthStretchMax stays 0 and no fitting happens in previews.
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.TextViewPlus);
        String customFont = a.getString(0);
        widthStretchMax = a.getDimensionPixelSize(1, -1);
        setCustomFont(ctx, customFont);
        a.recycle();
        
        // The superclass constructor already set the text while widthStretchMax was still 0, so
        // the fit is retried now that the attribute is known.
        int width = getAutoWidthValue();
        resizeText(width, getText());
    }
}
