/*
 * Lets the user drag a straight anaglyph shift band from one of four directions, and shows a
 * looping finger hint until the first touch. Between gestures the group ends in a plain
 * `GPUImageFilter` placeholder. The first MOVE past the slop picks a direction and swaps the
 * placeholder for the matching directional filter. Later moves update that filter's center, shift
 * and band. On release the filter reference is dropped and a new placeholder is appended, so the
 * finished distortion stays in the group. The hint animation shares the same filter field and
 * handler and is stopped by `canceAnimation()`.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortion;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionBotomFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionLeftFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionRightlFilter;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifDistortionTopFilter;
import com.torvirex.camlypro.R;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

public class DistortionControllerLineAnaglif implements DistortionController {

    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the hint animation runs; the runnable reposts itself only while this is
     * set.
     */
    private Runnable runnable;

    /**
     * Gesture direction codes. `state` stays `STATE_NONE` until a drag passes the slop, then keeps
     * its value until release.
     */
    private int STATE_NONE = 0;
    private int STATE_RIGHT = 1;
    private int STATE_LEFT = 2;
    private int STATE_TOP = 3;
    private int STATE_BOTTOM = 4;

    private DiatortionView diatortionView;

    /**
     * Minimum drag, as a fraction of the view size, before a direction is chosen.
     */
    private float TOUCH_SLOP = 0.03f;
    private float startX = 0, startY = 0;

    private int state = STATE_NONE;

    /**
     * Null between gestures. The first move that locks a direction creates the matching subclass,
     * so `null` means "placeholder still in place".
     */
    private GPUImageAnaglifDistortion filter;

    public DistortionControllerLineAnaglif(DiatortionView diatortionView) {
        this.diatortionView = diatortionView;
    }

    public void animate() {
        // The hint runs only while the stored setting is on; `onTouch` switches it off on the
        // first touch during the animation.
        if (new SettingsApp(((View)diatortionView).getContext()).getShiftChannelAnimation()) {
            diatortionView.removeLast();
            filter = new GPUImageAnaglifDistortionLeftFilter();
            diatortionView.addFilter(filter);
            diatortionView.updateFilterGroup();
            runnable = new AnimationRunnable();
            // Runs the first frame now; the runnable posts each later frame to the main handler.
            runnable.run();
        }
    }

    public void canceAnimation() {
        if (runnable != null) {
            filter = null;
            handler.removeCallbacks(runnable);
            runnable = null;
            // init() drops the hint pair with its own removeLast
            init();
            if (diatortionView instanceof FrameLayout) {
                ((FrameLayout) diatortionView).findViewById(R.id.help_view).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void init() {
        // Swaps whatever was last in the group for a plain pass-through filter, which the first
        // directional filter of the next gesture will replace.
        diatortionView.removeLast();
        diatortionView.addFilter(new GPUImageFilter());
        diatortionView.updateFilterGroup();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (runnable != null) {
            new SettingsApp(v.getContext()).setShiftChannelAnimation(false);
        }
        // Has no effect unless the hint is running, so it is safe to call on every event.
        canceAnimation();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            state = STATE_NONE;
        }



        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float startPercentX = startX / v.getWidth();
            float startPercentY = startY / v.getHeight();
            float endPercentX = event.getX() / v.getWidth();
            float endPercentY = event.getY() / v.getHeight();
            // Differences are start minus current, so moving the finger left or up gives positive
            // values.
            float ratioX = startPercentX - endPercentX;
            float ratioY = startPercentY - endPercentY;
            // Keeps each drag within ±0.5 of the view, for example a drag from 0.8 to 0.1 gives
            // 0.7, clamped to 0.5.
            ratioX = Math.signum(ratioX) * Math.min(Math.abs(ratioX), 0.5f);
            ratioY = Math.signum(ratioY) * Math.min(Math.abs(ratioY), 0.5f);

            // Direction is chosen once per gesture. Y is tested after X, so if both pass the slop
            // in the same event, the vertical direction wins.
            if (state == STATE_NONE) {
                if (Math.abs(ratioX) > TOUCH_SLOP) {
                    // A leftward drag (positive ratioX) selects `STATE_RIGHT`, and a rightward one
                    // selects `STATE_LEFT`.
                    state = ratioX > 0 ? STATE_RIGHT : STATE_LEFT;
                }
                if (Math.abs(ratioY) > TOUCH_SLOP) {
                    state = ratioY > 0 ? STATE_BOTTOM : STATE_TOP;
                }
            }

            Log.e("asdfs", state+" - "+ratioX+"    "+startPercentX);

            if (state == STATE_RIGHT) {
                // Replaces the placeholder only once; later moves in this gesture reuse the same
                // filter.
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionRightlFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                float distance = ratioX;
                // Example: a drag from x 0.6 to 0.4 at y 0.5 gives distance 0.2, center max(0.6,
                // 0.5) = 0.6, shift 0.02 and band 0.3–0.7.
                filter.setOrtogonalCenter(Math.max(startPercentX, 0.5f));
                filter.setShift(distance * 0.1f);
                filter.setArea(endPercentY - distance, endPercentY + distance);
                diatortionView.requestRender();
            }

            if (state == STATE_LEFT) {
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionLeftFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                float distance = ratioX;
                // Uses the minimum with 0.5 here, while the right state uses the maximum, so each
                // side's center stays on its own half.
                filter.setOrtogonalCenter(Math.min(startPercentX, 0.5f));
                filter.setShift(distance * 0.1f);
                filter.setArea(endPercentY - distance, endPercentY + distance);
                diatortionView.requestRender();
            }

            if (state == STATE_BOTTOM) {
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionBotomFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                float distance = ratioY;
                // The vertical states mirror the horizontal ones, using ratioY for size and
                // endPercentX for the band center.
                filter.setOrtogonalCenter(Math.max(startPercentY, 0.5f));
                filter.setShift(distance * 0.1f);
                filter.setArea(endPercentX - distance, endPercentX + distance);
                diatortionView.requestRender();
            }

            if (state == STATE_TOP) {
                if (filter == null) {
                    diatortionView.removeLast();
                    filter = new GPUImageAnaglifDistortionTopFilter();
                    diatortionView.addFilter(filter);
                    diatortionView.updateFilterGroup();
                }
                float distance = ratioY;
                filter.setOrtogonalCenter(Math.min(startPercentY, 0.5f));
                filter.setShift(distance * 0.1f);
                filter.setArea(endPercentX - distance, endPercentX + distance);
                diatortionView.requestRender();
            }
        }


        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // Clearing the filter keeps the finished distortion in the group. The appended
            // placeholder becomes the last filter, so the next gesture replaces it instead.
            filter = null;
            startX = 0;
            startY = 0;
            state = STATE_NONE;
            diatortionView.addFilter(new GPUImageFilter());
            diatortionView.updateFilterGroup();
        }
        return true;
    }

    private class AnimationRunnable implements Runnable {

        /**
         * -1 means no frame has run yet; the first frame stores the start time.
         */
        private long startTime = -1;
        @Override
        public void run() {
            View view = ((FrameLayout)diatortionView).findViewById(R.id.help_view);
            view.setVisibility(View.VISIBLE);
            int parentWidth = ((FrameLayout)view.getParent()).getWidth();
            int parentHeight = ((FrameLayout)view.getParent()).getHeight();

            View glsl = ((FrameLayout)diatortionView).findViewById(R.id.gl_surface_view);

            int widthGlsl = glsl.getWidth();
            int heightGlsl = glsl.getHeight();

            // Centers the GL surface within the hint's parent so the finger's coordinates line up
            // with the rendered image.
            int basePaddingLeft = (parentWidth-widthGlsl)/2;
            int basePaddingTop = (parentHeight-heightGlsl)/2;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
            lp.leftMargin = basePaddingLeft;
            lp.topMargin = basePaddingTop;

            long animationWaitTime = 500;
            long animationTimeRight = 3000;
            long animationTimeWaitRight = 500;
            long animationTimeLeft = 3000;

            // The finger moves horizontally across the vertical middle, from 10% to 50% of the
            // width.
            PointF startPoint = new PointF(0.1f, 0.5f);
            PointF endPoint = new PointF(0.5f, 0.5f);

            // Recreates the left filter if it was cleared, so the setters below have a target.
            if (filter == null) {
                diatortionView.removeLast();
                filter = new GPUImageAnaglifDistortionLeftFilter();
                diatortionView.addFilter(filter);
                diatortionView.updateFilterGroup();
            }


            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            // One loop takes 7000 ms: 500 ms pause, 3000 ms forward, 500 ms hold and 3000 ms back.
            long animationTime = animationWaitTime+animationTimeRight+animationTimeWaitRight+animationTimeLeft;
            long timer = (System.currentTimeMillis() - startTime);
            timer = timer % animationTime;

            // Starts just above zero, so the pause phase, which leaves it unchanged, still gives a
            // tiny non-zero distance.
            double position = 0.001;

            if (timer>=0 && timer<animationWaitTime) {
                view.setBackgroundResource(R.drawable.finger1);
            }

            if (timer>=animationWaitTime && timer<animationWaitTime+animationTimeRight) {
                position = ((double)((timer-animationWaitTime)%animationTimeRight))/animationTimeRight;
                view.setBackgroundResource(R.drawable.finger2);
            }

            if (timer>=animationWaitTime+animationTimeRight && timer<animationWaitTime+animationTimeRight+animationTimeWaitRight) {
                view.setBackgroundResource(R.drawable.finger2);
                position = 1;
            }


            if (timer>=animationWaitTime+animationTimeRight+animationTimeWaitRight && timer<animationWaitTime+animationTimeRight+animationTimeWaitRight+animationTimeLeft) {
                position = ((double)((timer-animationWaitTime-animationTimeRight-animationTimeWaitRight)%animationTimeLeft))/animationTimeLeft;
                // Return phase, with position falling from 1 back toward 0.
                position =1- position;
                view.setBackgroundResource(R.drawable.finger2);
            }

            // At position 0.5 the finger is at 0.1 + 0.4 * 0.5 = 0.3 of the GL width, plus the
            // centering offset.
            lp.leftMargin += (int)((startPoint.x+(endPoint.x-startPoint.x)*position)*widthGlsl);
            lp.topMargin += (int)((startPoint.y+(endPoint.y-startPoint.y)*position)*heightGlsl);
            lp.bottomMargin = parentHeight - lp.topMargin - view.getHeight();
            lp.rightMargin = parentWidth - lp.leftMargin - view.getWidth();


            // At position 0.5 this is 0.4 * 0.5 = 0.2, giving shift -0.02 and a band from 0.3 to
            // 0.7 around y 0.5.
            float distance = (float) ((endPoint.x - startPoint.x) * position);

            filter.setOrtogonalCenter(startPoint.x);
            filter.setShift(-distance * 0.1f);
            filter.setArea(endPoint.y - distance, endPoint.y + distance);

            diatortionView.requestRender();

            // Keeps the frame loop going only until `canceAnimation` nulls the field.
            if (runnable != null)
                handler.post(this);


            view.setLayoutParams(lp);
            view.requestLayout();
            ((FrameLayout)view.getParent()).requestLayout();
        }

    }

}
