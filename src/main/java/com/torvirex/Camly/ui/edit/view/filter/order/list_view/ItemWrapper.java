/*
 * Pairs a list payload with an id, a deletable flag, and the swiped-away deleted state.
 */
package com.torvirex.Camly.ui.edit.view.filter.order.list_view;

public class ItemWrapper {

	public long id;
	public boolean deleted;
	public Object object;
	public boolean deletable = true;

	public ItemWrapper(long id, Object object, boolean deletable) {
		this.id = id;
		this.object = object;
		this.deletable = deletable;
	}
}
