/*
 * Robolectric test that fills a FramesAdapter from FrameFactory's purchase-aware frame list and
 * binds two positions into holders whose parent is a plain RecyclerView. It then reads whether
 * each holder's paid star is visible. The stars helper is called once before and once after
 * PurchaseManager records the frame SKU. The second call sees the purchase because each call
 * builds a new adapter and item list instead of reusing the first.
 */
package com.torvirex.Camly.parts;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.ui.edit.view.size.FramesAdapter;
import com.torvirex.Camly.ui.edit.view.size.model.FrameFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Frames list: locked frames carry the paid star until the frame pack is bought. */
@RunWith(RobolectricTestRunner.class)
public class FramesListTest {

    @Test
    public void framesListShowsPaidStarUntilPackIsBought() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        // The list only serves as the parent passed to createViewHolder and is never given the
        // adapter.
        list.setLayoutManager(new LinearLayoutManager(activity));

        // Before any purchase, position 0 has no star and position 11 has one.
        assertArrayEquals(new boolean[] {false, true}, stars(list, activity));
        // test code only: the pack is bought
        new PurchaseManager(activity).setPurchased(FrameFactory.SINGLE_PURCHASE_SKU, 1000L);
        assertArrayEquals(new boolean[] {false, false}, stars(list, activity));
    }

    /** Star shown on the first frame (free) and on frame 12 (locked). */
    private boolean[] stars(RecyclerView list, Activity activity) {
        // A fresh adapter and item list on every call, so purchase state is read again rather than
        // kept from an earlier call.
        FramesAdapter adapter = new FramesAdapter();
        adapter.setItems(new FrameFactory().getFramesWithPurchases(activity));
        boolean[] result = new boolean[2];
        // Zero-based positions 0 and 11 are the first and twelfth frames that the javadoc names.
        int[] positions = {0, 11};
        for (int i = 0; i < 2; i++) {
            // View type 0 is used for both positions, and each position gets its own holder so the
            // two bindings cannot affect each other.
            FramesAdapter.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, positions[i]);
            result[i] = holder.paidStar.getVisibility() == View.VISIBLE;
        }
        return result;
    }
}
