/*
 * Tests of NewUpgradeBannerActivity: pricing, sale timing and buying. The stored offer and the
 * show count decide whether the 24-hour sale is running, which sets the timer, price and percent
 * shown. Buying goes through IInAppBillingService's static switches and a local test server.
 * Frames are paused so the screen's redraws do not move the clock, and the billing switches are
 * reset after each test.
 */
package com.torvirex.Camly.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;
import com.torvirex.Camly.ui.pro_baner.IconPageIndicator;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.camlypro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeBannerTest {

    private Context context;
    private SettingsApp settings;

    @Before
    public void setUp() {
        // the sale timer and the banner's pulsing text redraw for ever: frames must not move the clock
        ShadowChoreographer.setPaused(true);
        context = RuntimeEnvironment.getApplication();
        settings = new SettingsApp(context);
    }

    @After
    public void tearDown() {
        // The billing switches are static, so they are reset to unpaid and available for the next
        // test.
        IInAppBillingService.setPaid(false);
        IInAppBillingService.setAvailable(true);
    }

    /**
     * Each call opens a new banner with start type "new_", and a short idle lets posted setup run.
     */
    private Activity open() {
        ActivityController<NewUpgradeBannerActivity> controller = Robolectric.buildActivity(NewUpgradeBannerActivity.class,
                new Intent(context, NewUpgradeBannerActivity.class).putExtra("start_type", "new_")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
        return controller.get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void showsOfferWithImagesAndNormalPriceBeforeTheSale() throws Exception {
        TestServer.storeModel(context, "\"price_sub_items\":10,\"price_upgrade\":3.24");
        // Two shows are below the sale threshold, so the normal price shows and no sale start time
        // is stored.
        settings.setUpgradeBannerShows(2);
        Activity a = open();

        assertFalse(a.isFinishing());
        assertEquals(2, ((IconPageIndicator) a.findViewById(R.id.pager_indicator)).getChildCount());
        assertNotNull(((ViewPager) a.findViewById(R.id.pager)).getAdapter());
        assertFalse(shown(a, R.id.timer_layout));
        assertEquals("Buy for $3.24", text(a, R.id.buy_button));
        assertEquals("$10.00", text(a, R.id.price_sub_items));
        // 67.6 % rounds to the nearest 5
        assertEquals("70%", text(a, R.id.percent_top));
        assertEquals(0, settings.getUpgradeBannerModel().getSaleStartTime());
    }

    @Test
    public void saleStartsAfterShowsAndEndsAfterItsDuration() throws Exception {
        TestServer.storeModel(context, "");
        // Three shows start the sale on open, storing its start time. The timer then reads the
        // full day or a few seconds less.
        settings.setUpgradeBannerShows(3);
        Activity a = open();
        assertTrue(shown(a, R.id.timer_layout));
        assertTrue(text(a, R.id.timer).matches("(24:00:00|23:59:5\\d)"));
        assertEquals("Buy for $1.99", text(a, R.id.buy_button));
        assertEquals("80%", text(a, R.id.percent_bottom));
        assertTrue(settings.getUpgradeBannerModel().getSaleStartTime() > 0);

        // 3725 s left
        UpgradeBannerModel model = settings.getUpgradeBannerModel();
        // 86400 minus 3725 seconds have passed. 3725 s is 1 h 2 min 5 s, so the timer reads
        // 01:02:05 or a few seconds less.
        model.setSaleStartTime(System.currentTimeMillis() - (86400 - 3725) * 1000L);
        settings.setUpgradeBannerModel(model);
        assertTrue(text(open(), R.id.timer).matches("01:02:0\\d|01:01:5\\d"));

        // over: normal price, and the shows count again from 1
        model.setSaleStartTime(System.currentTimeMillis() - 86401 * 1000L);
        settings.setUpgradeBannerModel(model);
        a = open();
        assertFalse(shown(a, R.id.timer_layout));
        assertEquals("Buy for $4.99", text(a, R.id.buy_button));
        assertEquals(0, settings.getUpgradeBannerModel().getSaleStartTime());
        assertEquals(1, settings.getUpgradeBannerShows());
    }

    @Test
    public void onlyProPricesSubItemsAtTwiceTheUpgrade() throws Exception {
        TestServer.storeModel(context, "\"price_upgrade\":3.49,\"price_sub_items\":0");
        settings.setBoolean("only_pro", true);
        Activity a = open();
        // With only_pro set and no sub-item price given, sub-items show at twice the upgrade: 2 x
        // 3.49 = 6.98. One minus 3.49 over 6.98 is 50 %.
        assertEquals("$6.98", text(a, R.id.price_sub_items));
        assertEquals("50%", text(a, R.id.percent_top));
    }

    @Test
    public void unpaidBuyShowsBuyButtonAgainAndPaidBuyInstallsAndOpensTheGate() throws Exception {
        ApiServer server = TestServer.start(context);
        try {
            TestServer.storeModel(context, "");
            Activity a = open();

            // Unpaid, the purchase fails. The buy button stays shown and nothing is recorded as
            // bought.
            a.findViewById(R.id.buy_button).performClick();
            assertTrue(shown(a, R.id.buy_button));
            assertFalse(new PurchaseManager(context).isPurchased("camly.pro.upgrade"));
            assertFalse(settings.getUpgradeBannerModel().isBuyed());

            IInAppBillingService.setPaid(true);
            a.findViewById(R.id.buy_button).performClick();
            // Paid, the button gives way to the waiter while the purchase activity runs for a
            // result.
            assertTrue(shown(a, R.id.waiter));
            Intent buy = shadowOf(a).getNextStartedActivityForResult().intent;
            // The purchase's own intent is returned as the result data with RESULT_OK.
            shadowOf(a).receiveResult(buy, Activity.RESULT_OK, buy);

            assertTrue(new PurchaseManager(context).isPurchased("camly.pro.upgrade"));
            assertTrue(new PurchaseManager(context).isPurchased("camly.frames.pack"));
            TestServer.waitFor(a::isFinishing);
            // The last server call tracks the order with the bought SKU and an order id.
            ApiServer.Call order = server.getCalls().get(server.getCalls().size() - 1);
            assertEquals("order.track", order.method);
            assertEquals("camly.pro.upgrade", order.params.get("sku"));
            assertTrue(order.params.get("oid").startsWith("GPA."));
            assertTrue(settings.getUpgradeBannerModel().isInstalledAndFreeAll(context));
            // A new banner opened after installing shows the installed button.
            assertTrue(shown(open(), R.id.installedButton));
        } finally {
            server.stop();
        }
    }

    @Test
    public void withoutTheStoreTheMarketDialogShows() throws Exception {
        TestServer.storeModel(context, "");
        // With billing unavailable, opening the banner shows the market error dialog and keeps the
        // buy button shown.
        IInAppBillingService.setAvailable(false);
        Activity a = open();
        assertTrue(shown(a, R.id.buy_button));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.shop_buy_error_dialog_market_not_exist), shadowOf(dialog).getMessage().toString());
    }
}
