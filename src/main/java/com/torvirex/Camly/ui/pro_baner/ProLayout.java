/*
 * Lays out exactly two children. Child 0, the pager, gets a box with the 1220×1160 ratio, no
 * larger than that. Child 1, the texts view, gets its natural size and sits below the pager in
 * portrait and to its right in landscape. onLayout first measures the texts view without limits
 * and gives the remaining space to calculatePagerSize. It then measures both children to exactly
 * their rectangles and places them.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ProLayout extends ViewGroup {
    
    private int MAX_PAGER_WIDTH = 1220;
    private int MAX_PAGER_HEIGNT = 1160;

    public ProLayout(Context context) {
        super(context);
    }

    public ProLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int H = b - t;
        final int W = r - l;

        final boolean isPorteret;
        // A square area counts as landscape.
        if (W < H) {
            isPorteret = true;
        } else {
            isPorteret = false;
        }

        View pager = getChildAt(0);
        View texts = getChildAt(1);

        //measure for get size
        {
            // UNSPECIFIED specs let the texts view report its full natural width and height, which
            // are then reserved.
            int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            texts.measure(widthSpec, heightSpec);
        }
        
        int minWidth = texts.getMeasuredWidth();
        int minHeight = texts.getMeasuredHeight();

        // Portrait takes the text height out of the height. Landscape takes the text width out of
        // the width.
        if (isPorteret) {
            int inputWidth = W;
            int inputHeight = H - minHeight;

            Rect pagerRect = calculatePagerSize(inputWidth, inputHeight);
            // The text block shares the pager's left and right edges and sits directly under it.
            Rect textsRect = new Rect(pagerRect.left, pagerRect.bottom, pagerRect.right, pagerRect.bottom + minHeight);
            measureChild(pager, pagerRect);
            measureChild(texts, textsRect);

            pager.layout(pagerRect.left, pagerRect.top, pagerRect.right, pagerRect.bottom);
            texts.layout(textsRect.left, textsRect.top, textsRect.right, textsRect.bottom);

        } else {
            int inputWidth = W - minWidth;
            int inputHeight = H;

            Rect pagerRect = calculatePagerSize(inputWidth, inputHeight);
            // The text block shares the pager's top and bottom and sits directly to its right.
            Rect textsRect = new Rect(pagerRect.right, pagerRect.top, pagerRect.right + minWidth, pagerRect.bottom);
            measureChild(pager, pagerRect);
            measureChild(texts, textsRect);

            pager.layout(pagerRect.left, pagerRect.top, pagerRect.right, pagerRect.bottom);
            texts.layout(textsRect.left, textsRect.top, textsRect.right, textsRect.bottom);
        }
    }

    /**
     * Example: input 1080×1500 caps to 1080×1160. The 1220×1160 box scales by 1080/1220 to about
     * 1080×1027 and is centred vertically, giving (0,66,1080,1093). diffY is (1500-1160)/2 = 170,
     * so the pager rect is (0,236,1080,1263).
     */
    private Rect calculatePagerSize(int inputWidth, int inputHeight) {
        int outputWidth = Math.min(inputWidth, MAX_PAGER_WIDTH);
        int outputHeight = Math.min(inputHeight, MAX_PAGER_HEIGNT);
        
        RectF inS = new RectF(0, 0, outputWidth, outputHeight);
        RectF outS = new RectF(0, 0, MAX_PAGER_WIDTH, MAX_PAGER_HEIGNT);
        
        Matrix matrix = new Matrix();
        matrix.setRectToRect(outS, inS, Matrix.ScaleToFit.CENTER);
        
        matrix.mapRect(outS);
        
        Rect result = new Rect((int) outS.left, (int) outS.top, (int) outS.right, (int) outS.bottom);
        
        // Half the space cut off by the caps is added back as an offset, which centres the capped
        // area inside the input area.
        int diffX = (inputWidth-outputWidth)/2;
        int diffY = (inputHeight-outputHeight)/2;

        if(diffX>0) {
            result.left+=diffX;
            result.right+=diffX;
        }
        
        if(diffY>0) {
            result.top+=diffY;
            result.bottom+=diffY;
        }
        return result;
    }

    /**
     * EXACTLY specs force the child to the rectangle's size, whatever it measured before.
     */
    private void measureChild(View child, Rect rect) {
        int widthSpec = MeasureSpec.makeMeasureSpec(rect.width(), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(rect.height(), MeasureSpec.EXACTLY);
        child.measure(widthSpec, heightSpec);
    }
}
