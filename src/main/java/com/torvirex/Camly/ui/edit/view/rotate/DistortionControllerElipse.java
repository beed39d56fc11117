/*
 * Drives ellipse distortion filters on a DiatortionView, with positions given as fractions of the
 * touched view's size. Each gesture edits the newest filter in the view's stack. On lift, a fresh
 * filter is appended, so the finished ellipse stays and the next gesture stacks another one.
 * onTouch needs a filter, which init() creates, so init() must run before touches. An optional
 * finger hint, switched on by a SettingsApp flag, loops on the main thread and drags a temporary
 * ellipse; the first touch turns the flag off and replaces the hint with a normal filter. The hint
 * casts the view to FrameLayout and looks up help_view and gl_surface_view inside it.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.gpufilters.GPUImageElipsFilter;
import com.torvirex.camlypro.R;

public class DistortionControllerElipse implements DistortionController{
    private DiatortionView diatortionView;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the hint is running; it also acts as the stop flag that
     * AnimationRunnable checks before reposting itself.
     */
    private Runnable runnable;

    private float TOUCH_SLOP = 0.03f;

    private GPUImageElipsFilter filter;
    /**
     * Down point in pixels; it is converted to fractions only on move, using the view's size at
     * that moment.
     */
    private float startX = 0;
    private float startY = 0;

    public DistortionControllerElipse(DiatortionView diatortionView) {
        this.diatortionView = diatortionView;
    }

    /**
     * Replaces the view's last filter with a hint filter and runs the first frame immediately;
     * nothing happens if the finger hint setting is off.
     */
    public void animate(){
        if (new SettingsApp(((View)diatortionView).getContext()).getFingerAnimation()) {
            diatortionView.removeLast();
            filter = new GPUImageElipsFilter();
            diatortionView.addFilter(filter);
            diatortionView.updateFilterGroup();

            runnable = new AnimationRunnable();
            runnable.run();
        }
    }

    /**
     * Clearing runnable also stops a frame that is already running from reposting itself.
     */
    public void canceAnimation(){
        if (runnable != null) {
            filter = null;
            handler.removeCallbacks(runnable);
            runnable = null;
            // init() drops the hint pair with its own removeLast
            init();

            if (diatortionView instanceof FrameLayout)
                ((FrameLayout) diatortionView).findViewById(R.id.help_view).setVisibility(View.GONE);
        }
    }

    @Override
    public void init(){
        diatortionView.removeLast();

        createNewFilter();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first touch during the hint turns the hint off in settings permanently.
        if (runnable != null){
            new SettingsApp(v.getContext()).setFingerAnimation(false);
        }
        // Runs on every touch, but does nothing once the hint has stopped.
        canceAnimation();

        if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
            startX = event.getX();
            startY = event.getY();
            filter.setPosition(0f,0f,0f,0f);
            diatortionView.requestRender();
        }
        if ( event.getAction() == MotionEvent.ACTION_MOVE  ) {
            float startPercentX = startX / v.getWidth();
            float startPercentY = startY / v.getHeight();

            float endPercentX = event.getX() / v.getWidth();
            float endPercentY = event.getY() / v.getHeight();

            filter.setPosition(startPercentX, startPercentY, endPercentX, endPercentY);
            diatortionView.requestRender();
        }

        // The edited filter stays in the stack, and a fresh all-zero filter becomes the target of
        // the next gesture.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            createNewFilter();
            startX = 0;
            startY = 0;
        }

        return true;
    }

    /**
     * Appends rather than replaces, and the filter group is rebuilt and redrawn at once.
     */
    private void createNewFilter(){
        filter = new GPUImageElipsFilter();
        filter.setPosition(0f,0f,0f,0f);
        diatortionView.addFilter(filter);
        diatortionView.updateFilterGroup();
        diatortionView.requestRender();
    }

    // Loops the finger hint, dragging the ellipse out and back while reposting itself
    private class AnimationRunnable implements Runnable {
        private long startTime = -1L;

        @Override
        public void run() {
            // The timeline repeats every 7000 ms: 500 ms hold at the start, a 3000 ms drag out, a
            // 500 ms hold at the end, then a 3000 ms drag back.
            View helpView = ((FrameLayout) diatortionView).findViewById(R.id.help_view);
            helpView.setVisibility(View.VISIBLE);

            int parentWidth = ((FrameLayout) helpView.getParent()).getWidth();
            int parentHeight = ((FrameLayout) helpView.getParent()).getHeight();

            View view = ((FrameLayout) diatortionView).findViewById(R.id.gl_surface_view);
            int widthGlsl = view.getWidth();
            int heightGlsl = view.getHeight();

            // The help view is aligned with the GL surface's top-left corner, assuming the surface
            // is centred in the parent.
            int basePaddingLeft = (parentWidth - widthGlsl) / 2;
            int basePaddingTop = (parentHeight - heightGlsl) / 2;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) helpView.getLayoutParams();
            lp.leftMargin = basePaddingLeft;
            lp.topMargin = basePaddingTop;

            final int waitTime = 500;
            final int dragOutTime = 3000;
            final int holdTime = 500;
            final int dragBackTime = 3000;
            final PointF start = new PointF(0.1f, 0.1f);
            final PointF end = new PointF(0.9f, 0.9f);

            if (filter == null){
                diatortionView.removeLast();
                filter = new GPUImageElipsFilter();
                diatortionView.addFilter(filter);
                diatortionView.updateFilterGroup();
            }

            if (startTime == -1)
                startTime = System.currentTimeMillis();

            double percent = 0;
            int allTime = 7000;
            long deltaTime = (System.currentTimeMillis() - startTime) % allTime;

            if (deltaTime >= 0 && deltaTime < waitTime){
                helpView.setBackgroundResource(R.drawable.finger1);
            }

            if (deltaTime >= waitTime && deltaTime < waitTime + dragOutTime){
                // For example, at deltaTime 2000, percent is 1500/3000 = 0.5, which puts the point
                // at 0.1 + 0.8*0.5 = 0.5 of the surface.
                percent = 1 * (deltaTime - waitTime) % dragOutTime / (double)dragOutTime;
                helpView.setBackgroundResource(R.drawable.finger2);
            }

            if (deltaTime >= (waitTime+dragOutTime) && deltaTime < (waitTime+dragOutTime+holdTime)){
                percent = 1;
                helpView.setBackgroundResource(R.drawable.finger2);
            }

            if (deltaTime >= (waitTime+dragOutTime+holdTime) && deltaTime < allTime){
                percent = 1 * (deltaTime - waitTime - dragOutTime - holdTime) % dragBackTime / (double)dragBackTime;
                percent = 1 - percent;
                helpView.setBackgroundResource(R.drawable.finger2);
            }

            // The offset is added to the base margins; with a 1000-pixel-wide surface and percent
            // 0.5, leftMargin grows by 500.
            lp.leftMargin += (int)((start.x + (end.x - start.x) * percent) * widthGlsl);
            lp.topMargin += (int)((start.y + (end.y - start.y) * percent) * heightGlsl);

            // Right and bottom margins are set to match, so the help view keeps its own size as it
            // moves.
            lp.bottomMargin = parentHeight - lp.topMargin - helpView.getHeight();
            lp.rightMargin = parentWidth - lp.leftMargin - helpView.getWidth();

            float offsetX = (float)(start.x + (end.x - start.x) * percent);
            float offsetY = (float)(start.y + (end.y - start.y) * percent);
            filter.setPosition(start.x, start.y, offsetX, offsetY);
            diatortionView.requestRender();

            // Reposts itself with no delay, so a frame runs on every pass of the main loop until
            // canceAnimation clears runnable.
            if (runnable != null)
                handler.post(this);

            helpView.setLayoutParams(lp);
            helpView.requestLayout();
            ((FrameLayout)helpView.getParent()).requestLayout();
        }
    }
}
