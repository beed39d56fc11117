/*
 * Drives the Smudge, Shift and Skew tools through the edit screen, as touches and clicks. It also
 * offers startEdit and pay, which other tests use to get a loaded, paid edit screen. A test opens
 * a tool as the new child of the center view and drags across its GL surface view with evenly
 * spaced touch events. apply then taps Apply and returns the history action that was added. The
 * checks read the action's class or its Gson JSON for filter names, and pixels sampled along the
 * drag. undo waits until the bitmap again equals the saved copy. Every wait goes through waitFor,
 * which advances the main looper while background work runs and fails after 20 seconds.
 */
package com.torvirex.Camly.ui.edit.view.rotate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.torvirex.Camly.TestPictures;
import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.actions_history.actions.FingerShiftAction;
import com.torvirex.Camly.ui.edit.actions_history.actions.SkewAction;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.camlypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;
import java.util.List;

/**
 * Smudge, Shift and Skew opened from the edit screen's tool bar on a real picture.
 */
@RunWith(RobolectricTestRunner.class)
public class DistortionToolsTest {

    /**
     * Rebuilt by setUp for each test; the static helpers take their activity or context as a
     * parameter instead.
     */
    private EditActivity activity;

    @Before
    public void setUp() throws Exception {
        // the Pro banner's text loops for ever: frames must not move the clock
        ShadowChoreographer.setPaused(true);
        SettingsApp settings = new SettingsApp(RuntimeEnvironment.getApplication());
        settings.setFingerAnimation(false);
        // Both animation settings start off in every test; cancellingTheHintKeepsTheLastStroke
        // switches them on partway through.
        settings.setShiftChannelAnimation(false);
        activity = startEdit();
    }

    /**
     * The edit screen on the test picture, written under a name of its own; the wait moves the
     * clock (TestPictures' wait without it now and then never saw the picture arrive).
     */
    public static EditActivity startEdit() throws Exception {
        // The nanoTime suffix gives each call its own file name, so repeated starts in one run
        // never share a picture file.
        File picture = TestPictures.writePicture(RuntimeEnvironment.getApplication(), "distort" + System.nanoTime());
        // setup() takes the activity through create, start and resume; the picture reaches it as
        // the data Uri of an ACTION_EDIT intent.
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                new Intent(Intent.ACTION_EDIT, Uri.fromFile(picture))).setup().get();
        // The bitmap is loaded in the background and stays null until it arrives.
        waitFor(() -> activity.getBitmap() != null);
        return activity;
    }

    @Test
    public void smudgeDragAppliesFingerShiftAndUndoRestores() throws Exception {
        pay(activity);
        Bitmap before = copy();
        View tool = open(R.id.tool_smudge);
        drag(tool.findViewById(R.id.gl_surface_view), 0.3f, 0.5f, 0.7f, 0.5f);
        Action action = apply(tool);

        assertTrue(action instanceof FingerShiftAction);
        // Gson writes out the action's fields, so the filter's name shows up in the JSON text.
        assertTrue(new Gson().toJson(action).contains("FILTER_FINGER"));
        assertChangedOnlyAlong(before, 0.3f, 0.5f, 0.7f, 0.5f);

        undo(before);
    }

    @Test
    public void shiftModesEachApplyTheirFilter() throws Exception {
        pay(activity);
        // vertical drags: the shifted green channel rises from top to bottom in the picture
        String[] names = {"FILTER_ANAGLIF_LINE_BOTTOM", "FILTER_ANAGLIF_ELLIPSE", "FILTER_FINGER"};
        // Parallel arrays: mode 0 means no mode button is clicked, and the tool's default mode
        // must produce FILTER_ANAGLIF_LINE_BOTTOM.
        int[] modes = {0, R.id.elipseAnaglifDistortion, R.id.elipseDistortion};
        for (int i = 0; i < names.length; i++) {
            Bitmap before = copy();
            View tool = open(R.id.tool_shift);
            if (modes[i] != 0) {
                tool.findViewById(modes[i]).performClick();
            }
            // An upward drag along the vertical center line, from 70% to 30% of the height.
            drag(tool.findViewById(R.id.gl_surface_view), 0.5f, 0.7f, 0.5f, 0.3f);
            Action action = apply(tool);

            assertTrue(names[i], new Gson().toJson(action).contains(names[i]));
            assertChangedOnlyAlong(before, 0.5f, 0.7f, 0.5f, 0.3f);
            // Undo after each mode, so every pass starts from the same picture.
            undo(before);
        }
    }

    @Test
    public void skewChangeWarpsThePictureAndUndoRestores() throws Exception {
        // Skew is applied without calling pay, unlike the Smudge and Shift tests.
        Bitmap before = copy();
        View tool = open(R.id.tool_skew);
        tool.findViewById(R.id.vertical).performClick();
        ((PercentScroller) tool.findViewById(R.id.percentScroller)).setPercent(0.9);
        Action action = apply(tool);

        assertTrue(action instanceof SkewAction);
        assertNotEquals(before.getPixel(1, 1), activity.getBitmap().getPixel(1, 1));

        undo(before);
    }

    @Test
    public void unpaidSmudgeApplyShowsTheBannerAndKeepsThePicture() throws Exception {
        // No purchase is made here, so Apply is expected to leave the picture and history alone.
        TestServer.storeModel(activity, "");
        int actions = activity.getHistory().getActions().size();
        View tool = open(R.id.tool_smudge);
        drag(tool.findViewById(R.id.gl_surface_view), 0.3f, 0.5f, 0.7f, 0.5f);
        tool.findViewById(R.id.tool_applay).performClick();
        // A fixed one-second idle instead of waitFor, because the tool is expected to stay open
        // and waitFor would only time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(actions, activity.getHistory().getActions().size());
        assertTrue(tool.getParent() != null);
        // The blocked Apply opens the upgrade banner.
        assertEquals(NewUpgradeBannerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cancellingTheHintKeepsTheLastStroke() throws Exception {
        pay(activity);
        // two strokes, the stroke in the hinted mode and, in the ellipse modes, the blank ellipse
        // that waits for the next stroke
        int[] modes = {R.id.lineAnaglifDistortion, R.id.elipseAnaglifDistortion, R.id.elipseDistortion};
        String[] names = {"FILTER_ANAGLIF_LINE_RIGHT", "FILTER_ANAGLIF_ELLIPSE", "FILTER_FINGER"};
        // Expected "FILTER_" occurrences per mode; split yields one more part than occurrences.
        // For example, text holding FILTER_ twice splits into three parts, giving 2.
        int[] counts = {3, 4, 4};
        for (int i = 0; i < modes.length; i++) {
            FingerViewFragment tool = (FingerViewFragment) open(R.id.tool_smudge);
            View gl = tool.findViewById(R.id.gl_surface_view);
            drag(gl, 0.2f, 0.2f, 0.4f, 0.2f);
            drag(gl, 0.2f, 0.8f, 0.4f, 0.8f);
            new SettingsApp(activity).setShiftChannelAnimation(true);
            // Both settings go on only after the first two strokes, so only the mode click and the
            // last drag run with them enabled.
            new SettingsApp(activity).setFingerAnimation(true);
            tool.findViewById(modes[i]).performClick();
            // The last stroke runs leftward near the right edge, from 90% to 60% of the width.
            drag(gl, 0.9f, 0.5f, 0.6f, 0.5f);
            Action action = apply(tool);

            String json = new Gson().toJson(action);
            // The filter name is the assertion message, so a failure shows which mode broke.
            assertEquals(names[i], counts[i], json.split("FILTER_").length - 1);
            assertTrue(json.contains(names[i]));
        }
    }

    /**
     * Buys the upgrade through the banner with the billing stand-in switched to paid, as a user
     * would: afterwards the Pro gate lets tools apply.
     */
    public static void pay(Context context) throws Exception {
        TestServer.storeModel(context, "");
        IInAppBillingService.setPaid(true);
        ActivityController<NewUpgradeBannerActivity> banner = Robolectric.buildActivity(NewUpgradeBannerActivity.class,
                new Intent(context, NewUpgradeBannerActivity.class).putExtra("start_type", "new_")).setup();
        Activity a = banner.get();
        a.findViewById(R.id.buy_button).performClick();
        // The buy click starts an activity for a result; that same intent is handed back with
        // RESULT_OK to finish the purchase.
        Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(buy, Activity.RESULT_OK, buy);
        banner.pause().stop().destroy();
        // The paid flag is on only while the banner runs the purchase.
        IInAppBillingService.setPaid(false);
    }

    private Bitmap copy() {
        return activity.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Some pixel on the drag's path changed, the far corner did not. */
    private void assertChangedOnlyAlong(Bitmap before, float x0, float y0, float x1, float y1) {
        Bitmap after = activity.getBitmap();
        boolean changed = false;
        // Samples 21 points along the drag, scaled by size minus one so every index is in range.
        // With a width of 64 and x from 0.3 to 0.7, x runs from (int) 18.9 = 18 to (int) 44.1 =
        // 44.
        for (int i = 0; i <= 20; i++) {
            int x = (int) ((x0 + (x1 - x0) * i / 20) * (after.getWidth() - 1));
            int y = (int) ((y0 + (y1 - y0) * i / 20) * (after.getHeight() - 1));
            // Any one differing sample is enough; the corner check below then shows the change did
            // not reach the whole picture.
            changed |= before.getPixel(x, y) != after.getPixel(x, y);
        }
        assertTrue(changed);
        assertEquals(before.getPixel(1, 1), after.getPixel(1, 1));
    }

    private View open(int toolId) {
        ViewGroup center = activity.getCenterView();
        int count = center.getChildCount();
        activity.findViewById(toolId).performClick();
        // 50 ms of main-looper time lets the tool's view be added; the assert below requires
        // exactly one new child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(count + 1, center.getChildCount());
        return center.getChildAt(count);
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        float w = view.getWidth();
        float h = view.getHeight();
        // A zero size would put every event at the origin, so a view that has not been laid out
        // fails here.
        assertTrue(w > 0 && h > 0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        // Four moves, each 10 ms after the last, then the up event at 50 ms at the end point.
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
        // The list is read again after Apply; the new action sits at index count, just past the
        // old end.
        return actions.get(count);
    }

    private void undo(final Bitmap before) {
        activity.findViewById(R.id.undo).performClick();
        // Bitmap.sameAs compares size, config and pixels, so the wait ends only when undo has
        // fully restored the picture, or waitFor times out.
        waitFor(() -> activity.getBitmap().sameAs(before));
    }

    /** Runs the main loop, delayed tasks included, while background threads work. */
    private static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        // A deadline in wall-clock time, because the looper's clock advances separately from it.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                // Runs the looper forward 100 ms, delayed tasks included, then sleeps 10 ms of
                // real time so background threads can move on.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition, and the InterruptedException from sleep, are rethrown
            // as an AssertionError. The timeout's own AssertionError is an Error, not an
            // Exception, so it passes through this catch unchanged.
            throw new AssertionError(e);
        }
    }
}
