/*
 * Turns forwarded touch events into a delayed long-press callback: a down event schedules
 * onLongPress on the main looper after the delay, while moving beyond the slop radius, lifting,
 * cancelling or an outside touch removes the pending callback.
 */
package com.torvirex.Camly.ui.edit.view.filter.applay;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.MotionEvent;

public abstract class LongClickListener {
    private static final float TOUCH_SLOP_RADIUS = 8;

    private float touchSlopRadius = 2;
    private int delay = 200;
    private Handler handler;
    private PointF startPoint;
    private Runnable runnable;
    private Context context;

    public LongClickListener(Context context) {
        handler = new Handler(Looper.getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                onLongPress();
            }
        };
        this.context = context;
        if (context != null) {
            // The 8 dp radius is scaled by display density, for example to 16 pixels at density
            // 2.0; with a null Context the 2 pixel fallback stays.
            touchSlopRadius = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    TOUCH_SLOP_RADIUS,
                    context.getResources().getDisplayMetrics());
        }
    }

    public LongClickListener(Context context, int delay) {
        this(context);
        this.delay = delay;
    }

    public void onTouch(MotionEvent event) {
        if ((event == null) || (handler == null) || (runnable == null)) {
            return;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Removing first keeps at most one callback queued when presses follow each other.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
            startPoint = new PointF(event.getX(), event.getY());
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            double distance = distanceTo(startPoint, event.getX(), event.getY());
            if (distance > touchSlopRadius) {
                handler.removeCallbacks(runnable);
            }
        }
        if ((event.getAction() == MotionEvent.ACTION_UP) ||
                (event.getAction() == MotionEvent.ACTION_CANCEL) ||
                (event.getAction() == MotionEvent.ACTION_OUTSIDE)) {
            handler.removeCallbacks(runnable);
        }
    }

    protected abstract void onLongPress();

    /**
     * Applies only to presses that start afterwards; an already posted callback keeps the delay it
     * was scheduled with.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    private double distanceTo(PointF startPoint, float x, float y) {
        // Without a recorded down point the distance is zero, so a move never cancels the press.
        if (startPoint == null) {
            return 0;
        }
        return Math.sqrt((startPoint.x - x) * (startPoint.x - x)
                + (startPoint.y - y) * (startPoint.y - y));
    }
}
