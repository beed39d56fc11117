/*
 * Builds the ad manager for one of four app moments: launch, resume, before save and after save.
 * Each public method returns null when SettingsApp says everything is free or ads are off, or when
 * no placement config exists. Otherwise create picks the strategy named by the placement type and
 * passes it the network list and the key map for that moment. The static maps link each network
 * ident to the name of the setting that holds its unit id for a moment.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.service.model.Config;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdsManagerFactory {

    /**
     * Keys are network idents ("fb", "admob", "smaato"); values are names of config keys, not the
     * ids themselves.
     */
    private static final Map<String, String> keysLaunch = new HashMap<>();
    private static final Map<String, String> keysResume = new HashMap<>();
    private static final Map<String, String> keysBeforeSave = new HashMap<>();
    private static final Map<String, String> keysAfterSave = new HashMap<>();

    static {

        /*
            by network
         */

        keysLaunch.put("fb", "FB_PLACEMENT_ID_LAUNCH");
        keysResume.put("fb", "FB_PLACEMENT_ID_RESUME");
        keysBeforeSave.put("fb", "FB_PLACEMENT_ID_BEFORE_SAVE");
        keysAfterSave.put("fb", "FB_PLACEMENT_ID_AFTER_SAVE");

        keysLaunch.put("admob", "ADMOB_AD_UNIT_ID_LAUNCH");
        keysResume.put("admob", "ADMOB_AD_UNIT_ID_RESUME");
        keysBeforeSave.put("admob", "ADMOB_AD_UNIT_ID_BEFORE_SAVE");
        keysAfterSave.put("admob", "ADMOB_AD_UNIT_ID_AFTER_SAVE");

        keysLaunch.put("smaato", "SMAATO_AD_SPACE_ID_LAUNCH");
        keysResume.put("smaato", "SMAATO_AD_SPACE_ID_RESUME");
        // The smaato network uses the same key for before and after save.
        keysBeforeSave.put("smaato", "SMAATO_AD_SPACE_ID_SAVE");
        keysAfterSave.put("smaato", "SMAATO_AD_SPACE_ID_SAVE");

    }

    private AdsManager create(Context context, Config.AdPlacement place, Map<String, String> keys) {

        AdsManager adsManager = null;

        // A null placement, an empty network list or a missing type yields null.
        if (place != null && place.getNetworks() != null &&
                place.getNetworks().size() != 0 && !TextUtils.isEmpty(place.getType())) {

            String type = place.getType();

            List<Config.AdConfig> ads = place.getNetworks();

            // Types compare case-insensitively. "instant" tries the networks one after another,
            // "quickest" loads them all at once and shows the first ready, and "preload" starts
            // loading at creation; any other type gives null.
            if (type.equalsIgnoreCase("instant")) {
                adsManager = new AdsManagerQueue(context, ads, keys);
            } else if (type.equalsIgnoreCase("quickest")) {
                adsManager = new AdsManagerFirst(context, ads, keys);
            } else if (type.equalsIgnoreCase("preload")) {

                // Preload managers begin loading here, as soon as they are built, so an ad may be
                // ready when asked for.
                adsManager = new AdsManagerPreload(context, ads, keys);

                ((AdsManagerPreload) adsManager).loadAds();
            }

        }

        return adsManager;
    }

    public AdsManager createFroAfterSave(Context context) {

        AdsManager adsManager = null;

        SettingsApp settings = new SettingsApp(context);

        // Paid or ad-free users get no manager, so every caller of these methods must handle null.
        if (!settings.isAllFree() && !new SettingsApp(context).isNoAds()) {

            Config.AdPlacements placements = settings.getAdPlacements();

            if (placements != null) {

                Config.AdPlacement place = placements.getAftersave();

                adsManager = create(context, place, keysAfterSave);
            }
        }

        return adsManager;
    }

    public AdsManager createFroBeforeSave(Context context) {

        AdsManager adsManager = null;

        SettingsApp settings = new SettingsApp(context);

        if (!settings.isAllFree() && !new SettingsApp(context).isNoAds()) {

            Config.AdPlacements placements = settings.getAdPlacements();

            if (placements != null) {

                Config.AdPlacement place = placements.getBeforesave();

                adsManager = create(context, place, keysBeforeSave);
            }
        }

        return adsManager;
    }

    public AdsManager createFroLaunch(Context context) {
        AdsManager adsManager = null;

        SettingsApp settings = new SettingsApp(context);

        if (!settings.isAllFree() && !new SettingsApp(context).isNoAds()) {

            Config.AdPlacements placements = settings.getAdPlacements();

            if (placements != null) {

                Config.AdPlacement place = placements.getLaunch();

                adsManager = create(context, place, keysLaunch);
            }
        }

        return adsManager;
    }

    public AdsManager createFroResume(Context context) {
        AdsManager adsManager = null;

        SettingsApp settings = new SettingsApp(context);

        if (!settings.isAllFree() && !new SettingsApp(context).isNoAds()) {

            Config.AdPlacements placements = settings.getAdPlacements();

            if (placements != null) {

                Config.AdPlacement resume = placements.getResume();

                adsManager = create(context, resume, keysResume);
            }
        }

        return adsManager;
    }

}
