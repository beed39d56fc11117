/*
 * Splits a touch stream into pinch scaling, one-finger gestures and two-finger rotation, each
 * delivered to callbacks a subclass overrides. onTouchEvent passes every event to the scale
 * detector, then to the rotation tracker, then to the gesture detector. The tracker keeps the
 * previous line angle between calls, so every event has to go through onTouchEvent for the
 * rotation steps to stay continuous.
 */
package com.torvirex.Camly.ui.edit.view.scale;

import android.content.Context;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Turns touches into three gestures: scroll (one finger drag), scale (pinch) and rotation (the
 * turn of the line between two fingers). Subclasses override the callbacks they need; feed it
 * with onTouchEvent.
 */
public class RotateController extends GestureDetector.SimpleOnGestureListener
        implements ScaleGestureDetector.OnScaleGestureListener {

    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;
    /**
     * Set once a baseline angle exists for the current two-finger contact; lastAngle is meaningful
     * only while it is true.
     */
    private boolean isRotating = false;
    private double lastAngle;

    public RotateController(Context context) {
        gestureDetector = new GestureDetector(context, this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        scaleGestureDetector.onTouchEvent(event);
        trackRotation(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Reports the angle (radians) the two-finger line turned since the last event.
     */
    private void trackRotation(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() < 2 || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Any finger lifting, even with others still down, drops the baseline, and the next
            // move starts a new one instead of jumping.
            isRotating = false;
            return;
        }
        Point p1 = new Point((int) event.getX(0), (int) event.getY(0));
        Point p2 = new Point((int) event.getX(1), (int) event.getY(1));
        double angle = Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0));
        // The first two-finger event, usually ACTION_POINTER_DOWN, only records the baseline.
        if (isRotating && action == MotionEvent.ACTION_MOVE) {
            double diff = angle - lastAngle;
            // atan2 jumps between +π and -π; wrapping keeps the step small, e.g. last 3.1 and now
            // -3.1 gives -6.2, plus 2π, about 0.08.
            if (diff > Math.PI) diff -= 2 * Math.PI;
            if (diff < -Math.PI) diff += 2 * Math.PI;
            if (diff != 0) {
                onRotation(diff, p1, p2);
            }
        }
        isRotating = true;
        lastAngle = angle;
    }

    public void onRotation(double angle, Point p1, Point p2) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // True marks the event handled, so each scale factor is measured from the previous event
        // rather than accumulated.
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
