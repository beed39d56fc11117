package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * The undo button under a row's top view; it takes no touches while its row is shown.
 */
public class ButtonBottomView extends Button {

	private boolean ignoreMotionEvents;

	public ButtonBottomView(Context context) {
		super(context);
	}

	public ButtonBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ButtonBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setIgnoreMotionEvents(boolean ignoreMotionEvents) {
		this.ignoreMotionEvents = ignoreMotionEvents;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		return !ignoreMotionEvents && super.dispatchTouchEvent(event);
	}
}
