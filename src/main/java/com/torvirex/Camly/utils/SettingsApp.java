package com.torvirex.Camly.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.torvirex.Camly.service.model.Config;

/**
 * The app's own settings: counters, flags and the data that the screens keep between starts.
 */
public class SettingsApp extends Settings {

    public static final String FILE_NAME = "app_settings";

    private static final String KEY_SHARINGS_COUNT = "sharings_count";
    private static final String KEY_AD_PLACEMENTS = "ad_placements";
    private static final String KEY_NO_ADS = "no_ads";
    private static final String KEY_MASK_FINGER_HELP_SHOWED = "mask_finger_help_showed";
    private static final String KEY_FINGER_ANIMATION = "finger_animation";
    private static final String KEY_SHIFT_CHANNEL_ANIMATION = "shift_channel_animation";

    public SettingsApp(Context context) {
        super(context, FILE_NAME);
    }

    /** The ad placements that the app's server configured; null (none stored) shows no ads. */
    public Config.AdPlacements getAdPlacements() {
        try {
            return new Gson().fromJson(getString(KEY_AD_PLACEMENTS, null), Config.AdPlacements.class);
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

    public int getSharingsCount() {
        return getInt(KEY_SHARINGS_COUNT, 0);
    }

    public void incSharingsCount() {
        setInt(KEY_SHARINGS_COUNT, getSharingsCount() + 1);
    }

    /** The brush mask's help animation plays until the user first paints. */
    public boolean isMaskFingerHelpShowed() {
        return getBoolean(KEY_MASK_FINGER_HELP_SHOWED, false);
    }

    public void setMaskFingerHelpShowed(boolean showed) {
        setBoolean(KEY_MASK_FINGER_HELP_SHOWED, showed);
    }

    /** The smudge hint plays until the user first touches the picture. */
    public boolean getFingerAnimation() {
        return getBoolean(KEY_FINGER_ANIMATION, true);
    }

    public void setFingerAnimation(boolean show) {
        setBoolean(KEY_FINGER_ANIMATION, show);
    }

    /** The anaglyph (shift) hint plays until the user first touches the picture. */
    public boolean getShiftChannelAnimation() {
        return getBoolean(KEY_SHIFT_CHANNEL_ANIMATION, true);
    }

    public void setShiftChannelAnimation(boolean show) {
        setBoolean(KEY_SHIFT_CHANNEL_ANIMATION, show);
    }
}
