/*
 * Keeps the app's persisted state in the app_settings preferences file: purchase flags, banner and
 * ad data, edit history, filter packs and one-time hints. Plain values go straight through the
 * Settings getters and setters. Objects are stored as JSON strings through Gson, or through
 * HistoryToJson for the history. Storing null for a JSON value removes its key, so the getter
 * falls back to its default.
 */
package com.torvirex.Camly.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.torvirex.Camly.service.model.Config;
import com.google.gson.reflect.TypeToken;
import com.torvirex.Camly.storage.model.FilterPack;
import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.pro_baner.ProBannerData;
import com.torvirex.camlypro.R;

/**
 * The app's own settings: counters, flags and the data that the screens keep between starts.
 */
public class SettingsApp extends Settings {

    public static final String FILE_NAME = "app_settings";

    private static final String KEY_SHARINGS_COUNT = "sharings_count";
    private static final String KEY_RESTORE_DATA = "restore_data";
    private static final String KEY_AD_PLACEMENTS = "ad_placements";
    private static final String KEY_NO_ADS = "no_ads";
    private static final String KEY_FILTER_PACKS = "filter_packs";
    private static final String KEY_API_URL = "api_url";
    private static final String KEY_DEVICE_ID_OLD = "device_id";
    private static final String KEY_ALL_FREE = "all_free";
    private static final String KEY_PRODUCTS_FREE = "products_free";
    private static final String KEY_PRO_FILTERS_PAID = "pro_filters_paid";
    private static final String KEY_ONLY_PRO = "only_pro";
    /**
     * This key and the purchase date key are prefixes: the SKU is appended, e.g. sku pack1 becomes
     * purchased_pack1, so each product has its own entry.
     */
    private static final String KEY_PURCHASED = "purchased_";
    private static final String KEY_PURCHASE_DATE = "purchase_date_";
    private static final String KEY_OLD_PURCHASES_SENT = "old_purchases_send_to_server";
    private static final String KEY_UPGRADE_BANNER_MODEL = "upgrade_banner_model";
    private static final String KEY_UPGRADE_BANNER_SHOWS = "upgrade_banner_shows";
    private static final String KEY_LAYAPP = "layapp";
    private static final String KEY_MASK_FINGER_HELP_SHOWED = "mask_finger_help_showed";
    private static final String KEY_FINGER_ANIMATION = "finger_animation";
    private static final String KEY_SHIFT_CHANNEL_ANIMATION = "shift_channel_animation";

    /**
     * Used for resources: the default API URL, the shipped ad placements and the history
     * deserializer.
     */
    private final Context context;

    public SettingsApp(Context context) {
        super(context, FILE_NAME);
        this.context = context;
    }

    /**
     * Base URL of the app's server, the method name is appended to it. The default comes from
     * R.string.api_url.
     */
    public String getApiUrl() {
        // A stored URL overrides the resource default.
        return getString(KEY_API_URL, context.getString(R.string.api_url));
    }

    public void setApiUrl(String url) {
        setString(KEY_API_URL, url);
    }

    public String getDeviceIdOld() {
        // Null when no old device id was ever stored.
        return getString(KEY_DEVICE_ID_OLD, null);
    }

    public boolean isAllFree() {
        return getBoolean(KEY_ALL_FREE, false);
    }

    public boolean isProductsFree() {
        return getBoolean(KEY_PRODUCTS_FREE, false);
    }

    public boolean getProFiltersPaid() {
        // Unlike the other flags this one defaults to true, so pro filters count as paid until the
        // server says otherwise.
        return getBoolean(KEY_PRO_FILTERS_PAID, true);
    }

    public boolean getOnlyPro() {
        return getBoolean(KEY_ONLY_PRO, false);
    }

    public boolean isPurchased(String sku) {
        return getBoolean(KEY_PURCHASED + sku, false);
    }

    public void setPurchased(String sku, boolean purchased) {
        setBoolean(KEY_PURCHASED + sku, purchased);
    }

    /** Seconds. */
    public long getPurchaseDate(String sku) {
        // 0 when no date is stored for the SKU.
        return getLong(KEY_PURCHASE_DATE + sku, 0);
    }

    public void setPurchaseDate(String sku, long seconds) {
        setLong(KEY_PURCHASE_DATE + sku, seconds);
    }

    public boolean isOldPurchasesSendToServer() {
        // BuyHelper reads this flag once per install to decide whether to report owned purchases
        // to the server.
        return getBoolean(KEY_OLD_PURCHASES_SENT, false);
    }

    public void setOldPurchasesSendToServer(boolean sent) {
        setBoolean(KEY_OLD_PURCHASES_SENT, sent);
    }

    public UpgradeBannerModel getUpgradeBannerModel() {
        String json = getString(KEY_UPGRADE_BANNER_MODEL, null);
        // Null when no model is stored; the JSON is read back with the same class it was written
        // as.
        return json == null ? null : new Gson().fromJson(json, UpgradeBannerModel.class);
    }

    /** Null clears the stored model. */
    public void setUpgradeBannerModel(UpgradeBannerModel model) {
        // SharedPreferences treats putString with null as remove, so the getter then returns null.
        setString(KEY_UPGRADE_BANNER_MODEL, model == null ? null : new Gson().toJson(model));
    }

    public int getUpgradeBannerShows() {
        return getInt(KEY_UPGRADE_BANNER_SHOWS, 0);
    }

    public void setUpgradeBannerShows(int shows) {
        setInt(KEY_UPGRADE_BANNER_SHOWS, shows);
    }

    public ProBannerData getLayapp() {
        String json = getString(KEY_LAYAPP, null);
        // The stored JSON is read back as ProBannerData, mirroring setLayapp; null when nothing is
        // stored.
        return json == null ? null : new Gson().fromJson(json, ProBannerData.class);
    }

    public void setLayapp(ProBannerData data) {
        setString(KEY_LAYAPP, data == null ? null : new Gson().toJson(data));
    }

    /**
     * The ad placements that the app's server configured, or, when none are stored, those that ship
     * with the app in R.raw.ad_placements.
     */
    public Config.AdPlacements getAdPlacements() {
        String stored = getString(KEY_AD_PLACEMENTS, null);
        if (stored == null) {
            // The shipped JSON is only a fallback and is never written into preferences, so a
            // later stored value overrides it. The reader is closed when the block ends.
            try (Reader shipped = new InputStreamReader(context.getResources().openRawResource(R.raw.ad_placements), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(shipped, Config.AdPlacements.class);
            } catch (IOException e) {
                return null;
            }
        }
        try {
            return new Gson().fromJson(stored, Config.AdPlacements.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void setAdPlacements(Config.AdPlacements placements) {
        setString(KEY_AD_PLACEMENTS, placements == null ? null : new Gson().toJson(placements));
    }

    /** True when ads are turned off for this user. */
    public boolean isNoAds() {
        return getBoolean(KEY_NO_ADS, false);
    }

    /**
     * The last session's history, or null when none is stored or it can't be read back.
     */
    public History getRestoreData() {
        String json = getString(KEY_RESTORE_DATA, null);
        if (json == null) return null;
        try {
            // Any failure, including errors from resources the history refers to, is caught and
            // treated as having nothing to restore.
            return new HistoryToJson().fromJson(json, context);
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stores the history as HistoryToJson writes it; null clears it.
     */
    public void setRestoreData(History history) {
        setString(KEY_RESTORE_DATA, history == null ? null : new HistoryToJson().toJson(history));
    }

    public int getSharingsCount() {
        return getInt(KEY_SHARINGS_COUNT, 0);
    }

    public void incSharingsCount() {
        // Read and write are separate steps, so each call adds exactly one to whatever value is
        // stored at that moment.
        setInt(KEY_SHARINGS_COUNT, getSharingsCount() + 1);
    }

    /** The stored filter packs in the user's order; empty when none is stored. */
    public List<FilterPack> getFilterPacks() {
        List<FilterPack> packs = new Gson().fromJson(getString(KEY_FILTER_PACKS, "[]"),
                new TypeToken<List<FilterPack>>() { }.getType());
        // Gson returns null for the JSON text null, which is what setFilterPacks(null) stores;
        // that case and a missing key both give an empty list.
        return packs != null ? packs : new ArrayList<FilterPack>();
    }

    public void setFilterPacks(List<FilterPack> packs) {
        // Order is kept: the list is stored as a JSON array in its own order.
        setString(KEY_FILTER_PACKS, new Gson().toJson(packs));
    }

    /** The brush mask's help animation plays until the user first paints. */
    public boolean isMaskFingerHelpShowed() {
        // Defaults to false, so the hint is shown until it is set to true.
        return getBoolean(KEY_MASK_FINGER_HELP_SHOWED, false);
    }

    public void setMaskFingerHelpShowed(boolean showed) {
        setBoolean(KEY_MASK_FINGER_HELP_SHOWED, showed);
    }

    /** The smudge hint plays until the user first touches the picture. */
    public boolean getFingerAnimation() {
        // Defaults to true; the caller sets false once the hint is no longer needed.
        return getBoolean(KEY_FINGER_ANIMATION, true);
    }

    public void setFingerAnimation(boolean show) {
        setBoolean(KEY_FINGER_ANIMATION, show);
    }

    /** The anaglyph (shift) hint plays until the user first touches the picture. */
    public boolean getShiftChannelAnimation() {
        // Same pattern as the finger animation flag, kept under its own key.
        return getBoolean(KEY_SHIFT_CHANNEL_ANIMATION, true);
    }

    public void setShiftChannelAnimation(boolean show) {
        setBoolean(KEY_SHIFT_CHANNEL_ANIMATION, show);
    }
}
