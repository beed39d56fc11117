/*
 * Adapts the gesture callbacks inherited from RotateController to a PaintGestureListener: the
 * rotation angle goes from radians to degrees, and the scale factor and scroll distances pass
 * straight through. Each callback returns true whatever the listener returns. setListener must run
 * before the first gesture, since listener is used without a null check.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import android.content.Context;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.torvirex.Camly.ui.edit.view.scale.RotateController;

public class PaintGestureController extends RotateController {

    private PaintGestureListener listener;

    public void setListener(PaintGestureListener listener) {
        this.listener = listener;
    }

    public PaintGestureController(Context context) {
        super(context);
    }

    @Override
    public void onRotation(double angle, Point p1, Point p2) {
        double newangle = Math.toDegrees(angle);

        listener.onRotation(newangle, p1, p2);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // ScaleGestureDetector reports the change since the previous scale event, not the total,
        // so the listener has to accumulate it.
        float k = detector.getScaleFactor();
        listener.onScale(k);

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        listener.onScroll(e1, e2, distanceX, distanceY);

        return true;
    }

    public interface PaintGestureListener {
        boolean onRotation(double angle, Point p1, Point p2);
        boolean onScale(float k);
        boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);
    }
}
