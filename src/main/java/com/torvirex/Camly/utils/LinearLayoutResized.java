/*
 * Extends LinearLayout so that a listener is told about each layout pass. The call is posted to
 * the view's queue to run after the pass ends, not during it.
 */
package com.torvirex.Camly.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that reports each layout pass to a listener, posted to run after the pass.
 */
public class LinearLayoutResized extends LinearLayout {

	public interface OnLayoutListener_ {
		void onLayout_(boolean changed, int l, int t, int r, int b);
	}

	private OnLayoutListener_ onLayoutListenerPost;

	public LinearLayoutResized(Context context) {
		super(context);
	}

	public LinearLayoutResized(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LinearLayoutResized(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setOnLayoutListenerPost(OnLayoutListener_ onLayoutListenerPost) {
		this.onLayoutListenerPost = onLayoutListenerPost;
	}

	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
		super.onLayout(changed, l, t, r, b);
		// Held in a final local so the posted call goes to the listener set at layout time, even
		// if it is replaced before the runnable runs.
		final OnLayoutListener_ listener = onLayoutListenerPost;
		if (listener != null) {
			// Deferring lets the listener change sizes or request another layout without doing so
			// in the middle of this pass.
			post(new Runnable() {
				@Override
				public void run() {
					listener.onLayout_(changed, l, t, r, b);
				}
			});
		}
	}
}
