/*
 * Row container in the reorder list that lets a swipe handler watch every touch before normal
 * dispatch. The handler is only told; the event still reaches the row's children.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Row root: offers its touches to the swipe handler, unless its item may not be removed.
 */
public class CustomListItem extends FrameLayout {

	private JBHorizontalSwipe jbHorizontalSwipe;

	public CustomListItem(Context context) {
		super(context);
	}

	public CustomListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomListItem(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setJBHeaderRef(JBHorizontalSwipe jbHorizontalSwipe) {
		this.jbHorizontalSwipe = jbHorizontalSwipe;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A row whose tag is not an ItemWrapper counts as deletable; only a wrapper with deletable
		// false turns the swipe off.
		boolean deletable = !(getTag() instanceof ItemWrapper) || ((ItemWrapper) getTag()).deletable;
		if (jbHorizontalSwipe != null && deletable) {
			jbHorizontalSwipe.onScrollerDispatchTouchEventListener(this, ev);
		}
		return super.dispatchTouchEvent(ev);
	}
}
