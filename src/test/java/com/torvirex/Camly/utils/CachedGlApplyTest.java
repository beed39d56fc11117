package com.torvirex.Camly.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.torvirex.Camly.TestPictures;
import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.camlypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import apiserver.ApiServer;
import jp.co.cyberagent.android.gpuimage.GPUImage;

@RunWith(RobolectricTestRunner.class)
public class CachedGlApplyTest {

    @Test
    public void applyShowsTheBusyOverlayAndReachesApplyWithoutGl() throws Exception {
        // With the server answering, the screen's calls don't retry: a retry's sleep moves the
        // clock past the 100 ms below.
        ApiServer server = TestServer.start(RuntimeEnvironment.getApplication());
        EditActivity activity = TestPictures.startEdit(RuntimeEnvironment.getApplication());
        GLSurfaceView surface = new GLSurfaceView(activity);
        GPUImage gpuImage = new GPUImage(activity);
        gpuImage.setGLSurfaceView(surface);
        gpuImage.setImage(activity.getBitmap());
        ImageView cover = new ImageView(activity);
        final int[] applied = {0};

        CachedGlApply cachedGlApply = new CachedGlApply(gpuImage, surface, cover, true) {
            @Override
            protected void applyWithoutCache() {
                applied[0]++;
            }
        };
        // The picture covers the surface until the first frame is drawn.
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertSame(activity.getBitmap(), ((BitmapDrawable) cover.getDrawable()).getBitmap());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, cover.getVisibility());

        cachedGlApply.onApplay();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.water).getVisibility());
        assertEquals(0, applied[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, applied[0]);
        server.stop();
    }

    @Test
    public void withoutASurfaceItAppliesAtOnce() {
        Context context = RuntimeEnvironment.getApplication();
        final int[] applied = {0};
        new CachedGlApply(new GPUImage(context), null, new ImageView(context), false) {
            @Override
            protected void applyWithoutCache() {
                applied[0]++;
            }
        }.onApplay();
        assertEquals(1, applied[0]);
    }
}
