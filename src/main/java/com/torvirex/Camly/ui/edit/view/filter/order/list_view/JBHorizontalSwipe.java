/*
 * Drives a swipe-to-reveal gesture on list rows. For each gesture, the root handler must see
 * ACTION_DOWN before the row's handler does, because the root handler clears the row that the
 * row's handler then records. Move events drag the row's tagged top view once the horizontal
 * travel passes the touch slop, and they disable the parent's scrolling while that happens.
 * Lifting the finger animates the top view either off the row or back to zero, and only the
 * slide-off is reported. All gesture state lives in the fields and is reset on every down.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Swipes a row's "TopView" horizontally. The row (CustomListItem) names itself on touch down; the
 * activity feeds every touch event to onRootDispatchTouchEventListener, which moves the top view
 * and, on finger up, slides it off or back; a row slid off, or shown again by showTopView, is
 * reported to the listener.
 */
public class JBHorizontalSwipe {

	public interface IJBHorizontalSwipe {
		void onReposition(float deltaX, boolean isPause, float totalDeltaX);

		void onTopViewVisibilityChange(View vTop, boolean isTopViewVisible);
	}

	public interface IJBHorizontalSwipeAdapter {
		View getSelectedView();
	}

	public interface IJBHorizontalSwipeTouch {
		void setDisableScrolling(boolean disable);
	}

	private static final String TAG_TOP_VIEW = "TopView";
	private static final int ANIMATION_DURATION = 200;

	private final IJBHorizontalSwipe listener;
	private View row;
	private View vTop;
	private boolean swiping;
	private float downX;
	private float downY;
	/**
	 * Offset last applied to the top view. It gives the per-move step passed to onReposition and
	 * decides whether the view slides off on lift.
	 */
	private float lastDeltaX;

	public JBHorizontalSwipe(IJBHorizontalSwipe listener) {
		this.listener = listener;
	}

	public void onScrollerDispatchTouchEventListener(View row, MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			this.row = row;
		}
	}

	public void onRootDispatchTouchEventListener(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The row's own handler must run after this reset for the same down; otherwise the
				// row it names is cleared here.
				row = null;
				vTop = null;
				swiping = false;
				downX = ev.getRawX();
				downY = ev.getRawY();
				lastDeltaX = 0;
				break;
			case MotionEvent.ACTION_MOVE:
				// Offsets use raw screen coordinates from the down point, so they do not shift
				// while the row moves within the list.
				onMove(ev.getRawX() - downX, ev.getRawY() - downY);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (swiping) {
					// Only an ACTION_UP past a third of the width slides the view away, and
					// ACTION_CANCEL always slides it back. With width 300 and lastDeltaX -120, 120
					// > 100, so the view goes to -300 and is reported hidden. With lastDeltaX 80,
					// it returns to 0 without a report.
					boolean away = ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(lastDeltaX) > vTop.getWidth() / 3f;
					// This must run before row is cleared below, because the parent to re-enable
					// is found through row.
					setDisableScrolling(false);
					slide(vTop, away ? Math.signum(lastDeltaX) * vTop.getWidth() : 0, away);
				}
				row = null;
				swiping = false;
				break;
		}
	}

	private void onMove(float deltaX, float deltaY) {
		if (row == null) {
			return;
		}
		if (!swiping) {
			int slop = ViewConfiguration.get(row.getContext()).getScaledTouchSlop();
			// Vertical travel beyond the slop that outweighs the horizontal travel drops the row
			// for the rest of the gesture, since later moves return early while row is null.
			if (Math.abs(deltaY) > slop && Math.abs(deltaY) >= Math.abs(deltaX)) {
				row = null;
				return;
			}
			vTop = row.findViewWithTag(TAG_TOP_VIEW);
			// These checks repeat on each move until a drag starts. A top view not at x 0, whether
			// slid off or still animating, is never dragged.
			if (Math.abs(deltaX) <= slop || vTop == null || vTop.getX() != 0) {
				return;
			}
			swiping = true;
			// Clears the row's pressed highlight, which the down may have set, once the touch
			// turns into a drag.
			row.setPressed(false);
			setDisableScrolling(true);
		}
		vTop.setX(deltaX);
		// The first argument is the step since the previous move, and the last is the total offset
		// from the down point. Neither is ever paused here.
		listener.onReposition(deltaX - lastDeltaX, false, deltaX);
		lastDeltaX = deltaX;
	}

	private void setDisableScrolling(boolean disable) {
		ViewParent parent = row != null ? row.getParent() : null;
		if (parent instanceof IJBHorizontalSwipeTouch) {
			((IJBHorizontalSwipeTouch) parent).setDisableScrolling(disable);
		}
	}

	/**
	 * Slides the top view back over its row, then reports it visible.
	 */
	public void showTopView(View vTop) {
		slide(vTop, 0, true);
	}

	private void slide(final View view, final float x, final boolean report) {
		view.animate().x(x).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Removing the listener keeps this callback from firing again when the same view
				// is animated later.
				view.animate().setListener(null);
				if (report) {
					// An end position of 0 means the top view covers its row again, so it counts
					// as visible.
					listener.onTopViewVisibilityChange(view, x == 0);
				}
			}
		});
	}
}
