package com.torvirex.Camly.ui.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.torvirex.Camly.TestPictures;
import com.torvirex.camlypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Robolectric tests of EditActivity. They cover opening a picture passed in the intent through
 * TestPictures, and falling back to the last session or a content picker when no picture is given.
 * They also check that undo, redo and the tool bar are hidden while a tool is open. Loading is
 * asynchronous, so tests wait on getBitmap before reading the picture.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void opensThePictureOfTheIntent() throws Exception {
        EditActivity activity = TestPictures.startEdit(RuntimeEnvironment.getApplication());

        // The image view's drawable must hold the same bitmap object the activity keeps, not a
        // copy.
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap();
        assertSame(activity.getBitmap(), shown);
        assertEquals(TestPictures.WIDTH, shown.getWidth());
        // The top-right pixel has the colour expected in TestPictures' picture.
        assertEquals(Color.rgb(255, 0, 100), shown.getPixel(TestPictures.WIDTH - 1, 0));
        assertEquals(View.GONE, activity.findViewById(R.id.water).getVisibility());
        assertEquals(0, activity.getHistory().getActions().size());
    }

    @Test
    public void withoutPictureRestoresTheLastSessionOrAsksForOne() throws Exception {
        // With no intent data and no stored session, the activity launches an ACTION_GET_CONTENT
        // picker.
        EditActivity asking = Robolectric.buildActivity(EditActivity.class).setup().get();
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(asking).getNextStartedActivity().getAction());

        // This run leaves a session that the following ACTION_MAIN launch restores.
        EditActivity first = TestPictures.startEdit(RuntimeEnvironment.getApplication());
        final EditActivity restored = Robolectric.buildActivity(EditActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        TestPictures.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return restored.getBitmap() != null;
            }
        });
        assertEquals(first.getHistory().innerGetInitUrl(), restored.getHistory().innerGetInitUrl());
        assertEquals(TestPictures.WIDTH, restored.getBitmap().getWidth());
    }

    @Test
    public void anOpenToolHidesUndoRedoAndTheToolBarUntilItCloses() throws Exception {
        EditActivity activity = TestPictures.startEdit(RuntimeEnvironment.getApplication());
        int[] controls = {R.id.undo, R.id.redo, R.id.tool_bar};
        activity.findViewById(R.id.tool_brightness).performClick();
        // Advancing 100 ms lets the tool open before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int id : controls) {
            // isShown also requires every ancestor to be visible, so a hidden parent counts as
            // hidden.
            assertFalse(activity.findViewById(id).isShown());
        }
        activity.findViewById(R.id.tool_cancel).performClick();
        // A longer 500 ms wait lets the closing finish before the controls are expected back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        for (int id : controls) {
            assertTrue(activity.findViewById(id).isShown());
        }
    }
}
