package com.torvirex.Camly.utils;

import android.content.Context;

/**
 * The app's own settings: counters, flags and the data that the screens keep between starts.
 */
public class SettingsApp extends Settings {

    public static final String FILE_NAME = "app_settings";

    private static final String KEY_SHARINGS_COUNT = "sharings_count";

    public SettingsApp(Context context) {
        super(context, FILE_NAME);
    }

    public int getSharingsCount() {
        return getInt(KEY_SHARINGS_COUNT, 0);
    }

    public void incSharingsCount() {
        setInt(KEY_SHARINGS_COUNT, getSharingsCount() + 1);
    }
}
