/*
 * Binds each row of the pack management list to a FilterPack: the wrapper's object is cast to
 * FilterPack, its name fills both the title and the removal text, and its cover is loaded through
 * Universal Image Loader from the local file that FilterStorage resolves for the cover URL.
 */
package com.torvirex.Camly.ui.edit.view.filter.order;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvirex.Camly.storage.FilterStorage;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemAdapter;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemListViewOrder;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemWrapper;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.JBHorizontalSwipe;
import com.torvirex.camlypro.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * Simple adapter of FilterPacks for ManagePacksActivity
 */
public class FiltersAdapter extends ItemAdapter {
    public FiltersAdapter(Context ctx, List<ItemWrapper> objects, JBHorizontalSwipe jbHorizontalSwipe, ItemListViewOrder mListView, IListItemControls controls) {
        super(ctx, 0, objects, jbHorizontalSwipe, mListView, controls);
    }

    @Override
    public int getLayoutResId(int position) {
        return R.layout.view_edit_filters_manage_item;
    }

    @Override
    public void bindView(View view, ItemWrapper item, int position, View parent, ViewGroup viewGroup) {
        // Every ItemWrapper handed to this adapter must carry a FilterPack, otherwise this cast
        // throws ClassCastException.
        FilterPack filterPack = (FilterPack) item.object;

        TextView txtTitle = (TextView) view.findViewById(R.id.filter_name);
        TextView textUndo = (TextView) view.findViewById(R.id.textUndo);

        ImageView imageView = (ImageView) view.findViewById(R.id.filter_icon);
        View seporator = view.findViewById(R.id.filter_seporator);

        String undoText = view.getContext().getString(R.string.filters_manage_removed);

        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        txtTitle.setText(filterPack.getName());

        textUndo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // The removal string is used as a format pattern with the pack name as its only argument,
        // so the undo row names the pack being removed.
        textUndo.setText(String.format(undoText, filterPack.getName()));

        File file = FilterStorage.getFilterFile(filterPack.getCoverUrl(), view.getContext());
        String url = "";
        // Without a local cover file the loader is given an empty string instead of a file URI.
        if (file != null) {
            url = "file://" + file.getAbsolutePath();
        }
        ImageLoader.getInstance().displayImage(url, imageView);
    }
}
