/*
 * Lets the user drag out an elliptical anaglyph effect and shows a looping finger hint until the
 * first touch. Each gesture edits the filter held in `filter`. On DOWN it collapses the ellipse,
 * on MOVE it sends the normalized start and current points, and on release it appends a fresh
 * filter so the finished one stays in the group. `animate()` starts an `AnimationRunnable` that
 * reposts itself on the main-thread handler while `runnable` is non-null. `canceAnimation()`
 * clears that field to stop the chain, then rebuilds the editable filter through `init()`.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.gpufilters.GPUImageAnaglifElipsFilter;
import com.torvirex.camlypro.R;

public class DistortionControllerElipseAnaglif implements DistortionController {

    /**
     * Bound to the main looper so every animation frame and all view and margin changes run on the
     * UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while the hint animation is running; `AnimationRunnable` checks it before
     * reposting itself.
     */
    private Runnable runnable;

    private DiatortionView diatortionView;

    private float TOUCH_SLOP = 0.03f;
    private float startX = 0, startY = 0;

    /**
     * The filter the current gesture edits; `canceAnimation` sets it to null and `init` replaces
     * it.
     */
    private GPUImageAnaglifElipsFilter filter;

    public DistortionControllerElipseAnaglif(DiatortionView diatortionView) {
        this.diatortionView = diatortionView;
    }

    @Override
    public void init() {
        // Replaces the last filter in the group rather than stacking another one on top.
        diatortionView.removeLast();
        createNewFilter();
    }

    public void animate() {
        // Runs only while the stored setting allows the hint; `onTouch` turns the setting off on
        // the first touch during the animation.
        if (new SettingsApp(((View)diatortionView).getContext()).getShiftChannelAnimation()) {
            diatortionView.removeLast();
            filter = new GPUImageAnaglifElipsFilter();
            diatortionView.addFilter(filter);
            diatortionView.updateFilterGroup();
            runnable = new AnimationRunnable();
            // The first frame runs synchronously, and later frames come from the runnable's own
            // `handler.post`.
            runnable.run();
        }
    }

    /**
     * Does nothing unless the animation is running, so `onTouch` can call it on every event.
     */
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
    public boolean onTouch(View v, MotionEvent event) {
        // Clears the setting so the hint is not shown again once the user has interacted with it.
        if (runnable != null) {
            new SettingsApp(v.getContext()).setShiftChannelAnimation(false);
        }
        canceAnimation();
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            startX = event.getX();
            startY = event.getY();
            // Collapses the ellipse to a point so the new gesture starts from nothing.
            filter.setPosition(0, 0, 0, 0);
            diatortionView.requestRender();
        }

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Positions are sent as fractions of the view size, so a touch at 540 px in a 1080 px
            // view becomes 0.5.
            float startPercentX = startX / v.getWidth();
            float startPercentY = startY / v.getHeight();

            float endPercentX = event.getX() / v.getWidth();
            float endPercentY = event.getY() / v.getHeight();
            filter.setPosition(startPercentX, startPercentY, endPercentX, endPercentY);
            diatortionView.requestRender();
        }

        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            // Adds a new filter without removing the current one, so the shape just drawn stays
            // and the next gesture edits a fresh filter.
            createNewFilter();
            startX = 0;
            startY = 0;
        }
        return true;
    }

    private void createNewFilter(){
        filter = new GPUImageAnaglifElipsFilter();
        filter.setPosition(0, 0, 0, 0);
        diatortionView.addFilter(filter);
        diatortionView.updateFilterGroup();
        diatortionView.requestRender();
    }

    private class AnimationRunnable implements Runnable {

        /**
         * -1 marks that no frame has run yet; the first `run` stores the real start time.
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

            // Offset that centers the GL surface inside the hint view's parent; the finger
            // position is added on top of it.
            int basePaddingLeft = (parentWidth-widthGlsl)/2;
            int basePaddingTop = (parentHeight-heightGlsl)/2;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)view.getLayoutParams();
            lp.leftMargin = basePaddingLeft;
            lp.topMargin = basePaddingTop;

            long animationWaitTime = 500;
            long animationTimeRight = 3000;
            long animationTimeWaitRight = 500;
            long animationTimeLeft = 3000;


            PointF startPoint = new PointF(0.1f, 0.1f);
            PointF endPoint = new PointF(0.9f, 0.9f);

            // Recreates the filter if it was cleared, so `setPosition` below always has a target.
            if (filter == null) {
                diatortionView.removeLast();
                filter = new GPUImageAnaglifElipsFilter();
                diatortionView.addFilter(filter);
                diatortionView.updateFilterGroup();
            }


            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            }
            // One cycle takes 7000 ms: a 500 ms pause, 3000 ms moving forward, a 500 ms hold, then
            // 3000 ms moving back.
            long animationTime = animationWaitTime+animationTimeRight+animationTimeWaitRight+animationTimeLeft;
            long timer = (System.currentTimeMillis() - startTime);
            timer = timer % animationTime;

            double position = 0;

            if (timer>=0 && timer<animationWaitTime) {
                view.setBackgroundResource(R.drawable.finger1);
            }

            if (timer>=animationWaitTime && timer<animationWaitTime+animationTimeRight) {
                // Forward phase, for example timer 2000 gives (2000 - 500) / 3000 = 0.5.
                position = ((double)((timer-animationWaitTime)%animationTimeRight))/animationTimeRight;
                view.setBackgroundResource(R.drawable.finger2);
            }

            if (timer>=animationWaitTime+animationTimeRight && timer<animationWaitTime+animationTimeRight+animationTimeWaitRight) {
                view.setBackgroundResource(R.drawable.finger2);
                position = 1;
            }


            if (timer>=animationWaitTime+animationTimeRight+animationTimeWaitRight && timer<animationWaitTime+animationTimeRight+animationTimeWaitRight+animationTimeLeft) {
                position = ((double)((timer-animationWaitTime-animationTimeRight-animationTimeWaitRight)%animationTimeLeft))/animationTimeLeft;
                // Backward phase, so position falls from 1 to 0.
                position =1- position;
                view.setBackgroundResource(R.drawable.finger2);
            }

            // Moves the finger from 10% to 90% of the GL size. At position 0.5 that is 0.1 + 0.8 *
            // 0.5 = 0.5, or the middle.
            lp.leftMargin += (int)((startPoint.x+(endPoint.x-startPoint.x)*position)*widthGlsl);
            lp.topMargin += (int)((startPoint.y+(endPoint.y-startPoint.y)*position)*heightGlsl);
            // Sets the bottom and right margins so the hint keeps its own size while its top-left
            // corner moves.
            lp.bottomMargin = parentHeight - lp.topMargin - view.getHeight();
            lp.rightMargin = parentWidth - lp.leftMargin - view.getWidth();


            float offsetX = (float)(startPoint.x + (endPoint.x - startPoint.x) * position);
            float offsetY = (float)(startPoint.y + (endPoint.y - startPoint.y) * position);

            // The ellipse is anchored at (0.1, 0.1) and stretched to the finger's current point.
            filter.setPosition(startPoint.x, startPoint.y, offsetX, offsetY);
            diatortionView.requestRender();

            // Reposts only while the animation is live. After `canceAnimation` nulls the field,
            // the chain ends after this frame.
            if (runnable != null)
                handler.post(this);


            view.setLayoutParams(lp);
            view.requestLayout();
            ((FrameLayout)view.getParent()).requestLayout();
        }

    }

}
