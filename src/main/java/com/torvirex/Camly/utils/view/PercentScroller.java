/*
 * Keeps one clamped value and draws it as a line with countItems + 1 ticks, a fill and a thumb,
 * inset by padding at both ends. Touches turn the finger's x into a fraction of the inset scale
 * and pass it through setPercent. Clamping and the listener call therefore apply to touch and code
 * alike.
 */
package com.torvirex.Camly.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal scale for one value in [0, 1], dragged with the finger. A centred scroller
 * (the default) has its neutral point at 0.5 and fills from the centre; a from-zero scroller
 * has it at 0 and fills from the left. Every change, by touch or by setPercent, goes to the
 * listener.
 */
public class PercentScroller extends View {

    public interface Listener {
        void onPercentChanged(double percent01);
    }

    private Listener listener;
    /**
     * Always within [0, 1] once setPercent has run; it starts at the centred neutral point.
     */
    private double percent = 0.5;
    /**
     * Number of intervals between ticks: 10 draws 11 ticks, and 0 or less draws none.
     */
    private int countItems = 10;
    private boolean fromZero = false;

    private final Paint paintLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The 16dp inset on each side keeps the thumb fully visible at 0 and at 1.
     */
    private final float padding;
    private final float thumbRadius;

    public PercentScroller(Context context) {
        this(context, null);
    }

    public PercentScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PercentScroller(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        padding = 16 * dp;
        thumbRadius = 8 * dp;
        paintLine.setColor(Color.GRAY);
        paintLine.setStrokeWidth(dp);
        paintFill.setColor(Color.WHITE);
        paintFill.setStrokeWidth(3 * dp);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public double getPercent() {
        return percent;
    }

    /**
     * The listener is called on every call, even when the clamped value is unchanged.
     */
    public void setPercent(double percent) {
        this.percent = Math.min(1, Math.max(0, percent));
        invalidate();
        if (listener != null) {
            listener.onPercentChanged(this.percent);
        }
    }

    public void setCountItems(int countItems) {
        this.countItems = countItems;
        invalidate();
    }

    public void setFromZero(boolean fromZero) {
        this.fromZero = fromZero;
        invalidate();
    }

    public boolean isFromZero() {
        return fromZero;
    }

    /**
     * The minimum of 1 keeps the touch division from dividing by zero or flipping sign when the
     * view is narrower than both paddings.
     */
    private float getScaleWidth() {
        return Math.max(1, getWidth() - 2 * padding);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float y = getHeight() / 2f;
        float width = getScaleWidth();
        canvas.drawLine(padding, y, padding + width, y, paintLine);
        // The countItems > 0 test stops the tick loop from dividing by zero.
        for (int i = 0; i <= countItems && countItems > 0; i++) {
            float x = padding + width * i / countItems;
            canvas.drawLine(x, y - thumbRadius / 2, x, y + thumbRadius / 2, paintLine);
        }
        // In a centred scroller with percent below 0.5 the fill runs leftward from the centre to
        // the thumb.
        float start = padding + (fromZero ? 0 : width / 2);
        float thumb = padding + (float) (width * percent);
        canvas.drawLine(start, y, thumb, y, paintFill);
        canvas.drawCircle(thumb, y, thumbRadius, paintFill);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            if (getParent() != null) {
                // While the finger is down the parent may not steal the gesture for its own
                // scrolling; on UP it may again.
                getParent().requestDisallowInterceptTouchEvent(action != MotionEvent.ACTION_UP);
            }
            // With padding 16 and a 328-pixel scale, x = 180 gives (180 - 16) / 328 = 0.5, and x =
            // 0 gives a negative value that setPercent clamps to 0.
            setPercent((event.getX() - padding) / getScaleWidth());
        }
        // Returns true for every action when enabled, so the view keeps getting the rest of the
        // gesture.
        return true;
    }
}
