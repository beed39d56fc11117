/*
 * Runs under Robolectric and checks three things: the application object is a BaseApplication,
 * bitmap pixels keep the colour they are erased to, and the app name resource reads "Camly".
 */
package com.torvirex.Camly;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the Android framework on the JVM, so no device is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        assertEquals(Color.RED, b.getPixel(1, 1));
        assertEquals("Camly", RuntimeEnvironment.getApplication().getString(com.torvirex.camlypro.R.string.app_name));
    }
}
