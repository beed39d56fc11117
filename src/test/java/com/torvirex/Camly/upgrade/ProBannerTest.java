/*
 * One end-to-end test of the Pro banner. It stores banner data that points at three images on a
 * local test server, caches them, and opens ProBanerActivity through its static show call from a
 * plain activity. It then checks the pager, its indicator, where the buy button leads, and that
 * the pager stops advancing once the activity is destroyed.
 */
package com.torvirex.Camly.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.google.gson.Gson;
import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.ui.pro_baner.IconPageIndicator;
import com.torvirex.Camly.ui.pro_baner.ProBanerActivity;
import com.torvirex.Camly.ui.pro_baner.ProBannerData;
import com.torvirex.Camly.ui.pro_baner.ProImagesCacher;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.camlypro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProBannerTest {

    @Test
    public void cachedImagesShowAndButtonOpensLinkOrMarket() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApiServer server = TestServer.start(context);
        String base = "http://localhost:" + server.getPort() + "/images/";
        // The third URL repeats the first with a query string, and the indicator later counts
        // three pages, so each URL gets its own page.
        List<String> images = Arrays.asList(base + "banner1.png", base + "banner2.png", base + "banner1.png?3");
        ProBannerData data = new ProBannerData();
        data.setImages(images);
        data.setAppId("layapp.collage.maker");
        SettingsApp settings = new SettingsApp(context);
        settings.setLayapp(data);
        ProImagesCacher cacher = BaseApplication.getInstance().getProImagesCacher();
        try {
            // Before the images are cached, the banner is not due to show.
            assertFalse(ProBanerActivity.isProBannerShow(context));
            cacher.cacheImages(images);
            // The server is stopped in finally, even if caching times out.
            TestServer.waitFor(cacher::isAlImagesCachedFromPro);
        } finally {
            server.stop();
        }
        // The cached copy of the second image must hold the 128 bytes the server sent.
        assertEquals(128, new File(android.net.Uri.parse(cacher.getImageCacheUri(images.get(1))).getPath()).length());

        Activity editor = Robolectric.buildActivity(Activity.class).setup().get();
        ProBanerActivity.show(editor);
        // show() starts the banner from the caller, and the recorded intent is built into the
        // activity here.
        Intent started = shadowOf(editor).getNextStartedActivity();
        ActivityController<ProBanerActivity> controller = Robolectric.buildActivity(ProBanerActivity.class, started).setup();
        Activity a = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(a.isFinishing());
        assertEquals(3, ((IconPageIndicator) a.findViewById(R.id.pager_indicator)).getChildCount());
        ViewPager pager = a.findViewById(R.id.pager);
        // Only the position modulo three is checked, so any start that lands on the first image
        // passes.
        assertEquals(0, pager.getCurrentItem() % 3);
        assertTrue(((IconPageIndicator) a.findViewById(R.id.pager_indicator)).getChildAt(0).isSelected());

        a.findViewById(R.id.buy_button).performClick();
        // With only an app id stored, the button opens the market page for that id.
        assertEquals("market://details?id=layapp.collage.maker", shadowOf(a).getNextStartedActivity().getDataString());
        // the link wins over the app id
        settings.setLayapp(new Gson().fromJson("{\"appLink\":\"https://example.org/layapp\",\"appId\":\"x\"}", ProBannerData.class));
        a.findViewById(R.id.buy_button).performClick();
        assertEquals("https://example.org/layapp", shadowOf(a).getNextStartedActivity().getDataString());

        // closed, the pager no longer moves on by itself
        controller.pause().stop().destroy();
        int page = pager.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(page, pager.getCurrentItem());
    }

}
