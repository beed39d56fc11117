/*
 * Each test opens the Brightness tool on the edit screen with one mask chosen, may paint a stroke,
 * applies, and compares single pixels before and after. openWithMask clicks the tool and mask
 * buttons and renders one frame of the paint view; apply taps Apply and waits until the tool
 * leaves the screen with exactly one new history action. setUp builds a fresh, paid EditActivity
 * for every test with DistortionToolsTest.startEdit and DistortionToolsTest.pay. It also marks the
 * brush-mask help as shown, so both helpers of this class share that activity.
 */
package com.torvirex.Camly.ui.edit.view.lights.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.torvirex.Camly.TestPictures;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.rotate.DistortionToolsTest;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.camlypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

/**
 * Masks on a light tool (Brightness): the applied effect stays inside the mask, and Clear
 * removes the mask.
 */
@RunWith(RobolectricTestRunner.class)
public class MaskTest {

    private EditActivity activity;

    @Before
    public void setUp() throws Exception {
        // the Pro banner's text loops for ever: frames must not move the clock
        ShadowChoreographer.setPaused(true);
        // Marks the brush-mask help as already shown before the activity starts, as
        // FingerPaintControllerTest also does before init.
        new SettingsApp(RuntimeEnvironment.getApplication()).setMaskFingerHelpShowed(true);
        activity = DistortionToolsTest.startEdit();
        // Without the purchase the Pro gate would keep Apply from adding the history action that
        // apply asserts.
        DistortionToolsTest.pay(activity);
    }

    @Test
    public void radialMaskLimitsTheEffectToTheEllipseAndClearRemovesIt() throws Exception {
        // A copy, so the baseline cannot follow later changes to the activity's bitmap.
        Bitmap before = activity.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        View tool = openWithMask(R.id.mask_ellipse);
        Bitmap after = apply(tool);
        // (32, 24) must change and corner (1, 1) must not, so the effect stayed inside the
        // ellipse.
        assertChanged(before, after, 32, 24);
        assertSame(before, after, 1, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.logo).getVisibility());

        // Second round on the already edited picture: after Clear, the corner changes too, so the
        // effect is no longer limited by the mask.
        before = after.copy(Bitmap.Config.ARGB_8888, false);
        tool = openWithMask(R.id.mask_ellipse);
        activity.findViewById(R.id.mask_clear).performClick();
        after = apply(tool);
        assertChanged(before, after, 1, 1);
    }

    /** The radial mask puts the effect inside the ellipse and the shown picture outside, and keeps that picture. */
    @Test
    public void radialMaskOverTheShownPictureLeavesItIntact() throws Exception {
        openWithMask(R.id.mask_ellipse);
        PaintView paintView = (PaintView) activity.findViewById(R.id.paint_view);
        // The picture the paint view currently shows; its corner pixel is read first so it can be
        // checked after applayTo.
        Bitmap shown = ((BitmapDrawable) paintView.getDrawable()).getBitmap();
        int corner = shown.getPixel(1, 1);
        Bitmap effect = Bitmap.createBitmap(shown.getWidth(), shown.getHeight(), Bitmap.Config.ARGB_8888);
        effect.eraseColor(Color.RED);
        // An all-red effect makes it plain which pixels came from the effect and which came from
        // the shown picture.
        Bitmap result = ((ElipsePaintController) paintView.getPaintController()).applayTo(effect);
        assertFalse(shown.isRecycled());
        assertEquals(corner, shown.getPixel(1, 1));
        assertEquals(Color.RED, result.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        assertEquals(corner, result.getPixel(1, 1));
    }

    @Test
    public void gradientMaskAppliesAboveTheBandOnly() throws Exception {
        Bitmap before = activity.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        Bitmap after = apply(openWithMask(R.id.mask_line));
        // With the line mask, the pixel near the top edge (y = 2) changes and the one near the
        // bottom (y = 45) keeps its value.
        assertChanged(before, after, 32, 2);
        assertSame(before, after, 32, 45);
    }

    @Test
    public void brushStrokeLimitsTheEffectToThePaintedArea() throws Exception {
        Bitmap before = activity.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        View tool = openWithMask(R.id.mask_finger);
        View paintView = activity.findViewById(R.id.paint_view);
        // A horizontal stroke across the middle of the paint view, from 30% to 70% of its width at
        // half its height.
        stroke(paintView, 0.3f, 0.5f, 0.7f, 0.5f);
        Bitmap after = apply(tool);
        assertChanged(before, after, 32, 24);
        assertSame(before, after, 1, 1);
    }

    /**
     * The child count is read before the click, so the tool's view is the child added at that
     * index.
     */
    private View openWithMask(int maskButton) {
        ViewGroup center = activity.getCenterView();
        int count = center.getChildCount();
        activity.findViewById(R.id.tool_brightness).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View tool = center.getChildAt(count);
        activity.findViewById(maskButton).performClick();
        // the slider jumps from neutral to full strength once a mask is chosen
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // one frame of the mask painter sizes its controller to the picture
        View paintView = activity.findViewById(R.id.paint_view);
        // Drawing needs a laid-out paint view: createBitmap fails on a zero width or height.
        paintView.draw(new Canvas(Bitmap.createBitmap(paintView.getWidth(), paintView.getHeight(), Bitmap.Config.ARGB_8888)));
        return tool;
    }

    /**
     * Coordinates are fractions of the view size. Eight moves are evenly spaced 10 ms apart, with
     * the up event at 100 ms. With a width of 200, x0 = 0.3 and x1 = 0.7, the down event is at 60,
     * the moves run from 70 to 140 in steps of 10, and the up event is at 140.
     */
    private static void stroke(View view, float x0, float y0, float x1, float y1) {
        float w = view.getWidth();
        float h = view.getHeight();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0 * w, y0 * h, 0));
        for (int i = 1; i <= 8; i++) {
            float x = (x0 + (x1 - x0) * i / 8) * w;
            float y = (y0 + (y1 - y0) * i / 8) * h;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1 * w, y1 * h, 0));
    }

    private Bitmap apply(final View tool) {
        int count = activity.getHistory().getActions().size();
        tool.findViewById(R.id.tool_applay).performClick();
        // Each poll advances the main looper by 100 ms; the tool's view is detached once applying
        // has finished.
        TestPictures.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return tool.getParent() == null;
        });
        // Exactly one history action per Apply.
        assertEquals(count + 1, activity.getHistory().getActions().size());
        // Returns the activity's live bitmap; callers copy it when they need a later baseline.
        return activity.getBitmap();
    }

    private static void assertChanged(Bitmap before, Bitmap after, int x, int y) {
        assertNotEquals(before.getPixel(x, y), after.getPixel(x, y));
    }

    /**
     * Compares the two packed ARGB values at one pixel, unlike JUnit's reference check of the same
     * name.
     */
    private static void assertSame(Bitmap before, Bitmap after, int x, int y) {
        assertEquals(before.getPixel(x, y), after.getPixel(x, y));
    }
}
