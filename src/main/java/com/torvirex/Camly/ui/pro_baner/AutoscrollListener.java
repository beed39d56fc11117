/*
 * Advances a ViewPager by one page every 3000 ms through a Runnable that reposts itself on a
 * Handler, and pauses while the user drags or the pager settles. The constructor schedules the
 * first advance, and scroll-state changes cancel it or restart it. The owner must call clearScroll
 * when it goes away.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.os.Handler;
import android.support.v4.view.ViewPager;

public class AutoscrollListener implements ViewPager.OnPageChangeListener {
    
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;
    
    private static final int END_BUFFER = 1000;
    
    private final ViewPager pager;

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            int position = pager.getCurrentItem();
            position++;
            // The next position is reset when it comes within 1000 of either end of the int range.
            // It jumps to Integer.MAX_VALUE / 2 (1073741823), so an adapter that reports
            // Integer.MAX_VALUE pages never runs off its count or toward zero.
            if (position >= (Integer.MAX_VALUE - END_BUFFER) || position <= END_BUFFER) {
                position = Integer.MAX_VALUE / 2;
            }
            pager.setCurrentItem(position);
            handler.postDelayed(this, 3000);
        }
    };
    
    private Handler handler = new Handler();
    
    public AutoscrollListener(ViewPager pager) {
        this.pager = pager;
        scheduleScroll();
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {
        // Idle restarts the full 3000 ms countdown. Dragging and settling cancel it, so an
        // automatic advance never competes with a touch or a running animation.
        if(state == SCROLL_STATE_IDLE) scheduleScroll();
        if(SCROLL_STATE_DRAGGING == state) clearScroll();
        if(SCROLL_STATE_SETTLING == state) clearScroll();
    }
    
    /**
     * Also called when the screen is destroyed, as the advance reposts itself for ever otherwise.
     */
    public void clearScroll() {
        handler.removeCallbacks(runnable);
    }

    /**
     * Removing the callback first keeps at most one advance pending. Otherwise repeated idle
     * events would stack posts and shorten the interval.
     */
    private void scheduleScroll() {
        clearScroll();
        handler.postDelayed(runnable, 3000);
    }
}
