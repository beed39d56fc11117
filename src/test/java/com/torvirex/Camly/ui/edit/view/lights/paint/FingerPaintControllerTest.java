package com.torvirex.Camly.ui.edit.view.lights.paint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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
}
