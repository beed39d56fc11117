package com.torvirex.Camly.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * A 40x20 JPEG stored with quadrants red (top left), blue (top right), green (bottom left) and
 * yellow (bottom right), tagged "rotate 270": upright it is 20x40 with blue top left, yellow top
 * right, red bottom left and green bottom right.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsExifTest {

    private String path;

    @Before
    public void writePicture() throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) for (int y = 0; y < 20; y++)
            b.setPixel(x, y, y < 10 ? (x < 20 ? Color.RED : Color.BLUE) : (x < 20 ? Color.GREEN : Color.YELLOW));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rotated.jpg");
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
        exif.saveAttributes();
        path = file.getPath();
    }

    private static void assertColor(int expected, int actual) {
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 60
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 60
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 60);
    }

    @Test
    public void rotate270LoadsUprightWithoutMirroring() {
        Bitmap b = BitmapUtils.loadImageMaxSize(path);
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        assertColor(Color.BLUE, b.getPixel(5, 10));
        assertColor(Color.YELLOW, b.getPixel(15, 10));
        assertColor(Color.RED, b.getPixel(5, 30));
        assertColor(Color.GREEN, b.getPixel(15, 30));
    }

    @Test
    public void rotate270CutsTheChosenRegion() {
        // the bottom half of the upright picture
        Bitmap b = BitmapUtils.loadImageCropped(path, new RectF(0, 20, 20, 40), new RectF(0, 0, 20, 40));
        assertEquals(20, b.getWidth());
        assertEquals(20, b.getHeight());
        assertColor(Color.RED, b.getPixel(5, 10));
        assertColor(Color.GREEN, b.getPixel(15, 10));
    }
}
