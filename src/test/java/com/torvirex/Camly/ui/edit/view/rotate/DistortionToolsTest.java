package com.torvirex.Camly.ui.edit.view.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.camlypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Smudge, Shift and Skew opened from the edit screen's tool bar on a real picture.
 */
@RunWith(RobolectricTestRunner.class)
public class DistortionToolsTest {

    private EditActivity activity;

    @Before
    public void setUp() throws Exception {
        SettingsApp settings = new SettingsApp(RuntimeEnvironment.getApplication());
        settings.setFingerAnimation(false);
        settings.setShiftChannelAnimation(false);
        activity = startEdit();
    }

    @Test
    public void skewChangeWarpsThePictureAndUndoRestores() {
        int[] before = pixels(activity.getBitmap());
        View tool = open(R.id.tool_skew);
        tool.findViewById(R.id.vertical).performClick();
        ((PercentScroller) tool.findViewById(R.id.percentScroller)).setPercent(0.9);
        Action action = apply(tool);

        assertTrue(action instanceof SkewAction);
        int[] after = pixels(activity.getBitmap());
        assertNotEquals(before[CORNER], after[CORNER]);

        undo(before);
    }

    /** The edit screen started on a picture whose red rises left to right and green top to bottom. */
    private static EditActivity startEdit() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                picture.setPixel(x, y, Color.rgb(x * 4, y * 5, 100));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "distort.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(file));
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        waitFor(() -> activity.getBitmap() != null);
        return activity;
    }

    private static final int CENTER = 0;
    private static final int CORNER = 1;

    /** The pixel in the middle of the drags, and one in a far corner. */
    private static int[] pixels(Bitmap bitmap) {
        return new int[]{bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2),
                bitmap.getPixel(1, 1)};
    }

    private View open(int toolId) {
        ViewGroup center = activity.getCenterView();
        int count = center.getChildCount();
        activity.findViewById(toolId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(count + 1, center.getChildCount());
        return center.getChildAt(count);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        float w = view.getWidth();
        float h = view.getHeight();
        assertTrue(w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 4; i++) {
            float x = (x0 + (x1 - x0) * i / 4) * w;
            float y = (y0 + (y1 - y0) * i / 4) * h;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }

    /** Taps Apply and waits until the tool has closed; returns the action it added. */
    private Action apply(final View tool) {
        final List<Action> actions = activity.getHistory().getActions();
        final int count = actions.size();
        tool.findViewById(R.id.tool_applay).performClick();
        waitFor(() -> tool.getParent() == null);
        assertEquals(count + 1, actions.size());
        return actions.get(count);
    }

    private void undo(final int[] before) {
        activity.findViewById(R.id.undo).performClick();
        waitFor(() -> before[CENTER] == pixels(activity.getBitmap())[CENTER]);
        assertEquals(before[CORNER], pixels(activity.getBitmap())[CORNER]);
    }

    /** Runs the main loop, delayed tasks included, while background threads work. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
