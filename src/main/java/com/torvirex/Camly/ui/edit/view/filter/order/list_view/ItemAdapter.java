/*
 * Abstract ArrayAdapter for a reorderable list whose rows can be swiped aside and undone, with a
 * subclass supplying each row's layout and data binding. getView reuses or inflates a row, then
 * places its top layer according to the item's deleted flag: moved right by its own width when
 * deleted, with the bottom layer showing, or back in place otherwise. The undo button responds
 * only on deleted rows, and its click clears the flag and asks the swipe helper to bring the top
 * layer back. animateRemoval records where every other visible row sits, removes the item, then on
 * the next pre-draw slides each row from its old spot to its new one. Item ids come from a map
 * built once in the constructor, so each item keeps its id after removals.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import com.torvirex.camlypro.R;

import java.util.HashMap;
import java.util.List;

public abstract class ItemAdapter extends ArrayAdapter<ItemWrapper> implements JBHorizontalSwipe.IJBHorizontalSwipeAdapter {

	private final String TAG_LOG = "PersonAdapter";

	private Context mContext;
	private List<ItemWrapper> mItems;
	private JBHorizontalSwipe mJBHorizontalSwipe;
	private ItemListViewOrder mListview;
	private ListViewItemBackground mListViewItemBackground;
	private View mSelectedView;

	private IListItemControls mIListItemControls;

	private final String TAG_TOP_VIEW = "TopView";
	private final String TAG_BOTTOM_VIEW = "BottomView";
	private final int INVALID_ID = -1;
	/**
	 * Keyed by each item's toString, valued by its index at construction; it is never updated
	 * afterwards, and equal strings share the later index.
	 */
	private HashMap<String, Integer> mIDHashMap = new HashMap<String, Integer>();
	private static final int MOVE_DURATION = 150;
	/**
	 * Child tops before a removal, keyed by item id; filled in animateRemoval and cleared once the
	 * move animation has been set up.
	 */
	private HashMap<Long, Integer> mListItemTopPosMap = new HashMap<Long, Integer>();

	public ItemAdapter(Context context, int textViewResourceId, List<ItemWrapper> items, JBHorizontalSwipe jbHorizontalSwipe,
	        ItemListViewOrder listview, IListItemControls iListItemControls) {
		super(context, textViewResourceId, items);

		mItems = items;
		mContext = context;
		mJBHorizontalSwipe = jbHorizontalSwipe;
		mIListItemControls = iListItemControls;
		mListview = listview;
		// The list view's direct parent must be a ListViewItemBackground, or this cast throws.
		mListViewItemBackground = (ListViewItemBackground) listview.getParent();

		// For example, items A, B, C get ids 0, 1, 2, and after B is removed C still has id 2.
		for (int i = 0; i < items.size(); i++) {
			mIDHashMap.put(items.get(i).toString(), i);
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		ItemWrapper itemWrapper = mItems.get(position);

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(getLayoutResId(position), null);
		}

		// Every row layout's root must be a CustomListItem.
		CustomListItem customListItem = (CustomListItem) v;
		customListItem.setJBHeaderRef(mJBHorizontalSwipe);

		// The tag lets the undo listener get from a view back to its item.
		v.setTag(itemWrapper);

		// Each row must contain views tagged TopView and BottomView, or the calls below throw.
		final View vTop = v.findViewWithTag(TAG_TOP_VIEW);
		final View vBottom = v.findViewWithTag(TAG_BOTTOM_VIEW);

		// --- Bind data to views ---
		bindView(v, itemWrapper, position, convertView, parent);
		// --------------------------

		vTop.setOnTouchListener(onTouchListenerTopView);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (itemWrapper.deleted) {
				vTop.setX(vTop.getWidth());
				vBottom.setAlpha(1f);
			} else {
				vTop.setX(0);
				vBottom.setAlpha(0f);
			}
		} else {

			// Before Honeycomb, a left margin of the width with a matching negative right margin
			// shifts the top view right while keeping its width, and the parents are relaid out so
			// the shift shows.
			if (itemWrapper.deleted) {
				((FrameLayout.LayoutParams) vTop.getLayoutParams()).leftMargin = vTop.getWidth();
				((FrameLayout.LayoutParams) vTop.getLayoutParams()).rightMargin = -vTop.getWidth();
				vTop.setLayoutParams(vTop.getLayoutParams());
				vTop.requestLayout();
				((View) vTop.getParent()).requestLayout();
				((View) vTop.getParent()).invalidate();
				if (vTop.getParent().getParent() != null) {
					((View) vTop.getParent().getParent()).requestLayout();
					((View) vTop.getParent().getParent()).invalidate();
				}
			} else {
				((FrameLayout.LayoutParams) vTop.getLayoutParams()).leftMargin = 0;
				((FrameLayout.LayoutParams) vTop.getLayoutParams()).rightMargin = 0;
				vTop.setLayoutParams(vTop.getLayoutParams());
				vTop.requestLayout();
				((View) vTop.getParent()).requestLayout();
				((View) vTop.getParent()).invalidate();
				if (vTop.getParent().getParent() != null) {
					((View) vTop.getParent().getParent()).requestLayout();
					((View) vTop.getParent().getParent()).invalidate();
				}
			}
		}

		final ButtonBottomView btnUndo = (ButtonBottomView) v.findViewById(R.id.btnUndo);
		btnUndo.setPressed(false);

		// Called after the flags are set, so the undo button matches the current deleted state.
		onItemSwiped(itemWrapper, btnUndo);

		return v;
	}

	public abstract void bindView(View vRoot, ItemWrapper itemWrapper, int position, View convertView, ViewGroup parent);

	public abstract int getLayoutResId(int position);

	/**
	 * The undo button accepts touches and clicks only while the item is marked deleted.
	 */
	public void onItemSwiped(ItemWrapper itemWrapper, ButtonBottomView btnUndo) {
		if (itemWrapper.deleted) {
			btnUndo.setIgnoreMotionEvents(false);
			btnUndo.setOnClickListener(onUndoClickListener);
		} else {
			btnUndo.setIgnoreMotionEvents(true);
			btnUndo.setOnClickListener(null);
		}
	}

	private View.OnClickListener onUndoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The callback runs before the item is restored.
			mIListItemControls.onUndoClicked(v);

			// --- Restore the item and slide its top view back ---
			View vRoot = getItemRootViewFromBottomControl(v);

			// Reverse item state
			((ItemWrapper) vRoot.getTag()).deleted = false;

			View vTop = vRoot.findViewWithTag(TAG_TOP_VIEW);
			mJBHorizontalSwipe.showTopView(vTop);
		}
	};

	/**
	 * The undo button must sit exactly three levels below the row root.
	 */
	private View getItemRootViewFromBottomControl(View v) {
		return (View) v.getParent().getParent().getParent();
	}

	public void animateRemoval(final View viewToRemove) {
		int position = mListview.getPositionForView(viewToRemove);

		// When the last visible row goes, nothing moves up to cover it, so no background is shown.
		if (position == mListview.getLastVisiblePosition()) {
			mListViewItemBackground.hideBackground();
		} else {
			mListViewItemBackground.showBackground(viewToRemove);
		}

		int firstVisiblePosition = mListview.getFirstVisiblePosition();
		// Snapshots the top of each remaining child, keyed by stable id, so rows can be matched
		// after the list relays out.
		for (int i = 0; i < mListview.getChildCount(); ++i) {
			View child = mListview.getChildAt(i);
			if (child != viewToRemove) {
				if (child != null) {
					int pos = firstVisiblePosition + i;
					long itemId = getItemId(pos);
					mListItemTopPosMap.put(itemId, child.getTop());
				}
			}
		}
		// ArrayAdapter.remove notifies the list, so the children have their new positions by the
		// next pre-draw.
		remove(getItem(position));

		// Only Jelly Bean and newer animate; older versions finish at once in the else branch.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			final ViewTreeObserver observer = mListview.getViewTreeObserver();
			observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					// One-shot listener: removed first so it runs for this single layout pass.
					observer.removeOnPreDrawListener(this);

					boolean firstAnimation = true;
					int firstVisiblePosition = mListview.getFirstVisiblePosition();

					for (int i = 0; i < mListview.getChildCount(); ++i) {
						View child = mListview.getChildAt(i);
						if (child != null) {
							child.setPressed(false);
							int position = firstVisiblePosition + i;
							final long itemId = getItemId(position);
							// Null means this row was not visible before the removal.
							Integer startTop = mListItemTopPosMap.get(itemId);
							int top = child.getTop();
							if (startTop != null) {
								if (startTop != top) {
									// For example, a row at 300 before and 200 now gets delta 100,
									// starts drawn 100 px lower and slides to 0 over 150 ms.
									int delta = startTop - top;
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
										child.setTranslationY(delta);
										child.animate().setDuration(MOVE_DURATION).translationY(0);
									}
									// Only the first moving child gets the end action, so the
									// finishing steps run once.
									if (firstAnimation) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
											child.animate().withEndAction(new Runnable() {
												@Override
												public void run() {
													mListViewItemBackground.hideBackground();
													mListview.setEnabled(true);
													mListview.externalUpdate();
												}
											});
										} else {
											mListViewItemBackground.hideBackground();
											mListview.setEnabled(true);
											mListview.externalUpdate();
										}
										firstAnimation = false;
									}
								}
							} else {
								// Animate new views along with the others. The catch is that they did not
								// exist in the start state, so we must calculate their starting position
								// based on neighboring views.
								int childHeight = child.getHeight() + mListview.getDividerHeight();
								// A row that has just come into view starts one row plus divider
								// below its spot, or above it for the first child: height 120,
								// divider 2 and top 500 give startTop 622 and delta 122.
								startTop = top + (i > 0 ? childHeight : -childHeight);
								int delta = startTop - top;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
									child.setTranslationY(delta);
									child.animate()
										.setDuration(MOVE_DURATION)
										.translationY(0);
								}
								if (firstAnimation) {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										child.animate().withEndAction(new Runnable() {
											@Override
											public void run() {
												mListViewItemBackground.hideBackground();
												mListview.setEnabled(true);
												mListview.externalUpdate();
											}
										});
									} else {
										mListViewItemBackground.hideBackground();
										mListview.setEnabled(true);
										mListview.externalUpdate();
									}
									firstAnimation = false;
								}
							}
						}
					}
					mListview.setPressed(false);
					// Cleared so the next removal starts from an empty snapshot.
					mListItemTopPosMap.clear();

					mListview.externalUpdate();
					// Returning true lets this frame draw with the new translations applied.
					return true;
				}
			});
		} else {
			mListViewItemBackground.hideBackground();
			mListview.setEnabled(true);
			mListview.setPressed(false);
			mListItemTopPosMap.clear();
			mListview.externalUpdate();
			((ItemAdapter) mListview.getAdapter()).notifyDataSetChanged();
		}
	}

	private View.OnTouchListener onTouchListenerTopView = new View.OnTouchListener() {

		public boolean onTouch(View v, MotionEvent event) {
			// Masking drops the pointer index bits so the down check works for any pointer.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;

			if (action == MotionEvent.ACTION_DOWN) {
				// Remembers the last touched top view for getSelectedView; returning false leaves
				// the event to other handlers.
				mSelectedView = v;
			}

			return false;
		}
	};

	@Override
	public View getSelectedView() {
		return mSelectedView;
	}

	public interface IListItemControls {
		public void onUndoClicked(View v);
	}

	@Override
	public int getCount() {
		return super.getCount();
	}

	@Override
	public long getItemId(int position) {
		// Positions outside the list give -1.
		long result = INVALID_ID;

		if (position >= 0 && position < mItems.size()) {
			ItemWrapper itemWrapper = mItems.get(position);
			// Ids come from toString, so each item's string must be unique and stay the same after
			// construction.
			result = mIDHashMap.get(itemWrapper.toString());
		}

		return result;
	}

	@Override
	public boolean hasStableIds() {
		// True because ids stay with their items, which animateRemoval relies on to match rows
		// before and after removal.
		return true;
	}

}
