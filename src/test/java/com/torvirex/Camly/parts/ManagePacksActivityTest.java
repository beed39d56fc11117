/*
 * Robolectric tests of ManagePacksActivity driven by raw touch events. setUp stores three packs in
 * SettingsApp and creates each pack's folder and cover file under files/filters before starting
 * the activity, so that deletions can be checked on disk. Rows are read as children of the list
 * view, and each row's tag is its ItemWrapper. Swipes and drags go through the activity's
 * dispatchTouchEvent, and the main looper is then advanced so animations and posted work finish.
 * Pausing the controller is what makes the activity write the packs back and delete removed
 * folders.
 */
package com.torvirex.Camly.parts;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.view.filter.order.ManagePacksActivity;
import com.torvirex.Camly.ui.edit.view.filter.order.list_view.ItemWrapper;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.camlypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Manage filter packs: list, swipe away with undo, reorder, saved on pause, built-in packs stay. */
@RunWith(RobolectricTestRunner.class)
public class ManagePacksActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ManagePacksActivity> controller;
    private ManagePacksActivity activity;
    private View list;

    @Before
    public void setUp() throws Exception {
        // Pack 0 is the one the tests treat as built in; packs 5 and 6 can be swiped away.
        FilterPack[] packs = new Gson().fromJson("[{id:'0',name:'Basic',coverUrl:'0/cover.png'},"
                + "{id:'5',name:'Film',coverUrl:'5/cover.png'},{id:'6',name:'Retro',coverUrl:'6/cover.png'}]", FilterPack[].class);
        new SettingsApp(context).setFilterPacks(Arrays.asList(packs));
        for (FilterPack pack : packs) {
            // mkdirs returns false when the folder already exists, so this also fails if a folder
            // is left over from earlier.
            assertTrue(packFolder(pack.getId()).mkdirs());
            assertTrue(new File(packFolder(pack.getId()), "cover.png").createNewFile());
        }
        controller = Robolectric.buildActivity(ManagePacksActivity.class).setup();
        activity = controller.get();
        // Runs tasks already posted without moving the clock, so rows exist before tests index
        // them.
        idle(0);
        list = activity.findViewById(R.id.lvPersons);
    }

    @Test
    public void listsStoredPacks() {
        assertEquals(Arrays.asList("Basic", "Film", "Retro"), rowNames());
    }

    @Test
    public void swipeRemovesRowAndUndoBringsItBack() {
        swipe(row(1));
        // A swiped row is only marked deleted and stays in the list, showing its bottom view fully
        // opaque.
        assertTrue(item(row(1)).deleted);
        assertEquals(1f, row(1).findViewWithTag("BottomView").getAlpha(), 0f);

        // Waiting 1000 ms lets the restore animation end before the top view is expected back at x
        // 0.
        row(1).findViewById(R.id.btnUndo).performClick();
        idle(1000);
        assertFalse(item(row(1)).deleted);
        assertEquals(0f, row(1).findViewWithTag("TopView").getX(), 0f);
    }

    @Test
    public void reorderAndSwipeAreSavedOnPauseAndOnlyRemovedPackFilesDeleted() {
        // Drags Retro's handle up by one row height in two moves, first half a row and then a full
        // row, so Retro takes Film's place.
        View handle = row(2).findViewWithTag("DragIcon");
        float[] from = centre(handle);
        float rowHeight = row(1).getHeight();
        touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        touch(MotionEvent.ACTION_MOVE, from[0], from[1] - rowHeight / 2);
        touch(MotionEvent.ACTION_MOVE, from[0], from[1] - rowHeight);
        touch(MotionEvent.ACTION_UP, from[0], from[1] - rowHeight);
        idle(500);
        assertEquals(Arrays.asList("Basic", "Retro", "Film"), rowNames());

        // Row 2 is now Film, id 5, after the reorder.
        swipe(row(2));
        // Pausing saves the list: stored ids become 0 then 6 in that order, only folder 5 is
        // deleted, and the last broadcast carries the PACK_BY action.
        controller.pause();

        List<String> ids = new ArrayList<>();
        for (FilterPack pack : new SettingsApp(context).getFilterPacks()) {
            ids.add(pack.getId());
        }
        assertEquals(Arrays.asList("0", "6"), ids);
        assertFalse(packFolder("5").exists());
        assertTrue(packFolder("0").exists() && packFolder("6").exists());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.torvirex.Camly.ui.edit.PACK_BY", sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void builtInPackCannotBeSwipedAway() {
        // Row 0 is Basic, id 0, whose swipe leaves it undeleted with its top view back at x 0.
        swipe(row(0));
        assertFalse(item(row(0)).deleted);
        assertEquals(0f, row(0).findViewWithTag("TopView").getX(), 0f);
        controller.pause();
        assertEquals(3, new SettingsApp(context).getFilterPacks().size());
        assertTrue(packFolder("0").exists());
    }

    private File packFolder(String id) {
        return new File(new File(context.getFilesDir(), "filters"), id);
    }

    /**
     * The index is a child position among attached rows, which matches adapter order only while
     * every row is on screen.
     */
    private View row(int index) {
        return ((android.view.ViewGroup) list).getChildAt(index);
    }

    /**
     * Each row's tag holds its ItemWrapper, whose deleted flag the tests read.
     */
    private ItemWrapper item(View row) {
        return (ItemWrapper) row.getTag();
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            names.add(((TextView) row(i).findViewById(R.id.filter_name)).getText().toString());
        }
        return names;
    }

    private float[] centre(View view) {
        int[] location = new int[2];
        // Window coordinates are used because the events are dispatched to the activity's window
        // rather than to the view itself.
        view.getLocationInWindow(location);
        return new float[] {location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f};
    }

    private void swipe(View row) {
        float[] c = centre(row);
        // The swipe starts a quarter of the row's width in from the left, takes a small 40 px
        // step, then moves to 0.85 of the width; for a 400 px row, that is down at 100, moves to
        // 140 and 340, and up at 340.
        float x = row.getWidth() / 4f;
        touch(MotionEvent.ACTION_DOWN, x, c[1]);
        touch(MotionEvent.ACTION_MOVE, x + 40, c[1]);
        touch(MotionEvent.ACTION_MOVE, x + row.getWidth() * 0.6f, c[1]);
        touch(MotionEvent.ACTION_UP, x + row.getWidth() * 0.6f, c[1]);
        // Waiting 1000 ms lets the swipe's animation finish before callers inspect the row.
        idle(1000);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with no meta state.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        // The event is returned to MotionEvent's pool only after dispatch has used it.
        event.recycle();
    }

    private void idle(long millis) {
        // idleFor advances the clock and runs tasks that fall due; idle then runs whatever is
        // still queued at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
