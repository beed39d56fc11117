/*
 * Touch flow: on ACTION_DOWN, onInterceptTouchEvent tries startDrag, which succeeds only on a
 * row's drag icon. The list then keeps the gesture, and onTouchEvent moves the snapshot and
 * reorders the list given to setItemList. The adapter must be a BaseAdapter showing that same
 * list. updateMobileVisibility hides the dragged item's real row after every layout, and
 * dispatchDraw paints the snapshot over the rows. The swipe handler sets swipeInGesture through
 * setDisableScrolling.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * A list whose rows are reordered by dragging their "DragIcon" child: the dragged row follows the
 * finger as a snapshot and its item moves through the list to the row under the finger. While a
 * row is swiped sideways the list does not scroll.
 */
public class ItemListViewOrder extends ListView implements JBHorizontalSwipe.IJBHorizontalSwipeTouch {

	public interface IVerticalScrollCallback {
		void onVerticalScroll();
	}

	public interface onDragListener {
		void onDradCellStart();

		void onDradCellEnd();
	}

	private static final String TAG_DRAG_ICON = "DragIcon";

	private ArrayList<ItemWrapper> items;
	private IVerticalScrollCallback verticalScrollCallback;
	private onDragListener dragListener;
	/**
	 * Set only to true by setDisableScrolling (a false argument is ignored) and cleared on the
	 * next ACTION_DOWN.
	 */
	private boolean swipeInGesture;

	private ItemWrapper mobileItem;
	private Bitmap hoverCell;
	private int hoverLeft;
	private int hoverTop;
	private int downY;

	public ItemListViewOrder(Context context) {
		super(context);
		init();
	}

	public ItemListViewOrder(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ItemListViewOrder(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState != SCROLL_STATE_IDLE && verticalScrollCallback != null) {
					verticalScrollCallback.onVerticalScroll();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	public void setItemList(ArrayList<ItemWrapper> items) {
		this.items = items;
	}

	public void setVerticalScrollCallback(IVerticalScrollCallback verticalScrollCallback) {
		this.verticalScrollCallback = verticalScrollCallback;
	}

	public void setDragListener(onDragListener dragListener) {
		this.dragListener = dragListener;
	}

	public boolean isHoverCellEnable() {
		return mobileItem != null;
	}

	@Override
	public void setDisableScrolling(boolean disable) {
		if (disable) {
			swipeInGesture = true;
		}
	}

	/**
	 * Called after rows were removed from the shared list: shows every row again.
	 */
	public void externalUpdate() {
		updateMobileVisibility();
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			swipeInGesture = false;
			if (startDrag((int) ev.getX(), (int) ev.getY())) {
				return true;
			}
		}
		// While a swipe is under way the list never intercepts, so the row keeps the touches.
		return !swipeInGesture && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mobileItem != null) {
			if (action == MotionEvent.ACTION_MOVE) {
				// The snapshot moves by the finger's change since the last event; for example,
				// downY 100 and a new y of 130 move it 30 px down.
				hoverTop += (int) ev.getY() - downY;
				downY = (int) ev.getY();
				moveMobileItem((int) ev.getY());
				invalidate();
			} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				endDrag();
			}
			return true;
		}
		if (swipeInGesture) {
			if (action == MotionEvent.ACTION_UP) {
				// On release the list is given a CANCEL instead, so it ends its own gesture
				// without treating the release as a tap on the row.
				ev.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(ev);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean startDrag(int x, int y) {
		int position = pointToPosition(x, y);
		if (items == null || position == INVALID_POSITION) {
			return false;
		}
		// pointToPosition gives an adapter position, and child indices start at the first visible
		// position; position 7 with first visible 5 is child 2.
		View row = getChildAt(position - getFirstVisiblePosition());
		View dragIcon = row != null ? row.findViewWithTag(TAG_DRAG_ICON) : null;
		if (dragIcon == null || !(row.getTag() instanceof ItemWrapper)) {
			return false;
		}
		Rect rect = new Rect();
		dragIcon.getDrawingRect(rect);
		// The drawing rect is in the icon's own coordinates; moving it into the list's coordinates
		// lets it be tested against the touch point.
		offsetDescendantRectToMyCoords(dragIcon, rect);
		if (!rect.contains(x, y)) {
			return false;
		}
		// Each side is at least 1, because createBitmap rejects zero sizes, for example for a row
		// that has not been laid out.
		hoverCell = Bitmap.createBitmap(Math.max(1, row.getWidth()), Math.max(1, row.getHeight()), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(hoverCell));
		hoverLeft = row.getLeft();
		hoverTop = row.getTop();
		downY = y;
		mobileItem = (ItemWrapper) row.getTag();
		if (dragListener != null) {
			dragListener.onDradCellStart();
		}
		updateMobileVisibility();
		return true;
	}

	private void moveMobileItem(int y) {
		// Uses the list's horizontal middle, so only the finger's y picks the target row.
		int position = pointToPosition(getWidth() / 2, y);
		int from = items.indexOf(mobileItem);
		if (position == INVALID_POSITION || from < 0 || position == from || position >= items.size()) {
			return;
		}
		// Remove and reinsert: [A,B,C] with A dragged over position 2 becomes [B,C,A].
		items.remove(from);
		items.add(position, mobileItem);
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	private void endDrag() {
		mobileItem = null;
		if (hoverCell != null) {
			// The snapshot is drawn only while dragging, so it is released as soon as the drag
			// ends.
			hoverCell.recycle();
			hoverCell = null;
		}
		updateMobileVisibility();
		invalidate();
		if (dragListener != null) {
			dragListener.onDradCellEnd();
		}
	}

	private void updateMobileVisibility() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Rows are matched by identity between the row's tag and the dragged item.
			child.setVisibility(mobileItem != null && child.getTag() == mobileItem ? INVISIBLE : VISIBLE);
		}
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// Layout can bind the dragged item to another recycled row, so visibility is worked out
		// again after each layout.
		updateMobileVisibility();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, so the snapshot lies on top of every row.
		if (hoverCell != null) {
			canvas.drawBitmap(hoverCell, hoverLeft, hoverTop, null);
		}
	}
}
