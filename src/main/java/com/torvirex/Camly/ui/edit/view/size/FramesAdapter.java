/*
 * Shows FrameItems in a RecyclerView, with each cell loading the item's low-resolution URI through
 * Universal Image Loader and starring non-free items. A tap passes the cell's FrameItem to the
 * ClickListener from setClickListener, if one is set.
 */
package com.torvirex.Camly.ui.edit.view.size;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torvirex.Camly.ui.edit.view.size.model.FrameItem;
import com.torvirex.Camly.utils.view.WaiterDrawable;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

public class FramesAdapter extends RecyclerView.Adapter<FramesAdapter.ViewHolder> {

	public interface ClickListener {
		public void onClick(FrameItem frameItem);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public ImageView imageView;

		public View paidStar;
		private final View baseView;

		public ViewHolder(View view) {
			super(view);
			baseView = view;
			imageView = (ImageView) view.findViewById(R.id.imageView);
			paidStar = view.findViewById(R.id.paidStar);
		}

		public void bindView(FrameItem frameItem) {
			// Images are cached in memory only, and the waiter drawable shows while a load is in
			// progress.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheInMemory(true).cacheOnDisk(false)
					.showImageOnLoading(new WaiterDrawable(imageView.getResources().getDrawable(R.drawable.shop_item_waiter), null))
					.build();
			ImageLoader.getInstance().displayImage(
					frameItem.getUriLow(),
					imageView,
					options,
					new ImageLoadingFailListener(frameItem));
			// Set on every bind, because a recycled holder may still show the star from its
			// previous item.
			paidStar.setVisibility(frameItem.isFree() ? View.GONE : View.VISIBLE);
		}

		public View getBaseView() {
			return baseView;
		}
	}

	private static class ImageLoadingFailListener extends SimpleImageLoadingListener {

		public ImageLoadingFailListener(FrameItem frameItem) {
			this.frameItem = frameItem;
		}

		private FrameItem frameItem;

	}

	private List<FrameItem> items = new ArrayList<FrameItem>();
	private ClickListener clickListener;

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns the live list, so changes made through it change what the adapter shows.
	 */
	public List<FrameItem> getItems() {
		return items;
	}

	/**
	 * Swaps the list reference without notifying the RecyclerView, so the caller must trigger the
	 * refresh.
	 */
	public void setItems(List<FrameItem> items) {
		this.items = items;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		final FrameItem frameItem = items.get(position);
		holder.bindView(frameItem);
		// A new listener on each bind makes a recycled cell report the item it now shows, not the
		// one it first held.
		holder.getBaseView().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (clickListener != null) {
					clickListener.onClick(frameItem);
				}
			}
		});
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_edit_size_frame_item, parent, false);
		return new ViewHolder(v);
	}

	public void setClickListener(ClickListener clickListener) {
		this.clickListener = clickListener;
	}
}
