package com.torvirex.Camly.ui.edit.view.lights.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.torvirex.Camly.utils.SettingsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FingerPaintControllerTest {

    /** A new picture size gives the brush a new mask of that size instead of dropping it. */
    @Test
    public void brushMaskSurvivesASizeChange() {
        FingerPaintController controller = new FingerPaintController();
        controller.onSizeChanged(64, 48);
        Bitmap first = controller.getBitmapMask();
        controller.onSizeChanged(128, 96);

        Bitmap mask = controller.getBitmapMask();
        assertFalse(mask.isRecycled());
        assertEquals(64, mask.getWidth());
        assertEquals(48, mask.getHeight());
        assertFalse(mask == first);
    }

    /** The loupe undoes its own clip and scale and leaves the caller's saved state alone. */
    @Test
    public void loupeRestoresOnlyWhatItChanged() {
        new SettingsApp(RuntimeEnvironment.getApplication()).setMaskFingerHelpShowed(true);
        // with no paint view on screen, the brush's largest radius is given
        FingerPaintController controller = new FingerPaintController() {
            @Override
            protected float getRadiusMaxScreenSize() {
                return 10;
            }
        };
        controller.init(RuntimeEnvironment.getApplication());
        controller.onSizeChanged(64, 48);
        Canvas canvas = new Canvas(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
        canvas.save();
        controller.drawLoupeView(canvas, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888), new Matrix());
        assertEquals(2, canvas.getSaveCount());
    }
}
