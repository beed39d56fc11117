/*
 * Spins the wrapped drawable with a self-scheduled step. Each draw computes the angle from the
 * uptime clock and then schedules a step 50 ms later. The step invalidates this drawable and the
 * view, which draws again and so schedules the next step. The spinning lasts only as long as draws
 * keep happening.
 */
package com.torvirex.Camly.utils.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Loading placeholder: the waiter drawable turning about its centre, kept at its own size in the
 * middle of the bounds. The optional view is invalidated on each turn step as well.
 */
public class WaiterDrawable extends Drawable {

    private static final long STEP_MS = 50;
    /**
     * A 1200 ms turn at 50 ms steps gives 24 redraws per turn, about 15 degrees apart.
     */
    private static final long TURN_MS = 1200;

    private final Drawable waiter;
    private final View view;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            invalidateSelf();
            if (view != null) view.invalidate();
        }
    };

    public WaiterDrawable(Drawable waiter, View view) {
        this.waiter = waiter;
        this.view = view;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Caps the intrinsic size at the bounds. Without an intrinsic size it fills them:
        // intrinsic 48 in bounds 100 gives w = 48 and left = centerX - 24.
        int w = waiter.getIntrinsicWidth() > 0 ? Math.min(waiter.getIntrinsicWidth(), bounds.width()) : bounds.width();
        int h = waiter.getIntrinsicHeight() > 0 ? Math.min(waiter.getIntrinsicHeight(), bounds.height()) : bounds.height();
        int left = bounds.centerX() - w / 2;
        int top = bounds.centerY() - h / 2;
        waiter.setBounds(left, top, left + w, top + h);

        // The angle comes from the clock, not a frame count, so late frames do not slow the turn.
        // At uptime 1500, 300 / 1200 of 360 gives 90 degrees.
        float angle = 360f * (SystemClock.uptimeMillis() % TURN_MS) / TURN_MS;
        canvas.save();
        canvas.rotate(angle, bounds.exactCenterX(), bounds.exactCenterY());
        waiter.draw(canvas);
        canvas.restore();

        // Unscheduling first leaves only one pending step, however often draw runs.
        unscheduleSelf(step);
        scheduleSelf(step, SystemClock.uptimeMillis() + STEP_MS);
    }

    @Override
    public void setAlpha(int alpha) {
        waiter.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        waiter.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reports translucent whatever the waiter's own opacity, because the rotated picture need
        // not cover the bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
