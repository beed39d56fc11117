package com.torvirex.Camly.utils;

import android.content.Context;

import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.serealization.HistoryToJson;

/**
 * The app's own settings: counters, flags and the data that the screens keep between starts.
 */
public class SettingsApp extends Settings {

    public static final String FILE_NAME = "app_settings";

    private static final String KEY_SHARINGS_COUNT = "sharings_count";
    private static final String KEY_RESTORE_DATA = "restore_data";

    private final Context context;

    public SettingsApp(Context context) {
        super(context, FILE_NAME);
        this.context = context;
    }

    /**
     * The last session's history, or null when none is stored or it can't be read back.
     */
    public History getRestoreData() {
        String json = getString(KEY_RESTORE_DATA, null);
        if (json == null) return null;
        try {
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
        setInt(KEY_SHARINGS_COUNT, getSharingsCount() + 1);
    }
}
