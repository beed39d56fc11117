/*
 * Drives CurveController with down, move and up touches in normalised coordinates on a fresh
 * CurveModel, then checks the model's anchor points and its 256-sample curve.
 */
package com.torvirex.Camly.ui.edit.view.curves2.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CurveControllerTest {

    /**
     * One press, move and release at a fixed x, which is the order the controller receives from a
     * real drag.
     */
    private static void drag(CurveController controller, float x, float fromY, float toY) {
        controller.onTouch(x, fromY, MotionEvent.ACTION_DOWN);
        controller.onTouch(x, toY, MotionEvent.ACTION_MOVE);
        controller.onTouch(x, toY, MotionEvent.ACTION_UP);
    }

    @Test
    public void touchRightOfTheAreaDragsTheRightmostAnchor() {
        CurveModel model = new CurveModel();
        CurveController controller = new CurveController(model);

        drag(controller, 1.1f, 0.5f, 0.1f);

        // A touch beyond x = 1 still grabs the anchor at index 4 and moves only that one; the
        // anchor at index 0 keeps y = 0.
        assertEquals(0.9f, model.getPoints().get(4).y, 1e-5);
        assertEquals(0f, model.getPoints().get(0).y, 1e-5);
    }

    @Test
    public void draggedAnchorBendsTheSampledCurveSmoothly() {
        CurveModel model = new CurveModel();
        CurveController controller = new CurveController(model);

        drag(controller, 0.5f, 0.5f, 0.9f);

        List<PointF> samples = model.getCurveLinePoints255();
        assertEquals(256, samples.size());
        // Sample 128 is the middle of 0..255; the drag lifts it to about 0.6, while the end
        // samples stay at 0 and 1.
        assertEquals(0.6f, samples.get(128).y, 0.01);
        assertEquals(0f, samples.get(0).y, 1e-5);
        assertEquals(1f, samples.get(255).y, 1e-5);
        // The curve must never decrease, so the bend around the moved anchor has no dip or
        // overshoot.
        for (int i = 1; i < samples.size(); i++) {
            assertTrue(samples.get(i).y >= samples.get(i - 1).y);
        }
    }
}
