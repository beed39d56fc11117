/*
 * Robolectric tests of when interstitial ads show. Each test stores a placement config in
 * SettingsApp, in the form the server would send, then starts EditActivity or ShareActivity. It
 * checks which ad the Facebook and Smaato classes showed by reading their static SHOWN lists. A
 * local ApiServer started in setUp records calls, so tests also wait for an ads.track call naming
 * the network that showed. The SHOWN lists are static, so setUp clears them or they would carry
 * entries from one test into the next.
 */
package com.torvirex.Camly.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.smaato.soma.interstitial.Interstitial;
import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.TestPictures;
import com.torvirex.Camly.TestServer;
import com.torvirex.Camly.service.managers.activity.ActivityRessumeAdListener4;
import com.torvirex.Camly.service.managers.ads.AdsManagerFactory;
import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;
import com.torvirex.Camly.ui.share.ShareActivity;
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

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import apiserver.ApiServer;

/**
 * The ad moments, with the placements the app's server would have stored.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Template filled by String.format with the placement suffix and the ad id; for LAUNCH and
     * launch-fb, it gives the key FB_PLACEMENT_ID_LAUNCH mapped to launch-fb.
     */
    private static final String FB = "{'network':'fb','ids':{'FB_PLACEMENT_ID_%s':'%s'}}";
    /**
     * A Smaato entry carries publisher id 7 plus the ad space id for the placement.
     */
    private static final String SMAATO = "{'network':'smaato','ids':{'SMAATO_PUBLISHER_ID':'7','SMAATO_AD_SPACE_ID_%s':'%s'}}";

    private Application app;
    private SettingsApp settings;
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = new SettingsApp(app);
        server = TestServer.start(app);
        InterstitialAd.SHOWN.clear();
        Interstitial.SHOWN.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void storePlacements(String json) {
        // Single quotes in the test strings become double quotes before Gson parses them into
        // AdPlacements.
        settings.setAdPlacements(new Gson().fromJson(json.replace('\'', '"'), Config.AdPlacements.class));
    }

    private ActivityController<EditActivity> startEdit() throws Exception {
        // Writes a test picture and opens it with ACTION_EDIT aimed at EditActivity.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.fromFile(TestPictures.writePicture(app, "ads")));
        intent.setClass(app, EditActivity.class);
        final ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, intent).setup();
        // Waits until the picture is loaded, because the tests check ads only after the edit
        // screen has its bitmap.
        TestPictures.waitFor(() -> controller.get().getBitmap() != null);
        return controller;
    }

    private ShareActivity openShare() throws Exception {
        String url = Uri.fromFile(TestPictures.writePicture(app, "share")).toString();
        // The share screen gets the picture's URL and the serialised history of that picture,
        // which has no actions.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("KEY_URL", url)
                .putExtra("KEY_HISTORY", new HistoryToJson().toJson(new History(url)))).setup().get();
        // Idling runs posted work, such as a before-save ad, before callers check SHOWN.
        shadowOf(Looper.getMainLooper()).idle();
        return share;
    }

    private void waitForTracked(final String network) throws Exception {
        // Polls the server's recorded calls until one is ads.track with a network parameter equal
        // to the given network.
        TestServer.waitFor(() -> {
            for (ApiServer.Call call : server.getCalls()) {
                if ("ads.track".equals(call.method) && network.equals(call.params.get("network"))) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void launchShowsTheLaunchAdAndTracksIt() throws Exception {
        storePlacements("{'launch':{'type':'instant','networks':[" + String.format(FB, "LAUNCH", "launch-fb") + "]}}");

        startEdit();

        assertEquals(Collections.singletonList("launch-fb"), InterstitialAd.SHOWN);
        waitForTracked("fb");
    }

    /** Moves the app's last stop back in time, as if the screen had been away that long. */
    private void inBackgroundFor(int minutes) throws Exception {
        // Reflection reaches the private lastStartTime field of the listener held by the
        // application.
        Field lastStartTime = ActivityRessumeAdListener4.class.getDeclaredField("lastStartTime");
        lastStartTime.setAccessible(true);
        Object listener = BaseApplication.getInstance().getActivityResumeAdListener();
        // The stored time moves back by minutes times 60000 ms; for 9 minutes, that is 540000 ms.
        lastStartTime.setLong(listener, lastStartTime.getLong(listener) - minutes * 60000L);
    }

    @Test
    public void resumeAdShowsOnlyAfterTenMinutesInTheBackground() throws Exception {
        storePlacements("{'resume':{'type':'quickest','networks':[" + String.format(FB, "RESUME", "resume-fb") + "]}}");
        ActivityController<EditActivity> controller = startEdit();
        assertTrue(InterstitialAd.SHOWN.isEmpty());

        controller.pause().stop();
        // Nine minutes is under ten, so the resume ad must not show.
        inBackgroundFor(9);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(InterstitialAd.SHOWN.isEmpty());

        controller.pause().stop();
        // Eleven minutes is over ten, so resume-fb shows and is tracked.
        inBackgroundFor(11);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("resume-fb"), InterstitialAd.SHOWN);
        waitForTracked("fb");
    }

    @Test
    public void aNetworkThatFailsToLoadHandsOnToTheNext() throws Exception {
        // The fb entry has no ids, so it fails to load and the launch placement falls through to
        // Smaato ad space 11.
        storePlacements("{'launch':{'type':'instant','networks':[{'network':'fb','ids':{}},"
                + String.format(SMAATO, "LAUNCH", "11") + "]}}");

        startEdit();

        assertTrue(InterstitialAd.SHOWN.isEmpty());
        // Smaato's SHOWN records the ad space id as a long.
        assertEquals(Collections.singletonList(11L), Interstitial.SHOWN);
        waitForTracked("smaato");
    }

    @Test
    public void shippedLaunchAdWithNothingStoredAndNoAdWhenAllFreeOrNoAds() throws Exception {
        // With nothing stored, the shipped placement shows placeholder-launch through fb.
        startEdit();
        assertEquals(Collections.singletonList("placeholder-launch"), InterstitialAd.SHOWN);
        waitForTracked("fb");

        AdsManagerFactory factory = new AdsManagerFactory();
        // Each flag is set on its own; with either flag set, every factory method returns null.
        for (String flag : new String[]{"all_free", "no_ads"}) {
            settings.setBoolean("all_free", "all_free".equals(flag));
            settings.setBoolean("no_ads", "no_ads".equals(flag));
            assertNull(flag, factory.createFroLaunch(app));
            assertNull(flag, factory.createFroResume(app));
            assertNull(flag, factory.createFroBeforeSave(app));
            assertNull(flag, factory.createFroAfterSave(app));
        }
    }

    @Test
    public void beforeSaveAdShowsWithTheShareScreenWhenTheUpgradeOfferCouldShow() throws Exception {
        storePlacements("{'beforesave':{'type':'quickest','networks':[" + String.format(SMAATO, "SAVE", "21") + "]}}");
        String image = "http://localhost/banner.png";
        // Creates an empty file at the cacher's path for the banner image and stores an upgrade
        // banner pointing to it, so the share screen finds the upgrade offer able to show.
        File cached = new File(BaseApplication.getInstance().getProImagesCacher().getImageCacheUri(image).replace("file://", ""));
        cached.getParentFile().mkdirs();
        cached.createNewFile();
        settings.setUpgradeBannerModel(new Gson().fromJson("{\"product_id\":\"pro\",\"images\":[\"" + image + "\"]}", UpgradeBannerModel.class));

        openShare();

        assertEquals(Collections.singletonList(21L), Interstitial.SHOWN);
        waitForTracked("smaato");
    }

    @Test
    public void afterSaveAdShowsWhenTheSaveIsDoneAndTheSaveIsInTheAnalytics() throws Exception {
        storePlacements("{'aftersave':{'type':'preload','networks':[" + String.format(FB, "AFTER_SAVE", "after-fb") + "]}}");
        // The tracker uses the app's tracking id, and hits are counted first so that only hits
        // made by this test are read.
        Tracker tracker = GoogleAnalytics.getInstance(app).newTracker(app.getString(R.string.ga_trackingId));
        int hitsBefore = tracker.getHits().size();
        ShareActivity share = openShare();
        // A preload placement shows nothing when the share screen opens.
        assertTrue(InterstitialAd.SHOWN.isEmpty());

        share.findViewById(R.id.save_as_library).performClick();

        // The save finishes later, so the test polls until the ad has been recorded.
        TestPictures.waitFor(() -> !InterstitialAd.SHOWN.isEmpty());
        assertEquals(Collections.singletonList("after-fb"), InterstitialAd.SHOWN);
        waitForTracked("fb");
        List<String> hits = new ArrayList<>();
        // Each new hit is reduced to "screenview <screen name>" or "event category/action/label"
        // for the containsAll check.
        for (Map<String, String> hit : tracker.getHits().subList(hitsBefore, tracker.getHits().size())) {
            hits.add(hit.get("&t") + " " + ("event".equals(hit.get("&t"))
                    ? hit.get("&ec") + "/" + hit.get("&ea") + "/" + hit.get("&el") : hit.get("&cd")));
        }
        assertTrue(hits.toString(), hits.containsAll(Arrays.asList("screenview android.camly.ui.share",
                "screenview android.camly.ui.share.Medium.Apply", "event photo/save/lib")));
    }
}
