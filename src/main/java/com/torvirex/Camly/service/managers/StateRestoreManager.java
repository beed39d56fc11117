/*
 * Decides whether an editing session can be resumed and manages the data behind it.
 * onUndoListChanged saves the edit history in SettingsApp, and the getters read it back.
 * isRestoreDataNeed allows a restore only when the app was not opened to share or edit an image,
 * and the start image and every action preview still exist on disk. Each call builds a new
 * SettingsApp from the stored context, so nothing is cached here.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.content.Intent;

import com.torvirex.Camly.ui.edit.actions_history.History;
import com.torvirex.Camly.ui.edit.actions_history.actions.Action;
import com.torvirex.Camly.utils.SettingsApp;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class StateRestoreManager {

    private Context activity;

    public StateRestoreManager(Context editActivity) {
        this.activity = editActivity;
    }

    public void clearRestoreData() {
        SettingsApp settings = new SettingsApp(activity);
        settings.setRestoreData(null);
    }

    public void clearUndoDirectory() {
        try {
            // The folder StorageUtils returns for "undo" gets a further "undo" child, and only the
            // entries of that child are removed.
            File appImagesDir = StorageUtils.getOwnCacheDirectory(activity, "undo", true);

            File undoDir = new File(appImagesDir, "undo");

            if (undoDir.exists() && undoDir.isDirectory()) {

                // Only direct entries are deleted; File.delete leaves a non-empty subfolder in
                // place, and failed deletes are ignored.
                String[] children = undoDir.list();

                for (int i = 0; i < children.length; i++) {
                    new File(undoDir, children[i]).delete();
                }
            }

        } catch (Throwable e) {
            // Any error, including a failed listing, is only printed, so clearing never throws to
            // the caller.
            e.printStackTrace();
        }

    }

    public void clearUndoDirectory(History history) {
        if (history != null) history.removeFiles();
    }

    public String getLastUrl() {

        SettingsApp settings = new SettingsApp(activity);

        History history = settings.getRestoreData();

        // Both URL getters return an empty string rather than null when no history is saved.
        return (history == null) ? "" : history.getLastPreviewUrl();
    }

    public String getStartUrl() {

        SettingsApp settings = new SettingsApp(activity);

        History history = settings.getRestoreData();

        return (history == null) ? "" : history.innerGetInitUrl();
    }

    public History getRestoreData() {

        SettingsApp settings = new SettingsApp(activity);
        return settings.getRestoreData();
    }

    public static boolean isShareIntent(Intent intent) {

        boolean result = false;

        if (intent != null) {
            String action = intent.getAction();

            // Only ACTION_SEND and ACTION_EDIT count, and a null intent is never a share.
            result = (Intent.ACTION_SEND.equals(action) || Intent.ACTION_EDIT.equals(action));
        }

        return result;
    }

    public boolean isRestoreDataNeed(Intent startIntent) {

        boolean result = false;

        // An image handed in from outside takes priority over a saved session.
        if (isShareIntent(startIntent)) {
            return result;
        }

        SettingsApp settings = new SettingsApp(activity);

        History restoreData = settings.getRestoreData();

        if (restoreData != null) {

            String url = restoreData.innerGetInitUrl();

            if (url != null && new File(url.replace("file://", "")).exists()) {

                // check all files for exists before restore
                boolean allExists = true;

                for (Action action: restoreData.getActions()) {
                    // A single null action, null preview or missing preview file blocks the
                    // restore, so no partial history is brought back.
                    if (action == null || action.getPreviewUri() == null || !new File(action.getPreviewUri().replace("file://", "")).exists()) {
                        allExists = false;
                        break;
                    }
                }

                if (allExists) result = true;

            }
        }

        return result;
    }

    /**
     * Each change of the undo list replaces the previously saved history.
     */
    public void onUndoListChanged(History history) {
        SettingsApp settings = new SettingsApp(activity);
        settings.setRestoreData(history);
    }
}
