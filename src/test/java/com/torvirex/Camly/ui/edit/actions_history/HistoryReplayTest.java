/*
 * replay wraps one action under its JSON key into a history, parses it, then serialises and parses
 * it again. It checks that the action's class survives the round trip and applies the re-read
 * history to the input bitmap. Tests then sample pixels with a per-channel tolerance. Files that
 * actions need, such as frames, masks and blur images, are written with saveBitmapForUndo and
 * referenced by URI in the JSON.
 */
package com.torvirex.Camly.ui.edit.actions_history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import com.torvirex.Camly.ui.edit.actions_history.actions.AdjustColorBalanceAction;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.utils.Utils;
import com.torvirex.Camly.utils.UtilsRect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A saved history of each Action type, read back through HistoryToJson and replayed on a 200x100
 * picture whose left half is red and right half blue.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryReplayTest {

    /**
     * The unit square's corners in the order top-left, top-right, bottom-right, bottom-left.
     */
    private static final String UNIT = "[{\"x\":0,\"y\":0},{\"x\":1,\"y\":0},{\"x\":1,\"y\":1},{\"x\":0,\"y\":1}]";
    private static final String FULL = "{\"left\":0,\"top\":0,\"right\":1,\"bottom\":1}";
    private static final int GREEN = Color.GREEN;

    private final Context context = RuntimeEnvironment.getApplication();

    static Bitmap halves(int w, int h, int left, int right) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Columns below w/2 get the left colour; for w = 200, columns 0 to 99 are left and 100 to
        // 199 are right.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) b.setPixel(x, y, x < w / 2 ? left : right);
        return b;
    }

    private String saved(Bitmap b) throws Exception {
        return Utils.saveBitmapForUndo(b, context);
    }

    private Bitmap replay(String key, String action) throws Exception {
        return replay(key, action, halves(200, 100, Color.RED, Color.BLUE));
    }

    private Bitmap replay(String key, String action, Bitmap in) throws Exception {
        // initUrl is never loaded, because the bitmap to transform is passed in directly.
        String json = "{\"actionJsons\":[{\"" + key + "\":" + action + "}],\"initUrl\":\"file:///in.png\"}";
        History history = new HistoryToJson().fromJson(json, context);
        assertEquals(1, history.getActions().size());
        // what is read back writes the same action again
        History again = new HistoryToJson().fromJson(new HistoryToJson().toJson(history), context);
        assertEquals(history.getActions().get(0).getClass(), again.getActions().get(0).getClass());
        // The re-read copy is the one applied, so a field lost in the round trip shows up in the
        // pixels.
        return again.apply(in);
    }

    /**
     * Alpha is ignored; red, green and blue must each lie within the tolerance.
     */
    static void assertColor(int expected, int actual, int tolerance) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance
                        && Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance);
    }

    @Test
    public void bitmapTransformCropsToTheRightHalf() throws Exception {
        // Maps the unit square onto its right half, so the 200x100 picture becomes 100x100 and
        // entirely blue.
        Bitmap out = replay("bitmapTransformAction", "{\"from\":" + UNIT + ",\"to\":"
                + "[{\"x\":0.5,\"y\":0},{\"x\":1,\"y\":0},{\"x\":1,\"y\":1},{\"x\":0.5,\"y\":1}]}");
        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        assertColor(Color.BLUE, out.getPixel(5, 50), 0);
        assertColor(Color.BLUE, out.getPixel(95, 50), 0);
    }

    @Test
    public void collagePutsThePictureInTheMainCell() throws Exception {
        // One main cell covers the left half of a 200x200 canvas; the picture fills it with both
        // colours, and the right half stays the green background.
        Bitmap out = replay("collageAction", "{\"collageActionData\":{\"bgColor\":" + GREEN + ",\"corners\":0,\"padding\":0,\"views\":[{"
                + "\"viewRect\":{\"rect\":{\"left\":0,\"top\":0,\"right\":0.5,\"bottom\":1},\"main\":true},\"drawRect01\":" + FULL + "}]}}");
        assertEquals(200, out.getWidth());
        assertEquals(200, out.getHeight());
        assertColor(Color.RED, out.getPixel(20, 100), 0);
        assertColor(Color.BLUE, out.getPixel(80, 100), 0);
        assertColor(GREEN, out.getPixel(150, 100), 0);
    }

    @Test
    public void instaSizePlacesThePictureOnItsBackgroundUnderTheFrame() throws Exception {
        Bitmap ring = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        // A 20x20 frame with a 2-pixel magenta border and a transparent inside, so the border is
        // the outer tenth of each side.
        for (int x = 0; x < 20; x++) for (int y = 0; y < 20; y++) if (x < 2 || y < 2 || x > 17 || y > 17) ring.setPixel(x, y, Color.MAGENTA);
        String frame = saved(ring);
        // Identity matrix; the 100x50 initial view matches the picture's 2:1 shape inside a
        // 100x100 view. The 200 px picture fills the top half of a 200x200 output, green fills the
        // bottom, and the frame's border covers x = 3.
        Bitmap out = replay("instaSizeAction", "{\"matrixValues\":[1,0,0,0,1,0,0,0,1],"
                + "\"viewRect\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100},"
                + "\"viewInitialRect\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":50},"
                + "\"backgroundDrawableData\":{\"colorDrawableData\":{\"color\":" + GREEN + "}},"
                + "\"frameItem\":{\"uriLarge\":\"" + frame + "\"}}");
        assertEquals(200, out.getWidth());
        assertEquals(200, out.getHeight());
        assertColor(Color.MAGENTA, out.getPixel(3, 100), 0);
        assertColor(Color.RED, out.getPixel(50, 50), 0);
        assertColor(Color.BLUE, out.getPixel(150, 50), 0);
        assertColor(GREEN, out.getPixel(100, 150), 0);
    }

    @Test
    public void instaSizeReadBackKeepsItsMatrixAndBlursThePictureWhenItsBlurImageIsGone() throws Exception {
        String json = "{\"matrixValues\":[2,0,0,0,2,0,0,0,1],"
                + "\"viewRect\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100},"
                + "\"viewInitialRect\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100}}";
        History history = new HistoryToJson().fromJson("{\"actionJsons\":[{\"instaSizeAction\":" + json + "}]}", context);
        // the picture shown twice as large puts the view's corner at half of it
        PointF corner = history.getActions().get(0).applyTransform(UtilsRect.createStartRect10())[2];
        assertEquals(0.5f, corner.x, 1e-4f);
        assertEquals(0.5f, corner.y, 1e-4f);

        // With no matrix and a blur image that does not exist, the background is a blur of the
        // picture itself, so below the picture the left side is still red and the right side still
        // blue.
        Bitmap out = replay("instaSizeAction", "{\"viewRect\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":100},"
                + "\"viewInitialRect\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":50},"
                + "\"backgroundDrawableData\":{\"blurDrawableData\":{\"uri\":\"file:///gone.png\",\"blurPercent\":0.05}}}");
        assertColor(Color.RED, out.getPixel(20, 180), 2);
        assertColor(Color.BLUE, out.getPixel(180, 180), 2);
    }

    @Test
    public void maskCoversAllButItsOvalWindow() throws Exception {
        // Stripping the alpha bits leaves green's RGB, and alpha 1.0 makes the cover opaque: green
        // at the corner and top edge, the picture's red and blue inside the window.
        Bitmap out = replay("maskAction", "{\"crop\":" + FULL + ",\"bitmapProportion\":" + FULL
                + ",\"typeId\":1,\"color\":" + (GREEN & 0xFFFFFF) + ",\"alpha\":1.0,\"padding\":0.25}");
        assertEquals(200, out.getWidth());
        assertColor(GREEN, out.getPixel(3, 3), 0);
        assertColor(GREEN, out.getPixel(100, 10), 0);
        assertColor(Color.RED, out.getPixel(60, 50), 0);
        assertColor(Color.BLUE, out.getPixel(140, 50), 0);
    }

    @Test
    public void fishEyeCropsTheCentreSquareAndDarkensItsCorners() throws Exception {
        // The 100x100 square is taken from the centre of the 200x100 picture, columns 50 to 149,
        // so it holds red on the left and blue on the right.
        Bitmap out = replay("fishEyeAction", "{\"percentage\":0.25,\"bitmapProportion\":" + FULL + "}");
        assertEquals(100, out.getWidth());
        assertEquals(100, out.getHeight());
        // A corner pixel has red plus blue under 40, which shows the darkening.
        assertTrue(Color.red(out.getPixel(1, 1)) + Color.blue(out.getPixel(1, 1)) < 40);
        // the lens keeps the two colours of the centre square, one on each side
        int left = out.getPixel(30, 50);
        int right = out.getPixel(70, 50);
        assertTrue(Color.red(left) + Color.red(right) > 200 && Color.blue(left) + Color.blue(right) > 200);
        assertTrue(Math.abs(Color.red(left) - Color.red(right)) > 200);
    }

    @Test
    public void adjustBlurKeepsTheMaskedPartSharp() throws Exception {
        Bitmap stripes = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        // Stripes 2 px wide: x = 40 gives 40/2 = 20, which is even and black; x = 42 gives 21,
        // which is odd and white.
        for (int x = 0; x < 200; x++) for (int y = 0; y < 100; y++) stripes.setPixel(x, y, (x / 2) % 2 == 0 ? Color.BLACK : Color.WHITE);
        // The white left half of the mask keeps those stripes sharp, while the transparent right
        // half is blurred.
        String mask = saved(halves(200, 100, Color.WHITE, Color.TRANSPARENT));
        Bitmap out = replay("adjustBlurAction", "{\"blurRadius\":0.05,\"maskUrl\":\"" + mask + "\"}", stripes);
        assertColor(Color.BLACK, out.getPixel(40, 50), 0);
        assertColor(Color.WHITE, out.getPixel(42, 50), 0);
        int blurred = Color.red(out.getPixel(150, 50));
        // On the blurred side, black and white stripes average to a grey between 60 and 200.
        assertTrue("blurred " + blurred, blurred > 60 && blurred < 200);
    }

    @Test
    public void adjustBlurRsTakesTheBlurOutsideTheMask() throws Exception {
        String mask = saved(halves(200, 100, Color.WHITE, Color.TRANSPARENT));
        // A small all-green image is the blur source, so the unmasked right half turns green.
        String blur = saved(halves(20, 10, GREEN, GREEN));
        Bitmap out = replay("adjustBlurRsAction", "{\"blurUrl\":\"" + blur + "\",\"maskUrl\":\"" + mask + "\"}");
        assertColor(Color.RED, out.getPixel(20, 50), 0);
        assertColor(GREEN, out.getPixel(180, 50), 0);
    }

    @Test
    public void adjustAppliesItsFilterOnlyUnderTheMask() throws Exception {
        String mask = saved(halves(200, 100, Color.WHITE, Color.TRANSPARENT));
        // On an all-red input, inversion under the white left half of the mask gives cyan, and the
        // right half stays red.
        Bitmap out = replay("adjustAction", "{\"filter\":{\"name\":\"inversion\",\"effects\":[{\"type\":\"inversion\",\"value\":0.0}]},"
                + "\"maskUrl\":\"" + mask + "\"}", halves(200, 100, Color.RED, Color.RED));
        assertColor(Color.CYAN, out.getPixel(20, 50), 2);
        assertColor(Color.RED, out.getPixel(180, 50), 2);
    }

    @Test
    public void filterShowsAtItsAlphaOverTheOriginal() throws Exception {
        Bitmap out = replay("filterAction", "{\"filter\":{\"name\":\"inv\",\"effects\":[{\"type\":\"inversion\",\"value\":0.0}]},\"alpha\":0.75}");
        // (1 - 0.75) * 255 = 63 of the original over the inverted picture
        assertColor(Color.rgb(63, 192, 192), out.getPixel(20, 50), 3);
        // Blue inverts to yellow, so red and green are 0.75 of 255, about 192, while blue keeps
        // 0.25 of 255, about 63.
        assertColor(Color.rgb(192, 192, 63), out.getPixel(180, 50), 3);
    }

    @Test
    public void colorBalanceRunsTheCompositeCurve() throws Exception {
        // The curve from (0,1) to (1,0) maps every channel value v to 1 - v, so red becomes cyan
        // and blue becomes yellow.
        Bitmap out = replay("adjustColorBalanceAction", "{\"rgb\":[{\"x\":0,\"y\":1},{\"x\":1,\"y\":0}]}");
        assertColor(Color.CYAN, out.getPixel(20, 50), 3);
        assertColor(Color.YELLOW, out.getPixel(180, 50), 3);
    }

    @Test
    public void colorBalanceWithOnlyARedCurveRaisesRedAlone() throws Exception {
        PointF[] redUp = {new PointF(0, 1), new PointF(1, 1)};
        // Only a red curve is given, fixed at 1, so red goes to 255 everywhere: black becomes red
        // and blue becomes magenta.
        Bitmap out = new AdjustColorBalanceAction(null, redUp, null, new PointF[0], context).apply(halves(200, 100, Color.BLACK, Color.BLUE));
        assertColor(Color.RED, out.getPixel(20, 50), 3);
        assertColor(Color.MAGENTA, out.getPixel(180, 50), 3);
    }

    @Test
    public void fingerShiftSmudgesAlongTheDrag() throws Exception {
        // Points are normalised x,y pairs: a drag from 0.4 to 0.6 across the middle crosses the
        // red-blue boundary at x = 100, changing pixels just right of it while the corners stay
        // untouched.
        Bitmap out = replay("fingerShiftAction", "{\"filterItems\":[{\"points\":[0.4,0.5,0.6,0.5],\"filterName\":\"FILTER_FINGER\"}]}");
        assertColor(Color.RED, out.getPixel(5, 5), 0);
        assertColor(Color.BLUE, out.getPixel(195, 95), 0);
        assertNotEquals(Color.BLUE, out.getPixel(108, 50));
    }

    @Test
    public void skewDrawsThroughItsMatrixOnWhite() throws Exception {
        Bitmap out = replay("skewAction", "{\"from\":" + UNIT + ",\"to\":" + UNIT
                + ",\"matrixValues\":[0.5,0,0,0,0.5,0,0,0,1],\"bitmapRect\":" + FULL + "}");
        assertEquals(200, out.getWidth());
        assertColor(Color.RED, out.getPixel(20, 20), 0);
        assertColor(Color.BLUE, out.getPixel(80, 20), 0);
        assertColor(Color.WHITE, out.getPixel(150, 75), 0);
    }
}
