/*
 * Narrows MatrixController so that each touch sequence does only one of move, scale or rotate.
 * onTouchEvent watches raw events before handing them on. The first down records anchor points.
 * Moves past touchSlop choose a State from the pointer count and the direction of movement. The
 * last finger up or a cancel resets everything. The inherited gesture callbacks then act only when
 * their State matches. The *Force variants skip that check but still obey isMatrixEditEnable.
 */
package com.torvirex.Camly.ui.edit.view.size.controller;

import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.torvirex.Camly.utils.Utils;

public class MatrixControllerSingleAction extends MatrixController {

    /**
     * Stays none until a move passes touchSlop, and stays fixed after that until onTouchUp resets
     * it.
     */
    private State state = State.none;

    enum State {
        move,
        scale,
        rotate,
        none
    }

    /**
     * Anchors taken at touch down, in view pixels. They are not updated during moves, so distances
     * add up from where the finger landed.
     */
    private PointF lastPoint1 = null;
    private PointF lastPoint2 = null;

    /**
     * Distance in pixels that a finger must travel from its anchor before an action is chosen.
     */
    private float touchSlop = 15;


    public MatrixControllerSingleAction(Context context) {
        super(context);
    }

    @Override
    public void onRotation(double angle, Point p1, Point p2) {
        if(state == State.rotate) {
            super.onRotation(angle, p1, p2);
        }
    }

    /**
     * Rotates whatever the current state is.
     */
    public void onRotationForce(double angle, Point p1, Point p2) {
        super.onRotation(angle, p1, p2);
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (state != State.scale) {
            return false;
        } else {
            return super.onScale(detector);
        }
    }

    public boolean onScaleForce(ScaleGestureDetector detector) {
        return super.onScale(detector);
    }

    @Override
    public void onScale(float scaleFactorX, float scaleFactorY) {
        if (state == State.scale) {
            super.onScale(scaleFactorX, scaleFactorY);
        }
    }

    public void onScaleForce(float scaleFactorX, float scaleFactorY) {
        super.onScale(scaleFactorX, scaleFactorY);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if(state != State.move) {
            return false;
        } else {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN //
                || motionEvent.getAction() == MotionEvent.ACTION_POINTER_DOWN //
                || motionEvent.getAction() == MotionEvent.ACTION_POINTER_DOWN //
                || motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_DOWN //
        ) {
            onTouchDown(motionEvent);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_MOVE //
                || motionEvent.getAction() == MotionEvent.ACTION_SCROLL) {
            onTouchMove(motionEvent);
        }

        if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL //
                || motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE //
                || motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP //
                || motionEvent.getAction() == MotionEvent.ACTION_UP //
                || motionEvent.getAction() == MotionEvent.ACTION_POINTER_UP //
                || motionEvent.getAction() == MotionEvent.ACTION_POINTER_2_UP //
        ) {
            onTouchUp(motionEvent);
        }

        return super.onTouchEvent(motionEvent);
    }

    /**
     * Anchors are recorded only while no action is chosen. Each one is set once: lastPoint1 from
     * the first pointer, and lastPoint2 as soon as a second pointer is present.
     */
    private void onTouchDown(MotionEvent event) {

        if (this.state == State.none) {

            if (lastPoint1 == null) {
                lastPoint1 = new PointF();
                lastPoint1.set(event.getX(0), event.getY(0));
            }

            if (lastPoint2 == null && event.getPointerCount() >= 2) {
                lastPoint2 = new PointF();
                lastPoint2.set(event.getX(1), event.getY(1));
            }
        }

    }

    /**
     * The state can only move away from none here. After that, later moves have no effect until a
     * reset.
     */
    private void onTouchMove(MotionEvent event) {
        if (this.state == State.none) {

            if (event.getPointerCount() == 1) {
                // если разница координат между последней и пришедшей точкой больше порога,
                // переходим в состояние move

                final float dx = lastPoint1.x - event.getX(0);
                final float dy = lastPoint1.y - event.getY(0);

                final double d = Utils.vectorLength(new double[]{dx, dy});

                // For example, dx 9 and dy 12 give exactly 15, which does not pass the slop. A
                // move of 16 switches to move.
                if (d > touchSlop) {
                    this.state = State.move;
                }
            }


            // Each finger's direction of travel is compared with the line running to the other
            // finger's anchor. If both fingers pass the slop, the second block runs last and its
            // result wins.
            if (event.getPointerCount() >= 2) {

                double[] lastPointsVector = new double[2];
                double[] pointsVector = new double[2];

                double[] d = new double[2];
                double l;

                /*
                    Для выполнения единого жеста идет проверка направления движения пальцев
                    относительно линии между ними: чем больше перпендикулярность, тем мы ближе к повороту,
                    чем меньше, тем больше шанс масштабировать
                */

                {
                    d[0] = (lastPoint1.x - event.getX(0));
                    d[1] = (lastPoint1.y - event.getY(0));
                    l = Utils.vectorLength(d);
                    if (l > touchSlop) {
                        lastPointsVector[0] = (lastPoint2.x - lastPoint1.x);
                        lastPointsVector[1] = (lastPoint2.y - lastPoint1.y);

                        pointsVector[0] = (event.getX(0) - lastPoint1.x);
                        pointsVector[1] = (event.getY(0) - lastPoint1.y);

                        lastPointsVector = Utils.vectorNormal(lastPointsVector);
                        pointsVector = Utils.vectorNormal(pointsVector);

                        double dm = Utils.vectorAngleCos(lastPointsVector, pointsVector);

                        // 0.707106 is cos 45°. Travel within 45° of the line between the fingers
                        // counts as scale; a finger moving straight along it gives |cos| = 1.
                        // Travel closer to perpendicular, such as cos 0, counts as rotate.
                        if (Math.abs(dm) > 0.707106) {
                            state = State.scale;
                        } else {
                            state = State.rotate;
                        }
                    }

                }

                {
                    d[0] = (lastPoint2.x - event.getX(1));
                    d[1] = (lastPoint2.y - event.getY(1));
                    l = Utils.vectorLength(d);
                    if (l > touchSlop) {
                        lastPointsVector[0] = (lastPoint1.x - lastPoint2.x);
                        lastPointsVector[1] = (lastPoint1.y - lastPoint2.y);

                        pointsVector[0] = (event.getX(1) - lastPoint2.x);
                        pointsVector[1] = (event.getY(1) - lastPoint2.y);

                        lastPointsVector = Utils.vectorNormal(lastPointsVector);
                        pointsVector = Utils.vectorNormal(pointsVector);

                        double dm = Utils.vectorAngleCos(lastPointsVector, pointsVector);

                        if (Math.abs(dm) > 0.707106) {
                            state = State.scale;
                        } else {
                            state = State.rotate;
                        }
                    }
                }


            }

        }

    }

    private void onTouchUp(MotionEvent event) {
        // On ACTION_UP the lifting pointer is still counted, so this resets only when the last
        // finger leaves or the sequence is cancelled. Lifting one of two fingers keeps the chosen
        // action.
        if (event.getPointerCount() <= 1 || event.getAction() == MotionEvent.ACTION_CANCEL) {
            this.state = State.none;
            lastPoint1 = null;
            lastPoint2 = null;
        }
    }

    /**
     * Does the same reset as onTouchUp, without checking the event.
     */
    private void setStateNone() {
        this.state = State.none;
        lastPoint1 = null;
        lastPoint2 = null;
    }

}
