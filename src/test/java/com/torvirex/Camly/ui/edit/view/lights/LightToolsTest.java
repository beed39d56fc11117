/*
 * Launches EditActivity on a generated PNG, opens light tools through their buttons, sets each
 * slider or control, presses apply and compares the picture with a snapshot taken before.
 * waitUntil alternates advancing the main looper's clock with short real sleeps, so background
 * work can finish while posted tasks run. open stops a self-restarting banner animation so the
 * looper can go idle. Pro tools must first show the upgrade banner and leave the history empty,
 * then apply after buyPro sets the paid flag, which @After clears again.
 */
package com.torvirex.Camly.ui.edit.view.lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.android.vending.billing.IInAppBillingService;
import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.ui.edit.view.filter.applay.IBitmapLoadListener;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;
import com.torvirex.Camly.utils.view.PercentScroller;
import com.torvirex.camlypro.R;

import org.junit.After;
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
import java.util.concurrent.Callable;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

@RunWith(RobolectricTestRunner.class)
public class LightToolsTest {

    private EditActivity activity;
    /**
     * A non-mutable copy of the first loaded picture, so later changes to the shown bitmap leave
     * the reference alone.
     */
    private Bitmap before;

    /**
     * The left half is a colour ramp (red rises to the right, green downwards, blue 100), the right
     * half grey stripes 2 pixels wide, 70 and 180.
     */
    @Before
    public void startOnPicture() throws Exception {
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                // x / 2 % 2 makes stripes 2 pixels wide: columns 32 and 33 are 70, columns 34 and
                // 35 are 180.
                int grey = x / 2 % 2 == 0 ? 70 : 180;
                // On the left red is x * 8, up to 248 at x = 31, and green is y * 5, up to 235 at
                // y = 47.
                picture.setPixel(x, y, x < 32 ? Color.rgb(x * 8, y * 5, 100) : Color.rgb(grey, grey, grey));
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "lights.png");
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(file));
        intent.setClass(RuntimeEnvironment.getApplication(), EditActivity.class);
        // setup() runs the activity through create, start and resume; the picture loads
        // afterwards, so the next step waits for it.
        activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getBitmap() != null;
            }
        });
        before = activity.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
    }

    /** Runs the main loop, with its clock, until the condition holds; worker threads run meanwhile. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 20-second real-time limit makes a stuck condition fail the assertion instead of
        // hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advances the main looper's clock by 20 ms, running due and delayed tasks, then
            // sleeps so worker threads can make progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    private View open(int toolButton) {
        activity.findViewById(toolButton).performClick();
        // the Pro banner's text animation restarts itself when it ends, so the looper would never idle
        View proText = activity.findViewById(R.id.edit_single_pro_text);
        if (proText != null && proText.getAnimation() != null) {
            proText.getAnimation().setAnimationListener(null);
            proText.clearAnimation();
        }
        // Runs the tasks the click posted so the tool view gets attached to the centre view.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout center = activity.getCenterView();
        // The open tool is the centre child that implements IBitmapLoadListener.
        for (int i = 0; i < center.getChildCount(); i++) {
            if (center.getChildAt(i) instanceof IBitmapLoadListener) {
                return center.getChildAt(i);
            }
        }
        throw new AssertionError("no tool open");
    }

    private static void slide(View tool, double percent) {
        ((PercentScroller) tool.findViewById(R.id.percentScroller)).setPercent(percent);
    }

    private List<Action> actions() {
        return activity.getHistory().getActions();
    }

    /** Applies and returns the history's new step; the tool has closed and the picture is its result. */
    private Action apply(final View tool) throws Exception {
        // The size before the click lets the wait below spot exactly one new history step.
        final int count = actions().size();
        tool.findViewById(R.id.tool_applay).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return actions().size() == count + 1 && tool.getParent() == null
                        && activity.findViewById(R.id.water).getVisibility() == View.GONE;
            }
        });
        return actions().get(count);
    }

    private int now(int x, int y) {
        return activity.getBitmap().getPixel(x, y);
    }

    private int was(int x, int y) {
        return before.getPixel(x, y);
    }

    @Test
    public void brightnessBrightens() throws Exception {
        View tool = open(R.id.tool_brightness);
        // a finger drawn to the slider's right end sets it to 1
        View slider = tool.findViewById(R.id.percentScroller);
        touch(slider, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, 5);
        touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth(), 5);
        touch(slider, MotionEvent.ACTION_UP, slider.getWidth(), 5);
        // Dragging past the right end gives exactly 1.
        assertEquals(1, ((PercentScroller) slider).getPercent(), 0);
        assertEquals("AdjustAction brightness", apply(tool).toString());
        // Brightness 1 adds 0.125 of 255, about 32 levels: red at (0, 0) goes from 0 to about 32.
        assertEquals(Color.red(was(0, 0)) + 32, Color.red(now(0, 0)), 2);
        assertEquals(Color.blue(was(5, 5)) + 32, Color.blue(now(5, 5)), 2);
    }

    @Test
    public void brightnessUntouchedKeepsThePictureAndLeftDarkens() throws Exception {
        apply(open(R.id.tool_brightness));
        // Applying without touching the slider must leave the pixels identical.
        assertEquals(was(0, 0), now(0, 0));
        assertEquals(was(40, 20), now(40, 20));
        View tool = open(R.id.tool_brightness);
        slide(tool, 0);
        apply(tool);
        // At 0 brightness subtracts the same 32: blue 100 at (5, 5) goes to about 68.
        assertEquals(Color.blue(was(5, 5)) - 32, Color.blue(now(5, 5)), 2);
    }

    @Test
    public void holdingOriginalShowsThePictureWithoutTheEffect() {
        BasePercentViewFragment tool = (BasePercentViewFragment) open(R.id.tool_fade);
        slide(tool, 1);
        // The fade filter is kept so the test can check that the same instance comes back when the
        // original button is released.
        GPUImageFilter fade = tool.getGpuImage().getFilter();
        View original = activity.getHeaderLayout().findViewById(R.id.original_view);
        touch(original, MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(GPUImageFilter.class, tool.getGpuImage().getFilter().getClass());
        touch(original, MotionEvent.ACTION_UP, 1, 1);
        assertSame(fade, tool.getGpuImage().getFilter());
    }

    @Test
    public void contrastSpreadsTonesApart() throws Exception {
        View tool = open(R.id.tool_contrast);
        slide(tool, 1);
        assertEquals("AdjustAction contrast", apply(tool).toString());
        // blue 100 lies below the middle grey: more contrast makes it darker, a light green lighter
        assertTrue(Color.blue(now(0, 0)) < Color.blue(was(0, 0)) - 3);
        // Green at (0, 40) is 200, above middle grey, so it rises.
        assertTrue(Color.green(now(0, 40)) > Color.green(was(0, 40)) + 3);
    }

    @Test
    public void contrastToTheLeftBringsTonesTogether() throws Exception {
        View tool = open(R.id.tool_contrast);
        slide(tool, 0);
        apply(tool);
        assertTrue(Color.blue(now(0, 0)) > Color.blue(was(0, 0)) + 3);
        assertTrue(Color.green(now(0, 40)) < Color.green(was(0, 40)) - 3);
    }

    /** How far apart a dark and a light stripe are now, against before. */
    private int stripesNow() {
        // Before any change (35, 20) is 180 and (37, 20) is 70, giving the 110 of STRIPES_BEFORE.
        return Color.red(now(35, 20)) - Color.red(now(37, 20));
    }

    private static final int STRIPES_BEFORE = 110;

    @Test
    public void fadeLiftsTheBlacks() throws Exception {
        View tool = open(R.id.tool_fade);
        slide(tool, 1);
        assertEquals("AdjustAction fade", apply(tool).toString());
        // Black at (0, 0) rises to about 64, while red 96 at (12, 0) sits where the fade curve
        // crosses itself and stays.
        assertEquals(64, Color.red(now(0, 0)), 4);
        assertEquals(Color.red(was(12, 0)), Color.red(now(12, 0)), 4);
    }

    @Test
    public void invertAtZeroInvertsFully() throws Exception {
        View tool = open(R.id.tool_invert);
        slide(tool, 0);
        assertEquals("AdjustAction inversion", apply(tool).toString());
        // At 0 the inversion is full: red 24 at (3, 3) becomes 231 and blue 100 becomes 155.
        assertEquals(255 - Color.red(was(3, 3)), Color.red(now(3, 3)), 2);
        assertEquals(155, Color.blue(now(3, 3)), 2);
    }

    @Test
    public void noiseAddsGrain() throws Exception {
        View tool = open(R.id.tool_noise);
        slide(tool, 1);
        assertEquals("AdjustAction noise", apply(tool).toString());
        int changed = 0;
        for (int x = 0; x < 32; x++) {
            if (now(x, 10) != was(x, 10)) {
                changed++;
            }
        }
        // Grain is random, so some pixels may stay unchanged; more than 20 of the 32 left-half
        // pixels in row 10 must differ.
        assertTrue(changed > 20);
    }

    @Test
    public void reduceNoiseFlattensDetail() throws Exception {
        View tool = open(R.id.tool_reduce_noise);
        slide(tool, 1);
        assertEquals("AdjustAction noisereduction", apply(tool).toString());
        // The stripe difference must fall below 105.
        assertTrue(stripesNow() < STRIPES_BEFORE - 5);
    }

    @Test
    public void clarityRaisesDetail() throws Exception {
        View tool = open(R.id.tool_clarity);
        slide(tool, 1);
        assertEquals("AdjustAction clarity", apply(tool).toString());
        assertTrue(stripesNow() > STRIPES_BEFORE + 5);
    }

    @Test
    public void singleToneTintsToThePickedHue() throws Exception {
        View tool = open(R.id.tool_single_tone);
        // one third of the colour strip is green (hue 120)
        FrameLayout strip = (FrameLayout) tool.findViewById(R.id.percentScroller).getParent();
        // The colour strip is the last child of the slider's parent; x is taken a third of the way
        // across its content width.
        View palette = strip.getChildAt(strip.getChildCount() - 1);
        float x = palette.getPaddingLeft() + (palette.getWidth() - palette.getPaddingLeft() - palette.getPaddingRight()) / 3f;
        touch(palette, MotionEvent.ACTION_DOWN, x, 5);
        touch(palette, MotionEvent.ACTION_UP, x, 5);
        assertEquals("AdjustAction singletone", apply(tool).toString());
        float[] hsv = new float[3];
        Color.colorToHSV(now(30, 30), hsv);
        // Pixel (30, 30) starts as (240, 150, 100); after tinting its hue must be within 12
        // degrees of green.
        assertEquals(120, hsv[0], 12);
    }

    private static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Down time and event time are equal; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void balanceShiftsOnlyTheChosenChannel() throws Exception {
        // The bitmap shown before the tool opens, checked below to still be usable after applying.
        Bitmap shown = activity.getBitmap();
        View tool = open(R.id.tool_balance);
        tool.findViewById(R.id.balance_red).performClick();
        slide(tool, 0);
        assertEquals("AdjustColorBalanceAction", apply(tool).toString());
        // the picture shown while the balance applied was not recycled under it
        assertFalse(shown.isRecycled());
        // the red curve's end comes down to 1 - 0.392
        assertEquals(151, Color.red(now(31, 40)), 5);
        assertEquals(Color.green(was(31, 40)), Color.green(now(31, 40)), 2);
        assertEquals(Color.blue(was(31, 40)), Color.blue(now(31, 40)), 2);
    }

    @Test
    public void blurTotalSmoothsThePicture() throws Exception {
        final View tool = open(R.id.tool_blur);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the waiter goes when the first blur arrives
                return tool.findViewById(R.id.waiter).getVisibility() == View.GONE;
            }
        });
        tool.findViewById(R.id.total).performClick();
        assertEquals("AdjustBlurRsAction", apply(tool).toString());
        // A total blur must at least halve the 110-level stripe difference.
        assertTrue("stripes " + stripesNow(), stripesNow() < STRIPES_BEFORE / 2);
    }

    @Test
    public void radialBlurKeepsTheMiddleSharp() throws Exception {
        final View tool = open(R.id.tool_blur);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return tool.findViewById(R.id.waiter).getVisibility() == View.GONE;
            }
        });
        apply(tool);
        // the sharp ellipse lies in the middle, a quarter of the height around; the corner is blurred
        assertEquals(STRIPES_BEFORE, stripesNow(), 10);
        // At the top-right corner (63, 2) is 180 and (61, 2) is 70, and outside the sharp ellipse
        // that difference must fall below half.
        assertTrue(Color.red(now(63, 2)) - Color.red(now(61, 2)) < STRIPES_BEFORE / 2);
    }

    @Test
    public void backWhileTheBlurAppliesWaitsForTheResult() throws Exception {
        final View tool = open(R.id.tool_blur);
        waitUntil(() -> tool.findViewById(R.id.waiter).getVisibility() == View.GONE);
        tool.findViewById(R.id.tool_applay).performClick();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // While the blur is still applying, back does not close the tool; it stays attached until
        // the single step is recorded.
        assertSame(activity.getCenterView(), tool.getParent());
        waitUntil(() -> actions().size() == 1 && tool.getParent() == null);
    }

    @Test
    public void cancelAndBackLeavePictureAndHistory() throws Exception {
        Bitmap shown = activity.getBitmap();
        View tool = open(R.id.tool_brightness);
        slide(tool, 1);
        // Cancel detaches the tool at once, with no wait.
        tool.findViewById(R.id.tool_cancel).performClick();
        assertNull(tool.getParent());

        tool = open(R.id.tool_fade);
        slide(tool, 1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets the closing run after the back key pair, before checking that neither tool left a
        // step or changed the picture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(tool.getParent());
        assertTrue(actions().isEmpty());
        assertSame(shown, activity.getBitmap());
        assertEquals(was(10, 10), now(10, 10));
    }

    @Test
    public void undoAndRedoOfAnAppliedStep() throws Exception {
        View tool = open(R.id.tool_brightness);
        slide(tool, 1);
        apply(tool);
        final int brightened = now(0, 0);
        assertNotEquals(was(0, 0), brightened);

        activity.findViewById(R.id.undo).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Undo works in the background, so the wait ends once (0, 0) is back to its
                // original colour; redo must then restore the brightened value.
                return now(0, 0) == was(0, 0);
            }
        });
        activity.findViewById(R.id.redo).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return now(0, 0) == brightened;
            }
        });
    }

    @After
    public void unpay() {
        // The paid flag is static and is set by buyPro, so clearing it makes every test start
        // unpaid.
        IInAppBillingService.setPaid(false);
    }

    /** Apply on a Pro tool, unpaid: the upgrade banner opens and nothing is applied. */
    private void applyUnpaid(View tool) {
        tool.findViewById(R.id.tool_applay).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Unpaid apply must start the upgrade banner and leave the history empty and the tool
        // open.
        Intent banner = shadowOf(activity).getNextStartedActivity();
        assertEquals(NewUpgradeBannerActivity.class.getName(), banner.getComponent().getClassName());
        assertTrue(actions().isEmpty());
        assertSame(activity.getCenterView(), tool.getParent());
    }

    /** Buys the upgrade on its banner, paying through the billing stand-in. */
    private void buyPro() {
        IInAppBillingService.setPaid(true);
        Activity a = Robolectric.buildActivity(NewUpgradeBannerActivity.class,
                new Intent(activity, NewUpgradeBannerActivity.class).putExtra("start_type", "new_")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        a.findViewById(R.id.buy_button).performClick();
        // Takes the purchase intent the buy button started for a result and returns RESULT_OK to
        // the banner, as a finished purchase would.
        Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(buy, Activity.RESULT_OK, buy);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void hdrIsProAndRaisesDetail() throws Exception {
        TestServer.storeModel(activity, "");
        View tool = open(R.id.tool_hdr);
        slide(tool, 1);
        applyUnpaid(tool);
        buyPro();
        assertEquals("AdjustAction hdr", apply(tool).toString());
        assertTrue("stripes " + stripesNow(), stripesNow() > STRIPES_BEFORE + 5);
    }

    @Test
    public void curvesIsProAndTheRaisedMiddleBrightensMidtones() throws Exception {
        TestServer.storeModel(activity, "");
        View tool = open(R.id.tool_curves);
        View editor = tool.findViewById(R.id.curve_editor);
        // x is the middle of the editor's content width; the drag runs from 0.9 to 0.1 of the
        // content height.
        float x = editor.getPaddingLeft() + (editor.getWidth() - editor.getPaddingLeft() - editor.getPaddingRight()) * 0.5f;
        float height = editor.getHeight() - editor.getPaddingTop() - editor.getPaddingBottom();
        // the middle anchor follows a drag over 4/5 of the height at a quarter: up by 0.2
        touch(editor, MotionEvent.ACTION_DOWN, x, editor.getPaddingTop() + height * 0.9f);
        touch(editor, MotionEvent.ACTION_MOVE, x, editor.getPaddingTop() + height * 0.1f);
        touch(editor, MotionEvent.ACTION_UP, x, editor.getPaddingTop() + height * 0.1f);
        applyUnpaid(tool);
        buyPro();
        // Applying curves is recorded as the same action type as the balance tool.
        assertEquals("AdjustColorBalanceAction", apply(tool).toString());
        // Red 128 at (16, 0) is raised by about 0.2 of 255 to about 178, while black at (0, 0)
        // stays at the curve's fixed end.
        assertEquals(178, Color.red(now(16, 0)), 8);
        assertEquals(Color.red(was(0, 0)), Color.red(now(0, 0)), 2);
    }
}
