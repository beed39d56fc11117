package com.torvirex.Camly.utils.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch listener that does nothing but answer whether the touch is consumed, so a panel can
 * keep touches from falling through to the views below it.
 */
public class SimpleOnTouchListener implements View.OnTouchListener {

    private final boolean consume;

    public SimpleOnTouchListener(boolean consume) {
        this.consume = consume;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return consume;
    }
}
