/*
 * Builds small synthetic pictures (a colour palette, linear ramps and a two-tone edge), wraps each
 * effect in a one-effect Filter, runs it through FilterApplyer and compares every output pixel
 * with the effect's formula recomputed in floats. Colours are handled as 0..1 triples,
 * expectations are clamped to that range, and each channel may differ by one level plus rounding.
 * Blend and curve effects read files from "filters/pack/" under the application's files directory,
 * so those tests write the layer PNG or ACV file before applying. The last test checks that
 * unknown types and missing or unreadable files give back the input pixels unchanged.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.gson.Gson;
import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;
import com.torvirex.Camly.ui.edit.view.lights.Blur;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BinaryOperator;
import java.util.function.UnaryOperator;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * Each effect type of ScriptCreator applied through FilterApplyer to a real picture, grouped by
 * family, with pixels checked against the effect's formula.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterApplyerTest {

    /**
     * Robolectric's application context, passed to the applier and used to locate the files
     * directory where layers and curves are written.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** 4x4 picture of assorted colours. */
    private static Bitmap palette() {
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                // Red rises 60 per column, green falls 60 per row and blue rises 15 per step of x
                // + y, so (3, 3) is (210, 40, 190); every channel stays inside 0..255.
                b.setPixel(x, y, Color.rgb(30 + 60 * x, 220 - 60 * y, 100 + 15 * (x + y)));
            }
        }
        return b;
    }

    /** 100x100 ramps: red 20 + 2x, green 10 + 2x, blue 10 + 2y, so bilinear reads are exact. */
    private static Bitmap ramp() {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                // Each channel is linear in x or y, so a read at a fractional position equals
                // rampAt there; red spans 20..218, green and blue 10..208.
                b.setPixel(x, y, Color.rgb(20 + 2 * x, 10 + 2 * x, 10 + 2 * y));
            }
        }
        return b;
    }

    /** 100x100, dark on the left half and bright on the right, with an optional ±6 checker. */
    private static Bitmap twoTone(int checker) {
        Bitmap b = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                // The sign alternates with the parity of x + y, so neighbours differ by twice the
                // checker; with 0 both halves are flat and the only change is at x = 50.
                int d = (x + y) % 2 == 0 ? checker : -checker;
                b.setPixel(x, y, x < 50 ? Color.rgb(60 + d, 70 + d, 80 + d) : Color.rgb(230 + d, 220 + d, 210 + d));
            }
        }
        return b;
    }

    /**
     * Gson reads the single-quoted JSON used below, which lets a test set layer, mode, acv and
     * cropable on an Effect.
     */
    private static Effect effect(String json) {
        return new Gson().fromJson(json, Effect.class);
    }

    private static Effect effect(String type, double value) {
        Effect effect = new Effect();
        effect.setType(type);
        effect.setValue(value);
        return effect;
    }

    private Bitmap apply(Bitmap picture, Effect effect) {
        Filter filter = new Filter();
        filter.getEffects().add(effect);
        // The applier gets a mutable copy, so picture stays unchanged as the reference for
        // expected values even if the applier writes into its argument.
        return new FilterApplyer().applayFilter(filter, picture.copy(Bitmap.Config.ARGB_8888, true), context);
    }

    private static float[] rgb(int color) {
        return new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f};
    }

    private static void assertColor(String what, float[] expected, int actual, int tolerance) {
        float[] got = rgb(actual);
        for (int k = 0; k < 3; k++) {
            // Expected values are clamped before scaling because output bytes cannot leave 0..255;
            // the extra 0.5 covers rounding, so brightness pushing a channel to 1.05 expects 255.
            float e = Math.max(0f, Math.min(1f, expected[k])) * 255f;
            assertEquals(what + " channel " + k, e, got[k] * 255f, tolerance + 0.5f);
        }
    }

    private static float[] map(float[] c, UnaryOperator<Float> f) {
        return new float[]{f.apply(c[0]), f.apply(c[1]), f.apply(c[2])};
    }

    private static float lum(float[] c) {
        // Weighted luminance used by the saturation, grayscale and hdr expectations.
        return c[0] * 0.2125f + c[1] * 0.7154f + c[2] * 0.0721f;
    }

    @Test
    public void colourAdjustmentsFollowTheirFormulas() {
        Bitmap picture = palette();
        // Insertion order is kept, so the effects are checked in the listed order.
        Map<Effect, UnaryOperator<float[]>> cases = new LinkedHashMap<>();
        // Slider values map to the factors used here: saturation 0.5 to 1.5, brightness 1 to
        // +0.125, contrast -1 to 0.775, exposure -1 to halving; grayscale 0.7 is still expected to
        // reach full luminance.
        cases.put(effect("saturation", 0.5), c -> map(c, v -> lum(c) + (v - lum(c)) * 1.5f));
        cases.put(effect("grayscale", 0.7), c -> map(c, v -> lum(c)));
        cases.put(effect("brightness", 1), c -> map(c, v -> v + 0.125f));
        cases.put(effect("contrast", -1), c -> map(c, v -> (v - 0.5f) * 0.775f + 0.5f));
        cases.put(effect("exposure", -1), c -> map(c, v -> v * 0.5f));
        // The inversion expectation simplifies to 0.75 - 0.5v, a mix of inverted and original; for
        // v = 0.8 it gives 0.35.
        cases.put(effect("inversion", 0.25), c -> map(c, v -> (1 - v) + (2 * v - 1) * 0.25f));
        for (Map.Entry<Effect, UnaryOperator<float[]>> entry : cases.entrySet()) {
            Bitmap out = apply(picture, entry.getKey());
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    assertColor(entry.getKey().getType(), entry.getValue().apply(rgb(picture.getPixel(x, y))), out.getPixel(x, y), 1);
                }
            }
        }

        // These three effects have no closed formula here, so only their properties are checked
        // per pixel.
        Bitmap tone = apply(picture, effect("singletone", 0.5));
        Bitmap warm = apply(picture, effect("warmth", 1));
        Bitmap noise = apply(picture, effect("noise", -1));
        boolean noiseChanged = false;
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                int in = picture.getPixel(x, y);
                float[] hsvIn = new float[3];
                float[] hsvOut = new float[3];
                Color.colorToHSV(in, hsvIn);
                Color.colorToHSV(tone.getPixel(x, y), hsvOut);
                // Single tone at 0.5 sets the hue to 180 degrees while keeping each pixel's HSV
                // value within 0.01.
                assertEquals("single tone hue", 180f, hsvOut[0], 2f);
                assertEquals("single tone value", hsvIn[2], hsvOut[2], 0.01f);
                assertTrue("warmth adds red", Color.red(warm.getPixel(x, y)) >= Color.red(in));
                assertTrue("warmth takes blue", Color.blue(warm.getPixel(x, y)) < Color.blue(in));
                // grain: mixed 0.41 towards a random grey
                int n = noise.getPixel(x, y);
                noiseChanged |= n != in;
                for (int k = 0; k < 3; k++) {
                    float c = rgb(in)[k] * 255f;
                    float o = rgb(n)[k] * 255f;
                    // The output is 0.59c + 0.41g with g a random grey from 0 to 255, so it lies
                    // between 0.59c and 0.59c + 104.55, with one level of slack on both sides.
                    assertTrue("noise range", o >= c * 0.59f - 1 && o <= c * 0.59f + 0.41f * 255 + 1);
                }
            }
        }
        // An unchanged pixel also fits the range above, so this check makes sure the grain
        // actually altered something.
        assertTrue("noise changes the picture", noiseChanged);
    }

    @Test
    public void blendsMixTheLayerIntoThePicture() throws Exception {
        // The effect names this file as 'pack/layer.png', which the applier resolves under
        // "filters" in the files directory.
        File layer = new File(context.getFilesDir(), "filters/pack/layer.png");
        layer.getParentFile().mkdirs();
        // The layer is 6x3 against a 4x4 picture; being one solid colour, any crop or scale of it
        // still gives o at every pixel.
        Bitmap solid = Bitmap.createBitmap(6, 3, Bitmap.Config.ARGB_8888);
        solid.eraseColor(Color.rgb(200, 100, 50));
        try (FileOutputStream out = new FileOutputStream(layer)) {
            solid.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // In the mode formulas b is the base picture channel and l the layer channel.
        float[] o = rgb(Color.rgb(200, 100, 50));
        Map<String, BinaryOperator<Float>> modes = new LinkedHashMap<>();
        modes.put("screen", (b, l) -> 1 - (1 - l) * (1 - b));
        modes.put("multiply", (b, l) -> l * b);
        modes.put("overlay", (b, l) -> b < 0.5f ? 2 * l * b : 1 - 2 * (1 - b) * (1 - l));
        modes.put("darken", Math::min);
        modes.put("lighten", Math::max);
        modes.put("normal", (b, l) -> l);
        // The layer's blue, 50/255, is non-zero, so colour burn never divides by zero; results
        // below 0 are clamped by assertColor.
        modes.put("colorburn", (b, l) -> 1 - (1 - b) / l);
        modes.put("colordodge", (b, l) -> l + b > 1 ? 1 : b / (1 - l));
        modes.put("hardlight", (b, l) -> l < 0.5f ? 2 * l * b : 1 - 2 * (1 - b) * (1 - l));
        modes.put("linearburn", (b, l) -> b + l - 1);
        Bitmap picture = palette();
        for (Map.Entry<String, BinaryOperator<Float>> mode : modes.entrySet()) {
            Bitmap out = apply(picture, effect("{type:'blend', layer:'pack/layer.png', mode:'" + mode.getKey() + "', cropable:true}"));
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    float[] b = rgb(picture.getPixel(x, y));
                    float[] expected = {mode.getValue().apply(b[0], o[0]), mode.getValue().apply(b[1], o[1]), mode.getValue().apply(b[2], o[2])};
                    assertColor(mode.getKey(), expected, out.getPixel(x, y), 1);
                }
            }
        }

        // With an odd size of 21, (10, 10) is the exact centre, which vignette -1 leaves at 128
        // while the corners fall below 40.
        Bitmap grey = Bitmap.createBitmap(21, 21, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        Bitmap vignette = apply(grey, effect("vignette", -1));
        assertEquals(128, Color.red(vignette.getPixel(10, 10)), 2);
        assertTrue("vignette darkens the corners", Color.red(vignette.getPixel(0, 0)) < 40);
    }

    @Test
    public void localContrastFamilyWorksAgainstTheBlurredPicture() {
        Bitmap edge = twoTone(0);
        // These two pixels are adjacent across the boundary at x = 50.
        int dark = edge.getPixel(49, 50);
        int bright = edge.getPixel(50, 50);

        // sharpness 0.1 gives k = 0.2: c * 1.8 - 0.2 * (left + right + top + bottom)
        Bitmap sharp = apply(edge, effect("sharpness", 0.1));
        float[] d = rgb(dark);
        float[] b = rgb(bright);
        // At (49, 50) the left, top and bottom neighbours are dark and the right one bright, so
        // 1.8d - 0.2(3d + b) = 1.2d - 0.2b; the bright side mirrors this.
        assertColor("sharp dark side", new float[]{1.2f * d[0] - 0.2f * b[0], 1.2f * d[1] - 0.2f * b[1], 1.2f * d[2] - 0.2f * b[2]}, sharp.getPixel(49, 50), 1);
        assertColor("sharp bright side", new float[]{1.2f * b[0] - 0.2f * d[0], 1.2f * b[1] - 0.2f * d[1], 1.2f * b[2] - 0.2f * d[2]}, sharp.getPixel(50, 50), 1);
        // Far from the edge all four neighbours equal the pixel, so 1.8d - 0.8d leaves it exactly
        // as it was.
        assertEquals(dark, sharp.getPixel(10, 50));

        // clarity and hdr read a 100x100 blur of radius 3, which for this picture is Blur.blur itself
        Bitmap blur = Blur.blur(edge, 3);
        double mean = 0;
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                float[] c = rgb(blur.getPixel(x, y));
                // Accumulates the mean of the channel average over all 10000 pixels, which the hdr
                // barrier depends on.
                mean += (c[0] + c[1] + c[2]) / 3 / 10000;
            }
        }
        // The barrier is 1 - mean + 0.14 clamped to 0..1; the halves average about 0.27 and 0.86,
        // so the mean is near 0.57 and the barrier near 0.57.
        float barrier = (float) Math.min(Math.max(1 - mean + 0.14, 0), 1);
        Bitmap clarity = apply(edge, effect("clarity", 1));
        Bitmap hdr = apply(edge, effect("hdr", 0.5));
        // x = 20 lies in the flat dark area, where blur and picture agree; 47 and 52 lie within
        // the blur radius of the edge, where they differ.
        for (int x : new int[]{20, 47, 52}) {
            float[] c = rgb(edge.getPixel(x, 50));
            float[] bl = rgb(blur.getPixel(x, 50));
            float lift = (barrier - lum(bl)) * 0.5f;
            float[] expectedClarity = new float[3];
            float[] expectedHdr = new float[3];
            for (int k = 0; k < 3; k++) {
                // Clarity 1 doubles each pixel's distance from the blur, so at x = 20 the value
                // stays as it was.
                expectedClarity[k] = bl[k] + (c[k] - bl[k]) * 2;
                // Hdr 0.5 adds half of the lift towards the barrier, taken from the blurred
                // luminance, plus half of the local detail c - bl.
                expectedHdr[k] = c[k] + 0.5f * (lift + c[k] - bl[k]);
            }
            assertColor("clarity at " + x, expectedClarity, clarity.getPixel(x, 50), 1);
            assertColor("hdr at " + x, expectedHdr, hdr.getPixel(x, 50), 1);
        }

        Bitmap shadows = apply(edge, effect("shadows", 1));
        // Shadows 1 must raise the dark side's red by more than 10 levels and leave the bright
        // side exactly as it was; highlights -1 does the opposite.
        assertTrue("shadows lift the dark side", Color.red(shadows.getPixel(10, 50)) > Color.red(dark) + 10);
        assertEquals(bright, shadows.getPixel(90, 50));
        Bitmap highlights = apply(edge, effect("highlights", -1));
        assertTrue("highlights lower the bright side", Color.red(highlights.getPixel(90, 50)) < Color.red(bright) - 5);
        assertEquals(dark, highlights.getPixel(10, 50));

        // noise reduction smooths a ±6 checker in flat areas
        Bitmap noisy = twoTone(6);
        Bitmap smooth = apply(noisy, effect("noisereduction", 1));
        for (int x : new int[]{20, 21, 80, 81}) {
            int tone = x < 50 ? 60 : 230;
            // Before smoothing, red at these points is exactly the tone plus or minus 6;
            // afterwards it must be within 2 of the tone.
            assertEquals("noisy", 6, Math.abs(Color.red(noisy.getPixel(x, 50)) - tone));
            assertEquals("smoothed at " + x, tone, Color.red(smooth.getPixel(x, 50)), 2);
        }
    }

    /** The ramp's colour read at a pixel position (x, y) in pixel units. */
    private static float[] rampAt(float x, float y) {
        // A pixel index x sits at texture coordinate (x + 0.5) / 100, so the distortion
        // expectations below convert back with u * 100 - 0.5.
        return new float[]{(20 + 2 * x) / 255f, (10 + 2 * x) / 255f, (10 + 2 * y) / 255f};
    }

    @Test
    public void distortionsMoveThePixels() {
        Bitmap picture = ramp();

        // anaglyph: green and blue read 0.03 of the size away along the angle 0.8
        float dx = (float) (3 * Math.cos(0.8));
        float dy = (float) (3 * Math.sin(0.8));
        for (Effect effect : new Effect[]{effect("anaglyph", 1), effect("anaglifDistortion", 0.5)}) {
            Bitmap out = apply(picture, effect);
            assertColor(effect.getType(), new float[]{rampAt(50, 50)[0], rampAt(50 + dx, 50)[1], rampAt(50, 50 + dy)[2]}, out.getPixel(50, 50), 1);
        }

        // bulge 1: scale 0.75, radius 0.82 about the centre
        Bitmap bulge = apply(picture, effect("bulgeDistortion", 1));
        // Texture coordinates of pixel (70, 50)'s centre.
        float u = 70.5f / 100;
        float v = 50.5f / 100;
        float dist = (float) Math.hypot(u - 0.5f, v - 0.5f);
        // dist is about 0.2051, so percent is 1 - 0.7499 * 0.75, about 0.4376, and squared about
        // 0.1915; the sample lands near pixel 53.4, pulled towards the centre.
        float percent = 1 - (0.82f - dist) / 0.82f * 0.75f;
        percent *= percent;
        assertColor("bulge", rampAt(((u - 0.5f) * percent + 0.5f) * 100 - 0.5f, ((v - 0.5f) * percent + 0.5f) * 100 - 0.5f), bulge.getPixel(70, 50), 1);

        // skew 2 scales each column about the middle by 1 + (u - 0.5); skew 0 each row by 1 - (v - 0.5)
        Bitmap skewV = apply(picture, effect("skewVerticalDistortion", 2));
        // Column 80 has scale 1.305, so row 20 reads from v = 0.5 - 0.295 / 1.305, about 0.274,
        // near row 26.9.
        float sv = 0.5f + (20.5f / 100 - 0.5f) / (1 + (80.5f / 100 - 0.5f));
        assertColor("skew vertical", rampAt(80, sv * 100 - 0.5f), skewV.getPixel(80, 20), 1);
        // Column 0 has scale 0.505, so row 0 maps to about v = -0.48, outside the picture, and
        // stays transparent.
        assertEquals("uncovered", 0, Color.alpha(skewV.getPixel(0, 0)));
        Bitmap skewH = apply(picture, effect("skewHorizontalDistortion", 0));
        // Row 80 has scale 0.695, so column 20 reads from u = 0.5 - 0.295 / 0.695, about 0.0755,
        // near column 7.
        float su = 0.5f + (20.5f / 100 - 0.5f) / (1 - (80.5f / 100 - 0.5f));
        assertColor("skew horizontal", rampAt(su * 100 - 0.5f, 80), skewH.getPixel(20, 80), 1);
        assertEquals("uncovered", 0, Color.alpha(skewH.getPixel(0, 99)));

        // fish eye 0.25: refractive index 0.5, radius 0.63; the centre stays, outside is black
        Bitmap fishEye = apply(picture, effect("fishEyeDistortion", 0.25));
        assertColor("fish eye centre", rampAt(49.5f, 49.5f), fishEye.getPixel(50, 50), 2);
        // Only the colour bits are checked, so the alpha of the black outside the lens does not
        // matter.
        assertEquals(0, fishEye.getPixel(2, 2) & 0xffffff);
    }

    /**
     * Writes the ACV layout as big-endian shorts: version, curve count, then for each curve a
     * point count and its points, each stored as output before input.
     */
    private File writeAcv(String name, int[][]... curves) throws Exception {
        File file = new File(context.getFilesDir(), "filters/pack/" + name);
        file.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeShort(1);
            out.writeShort(curves.length);
            for (int[][] curve : curves) {
                out.writeShort(curve.length);
                for (int[] point : curve) {
                    out.writeShort(point[1]);
                    out.writeShort(point[0]);
                }
            }
        }
        return file;
    }

    @Test
    public void toneCurvesFromFadeAndAcvFiles() throws Exception {
        Bitmap greys = Bitmap.createBitmap(3, 1, Bitmap.Config.ARGB_8888);
        greys.setPixel(0, 0, Color.BLACK);
        greys.setPixel(1, 0, Color.rgb(96, 96, 96));
        greys.setPixel(2, 0, Color.WHITE);
        // fade 1: composite curve through (0, 64), (0.375, 0.375), (1, 1)
        Bitmap faded = apply(greys, effect("fade", 1));
        // Black goes to 64, grey 96 (0.375 of 256) stays on the curve, and white stays white.
        assertEquals(64, Color.red(faded.getPixel(0, 0)), 1);
        assertEquals(96, Color.green(faded.getPixel(1, 0)), 1);
        assertEquals(255, Color.blue(faded.getPixel(2, 0)), 1);

        // (input, output) points: identity composite, red halved, green and blue identity
        int[][] identity = {{0, 0}, {255, 255}};
        // The curves are composite, red, green, blue; red maps 255 to 128 in a straight line, so
        // each red channel becomes c * 128 / 255.
        writeAcv("half_red.acv", identity, new int[][]{{0, 0}, {255, 128}}, identity, identity);
        Bitmap picture = palette();
        Bitmap curved = apply(picture, effect("{type:'curves', acv:'pack/half_red.acv'}"));
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 4; y++) {
                float[] c = rgb(picture.getPixel(x, y));
                assertColor("curves", new float[]{c[0] * 128 / 255, c[1], c[2]}, curved.getPixel(x, y), 1);
            }
        }
    }

    @Test
    public void unknownTypeAndMissingOrBrokenCurveOrLayerFileLeaveThePicture() throws Exception {
        // This file holds one curve and is reused below as a layer, which is not a PNG.
        writeAcv("broken.acv", new int[][]{{0, 0}, {255, 128}});
        Bitmap picture = palette();
        for (Effect effect : new Effect[]{effect("sepia", 1), effect("{type:'curves', acv:'pack/none.acv'}"),
                effect("{type:'curves', acv:'pack/broken.acv'}"), effect("{type:'blend', layer:'pack/none.png', mode:'screen'}"),
                effect("{type:'blend', layer:'pack/broken.acv', mode:'screen'}")}) {
            // Every case must give back each pixel identical to the input.
            Bitmap out = apply(picture, effect);
            for (int x = 0; x < 4; x++) {
                for (int y = 0; y < 4; y++) {
                    assertEquals(effect.toString(), picture.getPixel(x, y), out.getPixel(x, y));
                }
            }
        }
        // with no photo to crop to, a cropable layer stays whole
        assertSame(picture, ScriptCreator.rotateTexture(picture, Rotation.NORMAL, false, false, true, null));
    }
}
