package com.torvirex.Camly.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvirex.Camly.storage.model.FilterPack;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own settings: counters, flags and the data that the screens keep between starts.
 */
public class SettingsApp extends Settings {

    public static final String FILE_NAME = "app_settings";

    private static final String KEY_SHARINGS_COUNT = "sharings_count";
    private static final String KEY_FILTER_PACKS = "filter_packs";
    private static final String KEY_MASK_FINGER_HELP_SHOWED = "mask_finger_help_showed";
    private static final String KEY_FINGER_ANIMATION = "finger_animation";
    private static final String KEY_SHIFT_CHANNEL_ANIMATION = "shift_channel_animation";

    public SettingsApp(Context context) {
        super(context, FILE_NAME);
    }

    public int getSharingsCount() {
        return getInt(KEY_SHARINGS_COUNT, 0);
    }

    public void incSharingsCount() {
        setInt(KEY_SHARINGS_COUNT, getSharingsCount() + 1);
    }

    /** The stored filter packs in the user's order; empty when none is stored. */
    public List<FilterPack> getFilterPacks() {
        List<FilterPack> packs = new Gson().fromJson(getString(KEY_FILTER_PACKS, "[]"),
                new TypeToken<List<FilterPack>>() { }.getType());
        return packs != null ? packs : new ArrayList<FilterPack>();
    }

    public void setFilterPacks(List<FilterPack> packs) {
        setString(KEY_FILTER_PACKS, new Gson().toJson(packs));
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
