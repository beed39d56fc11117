/*
 * Tests of ShopNotifyControllerOnlyPro, the gate that blocks a paid action in the editor until the
 * upgrade is bought. Unpaid, checkForApply returns false. It then either opens the upgrade banner,
 * from a stored offer or one fetched from the local test server, or shows the market error dialog
 * when the server has no offer. Further checks cover the pro_filters_paid setting, the NoHistory
 * variant, and the purchase broadcast that hides the Pro layout and lets the gate pass.
 */
package com.torvirex.Camly.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torvirex.Camly.TestPictures;
import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyPro;
import com.torvirex.Camly.ui.edit.view.filter.ShopNotifyControllerOnlyProNoHistory;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;
import com.torvirex.Camly.ui.pro_baner.IconPageIndicator;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.camlypro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.time.Duration;

import apiserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class ProGateTest {

    private Context context;
    private SettingsApp settings;

    /**
     * A fresh context and settings are taken before each test.
     */
    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        settings = new SettingsApp(context);
    }

    /**
     * The edit screen, paused frames from then on: the Pro banner's text pulses for ever.
     */
    private EditActivity startEdit() throws Exception {
        // The editor is opened with the test picture, and frames are paused only after it is set
        // up.
        EditActivity edit = TestPictures.startEdit(context);
        ShadowChoreographer.setPaused(true);
        return edit;
    }

    /**
     * The activity is only peeked at while waiting, so it is consumed once here and the caller
     * gets it.
     */
    private static Intent waitForStarted(Activity activity) throws Exception {
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void gatedApplyUnpaidOpensTheServedBannerOrTheErrorDialog() throws Exception {
        EditActivity edit = startEdit();
        ShopNotifyControllerOnlyPro gate = new ShopNotifyControllerOnlyPro();
        // The gate is shown before the server starts, so no offer has been fetched yet.
        gate.show(edit.getCenterView());
        ApiServer server = TestServer.start(context);
        try {
            // Unpaid, the gate refuses at once. The banner opens later, once the offer arrives
            // from the server.
            assertFalse(gate.checkForApply());
            Intent banner = waitForStarted(edit);
            assertEquals(NewUpgradeBannerActivity.class.getName(), banner.getComponent().getClassName());
            assertEquals("new_", banner.getStringExtra("start_type"));
            // The first server call is the offer fetch.
            assertEquals("upgrade.get", server.getCalls().get(0).method);
            // the reminder to open it again is planned
            assertNotNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
            Activity a = Robolectric.buildActivity(NewUpgradeBannerActivity.class, banner).setup().get();
            assertFalse(a.isFinishing());
            // The served offer has two images.
            assertEquals(2, ((IconPageIndicator) a.findViewById(R.id.pager_indicator)).getChildCount());
            assertEquals(View.GONE, edit.findViewById(R.id.water).getVisibility());
        } finally {
            server.stop();
        }

        // a server with no offer: the error dialog
        settings.setUpgradeBannerModel(null);
        File empty = new File(context.getFilesDir(), "no_offer");
        empty.mkdirs();
        server = new ApiServer(0, empty).start();
        settings.setApiUrl(server.getApiUrl());
        try {
            assertFalse(gate.checkForApply());
            TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(context.getString(R.string.shop_buy_error_dialog_market_not_exist),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // On this path, no banner activity is started.
            assertNull(shadowOf(edit).getNextStartedActivity());
        } finally {
            server.stop();
        }
    }

    @Test
    public void gateHoldsUntilTheUpgradeIsBought() throws Exception {
        EditActivity edit = startEdit();
        // A stored offer with cached images, so the gate needs no server.
        UpgradeBannerModel model = TestServer.storeModel(context, "");
        ShopNotifyControllerOnlyPro gate = new ShopNotifyControllerOnlyPro();
        ShopNotifyControllerOnlyPro maskGate = new ShopNotifyControllerOnlyProNoHistory();
        gate.show(edit.getCenterView());
        maskGate.show(edit.getMainLayout());

        // a stored offer with cached images opens at once
        assertFalse(gate.checkForApply());
        // A short idle lets the banner start that the refused apply posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(NewUpgradeBannerActivity.class.getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());

        // pro filters free: only the mask gate stays
        settings.setBoolean("pro_filters_paid", false);
        assertTrue(gate.checkForApply());
        assertFalse(maskGate.checkForApply());

        // bought: the banner hides on the purchase broadcast and the gate opens
        model.addByed(model.getProduct_sale_id());
        settings.setUpgradeBannerModel(model);
        edit.sendBroadcast(new Intent(NewUpgradeBannerActivity.UPGRADE_PRO_PURCHASED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(View.GONE, edit.getMainLayout().findViewById(R.id.edit_single_pro_layout).getVisibility());
        assertTrue(maskGate.checkForApply());
    }
}
