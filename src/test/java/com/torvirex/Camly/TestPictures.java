package com.torvirex.Camly;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.torvirex.Camly.ui.edit.EditActivity;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Pictures for the tests, and the edit screen started on one of them.
 */
public class TestPictures {

    public static final int WIDTH = 64;
    public static final int HEIGHT = 48;

    /**
     * A PNG picture: red rises from left to right, green from top to bottom, blue is a constant 100.
     */
    public static File writePicture(Context context, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < WIDTH; x++) {
            for (int y = 0; y < HEIGHT; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 255 / (WIDTH - 1), y * 255 / (HEIGHT - 1), 100));
            }
        }
        File file = new File(context.getFilesDir(), name + ".png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /**
     * Starts the edit screen as the gallery's "edit" does, and waits until it shows the picture.
     */
    public static EditActivity startEdit(Context context) throws IOException {
        File picture = writePicture(context, "start");
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(picture));
        intent.setClass(context, EditActivity.class);
        final EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getBitmap() != null;
            }
        });
        return activity;
    }

    /**
     * Runs the main loop, its clock moving on, until the condition holds, while background threads
     * do their work.
     */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 60000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
