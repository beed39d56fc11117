/*
 * Tests of UpgradeBannerManager. isShowNow is true only while an offer is stored, not bought and
 * not made free by the all_free setting. showBanner starts the banner with start type "share" and
 * counts one show. install reports start and end, and adds success and marks the frames pack
 * purchased only once the offer is bought.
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

import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.utils.SettingsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpgradeBannerManagerTest {

    @Test
    public void bannerShowsOnlyForAStoredUnboughtOfferAndCountsItsShows() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SettingsApp settings = new SettingsApp(context);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpgradeBannerManager manager = new UpgradeBannerManager(activity);
        // With no stored offer, the banner is not due.
        assertFalse(UpgradeBannerManager.isShowNow(context));

        UpgradeBannerModel model = TestServer.storeModel(context, "\"images\":[\"http://localhost:1/new.png\"]");
        assertTrue(UpgradeBannerManager.isShowNow(context));
        // Showing counts the show in settings, so the first show leaves the count at 1.
        manager.showBanner();
        Intent banner = shadowOf(activity).getNextStartedActivity();
        assertEquals("share", banner.getStringExtra("start_type"));
        assertEquals(1, settings.getUpgradeBannerShows());

        // all_free alone hides the banner, and clearing it restores the offer for the next check.
        settings.setBoolean("all_free", true);
        assertFalse(UpgradeBannerManager.isShowNow(context));
        settings.setBoolean("all_free", false);
        // Once the offer's product id is in byed, the banner is no longer due.
        model.addByed(model.getProduct_id());
        settings.setUpgradeBannerModel(model);
        assertFalse(UpgradeBannerManager.isShowNow(context));
    }

    @Test
    public void installNeedsABoughtUpgrade() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UpgradeBannerModel model = TestServer.storeModel(context, "");
        List<String> events = new ArrayList<>();
        UpgradeBannerManager.Listener listener = new UpgradeBannerManager.Listener() {
            public void onLoadStart() { events.add("start"); }
            public void onLoadEnd() { events.add("end"); }
            public void onLoadSucess() { events.add("success"); }
        };

        UpgradeBannerManager manager = new UpgradeBannerManager(activity);
        manager.install(false, false, null);
        // The listener is set after install but before the looper runs, and it still gets start
        // and end, so these events reach it through posted main-thread work.
        manager.setListener(listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, end]", events.toString());
        // For an unbought offer, setBundlesBought leaves the frames pack unpurchased.
        UpgradeBannerManager.setBundlesBought(model, context);
        assertFalse(new PurchaseManager(context).isPurchased("camly.frames.pack"));

        events.clear();
        // Bought now, the same install reports success between start and end and marks the frames
        // pack purchased.
        model.addByed(model.getProduct_id());
        new SettingsApp(context).setUpgradeBannerModel(model);
        manager.install(false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[start, success, end]", events.toString());
        assertTrue(new PurchaseManager(context).isPurchased("camly.frames.pack"));
    }
}
