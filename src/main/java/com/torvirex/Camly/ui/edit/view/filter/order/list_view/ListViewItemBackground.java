/*
 * Shows a bitmap copy of a row underneath its child views: showBackground captures the row and its
 * position relative to this layout, onDraw paints it, and hideBackground releases it.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Parent of the list: while a removed row's neighbours slide into its place, a snapshot of that
 * row is drawn behind the list where the row was.
 */
public class ListViewItemBackground extends FrameLayout {

	private Bitmap snapshot;
	private int snapshotLeft;
	private int snapshotTop;

	public ListViewItemBackground(Context context) {
		super(context);
		// FrameLayout skips onDraw by default, and the snapshot is painted only from onDraw.
		setWillNotDraw(false);
	}

	public ListViewItemBackground(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public ListViewItemBackground(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	public void showBackground(View row) {
		hideBackground();
		// Bitmap.createBitmap throws on a zero size, so a row that has not been laid out gives no
		// snapshot.
		if (row.getWidth() <= 0 || row.getHeight() <= 0) {
			return;
		}
		snapshot = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(snapshot));
		int[] rowPos = new int[2];
		int[] myPos = new int[2];
		row.getLocationInWindow(rowPos);
		getLocationInWindow(myPos);
		// The offset is the difference of window positions. A row at y 340 inside this layout at y
		// 100 is drawn at top 240.
		snapshotLeft = rowPos[0] - myPos[0];
		snapshotTop = rowPos[1] - myPos[1];
		invalidate();
	}

	public void hideBackground() {
		if (snapshot != null) {
			// Recycling frees the pixel memory at once. The field is cleared so onDraw never
			// touches the recycled bitmap.
			snapshot.recycle();
			snapshot = null;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Children are drawn after onDraw, so the list stays on top of the snapshot.
		super.onDraw(canvas);
		if (snapshot != null) {
			canvas.drawBitmap(snapshot, snapshotLeft, snapshotTop, null);
		}
	}
}
