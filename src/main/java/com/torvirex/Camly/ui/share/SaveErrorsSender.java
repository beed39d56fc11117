/*
 * Keeps a description of one image save: the source uri, original size, size type, target, edit
 * history JSON and a running log. It is stored as Gson JSON in SettingsApp under the key
 * SaveErrorsSender. updateAction writes the current state, and clearAction empties the key. The
 * static send reads whatever record is stored, reports it to ACRA as a HandledException and then
 * empties the key.
 */
package com.torvirex.Camly.ui.share;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.service.errors.HandledException;
import com.torvirex.Camly.utils.SettingsApp;
import com.google.gson.Gson;

import org.acra.ACRA;
import org.acra.ErrorReporter;

public class SaveErrorsSender {

    private String historyJson = "";
    private String originalSize = "";
    private String sizeType;
    private String target;
    private String uri = "";
    private String log = "";

    /**
     * Transient, so Gson leaves these out. On an instance rebuilt inside send they are null, and
     * clearAction does nothing there.
     */
    private transient Context context;
    private transient SettingsApp settingsApp;

    public SaveErrorsSender(Context context) {
        this.context = context;
        settingsApp = new SettingsApp(context);
    }

    public void addLog(String logRow) {
        // Appends with no separator, so callers supply any newlines.
        log = new StringBuilder(log).append(logRow).toString();
    }

    public void setHistoryJson(String historyJson) {
        this.historyJson = historyJson;
    }

    public void setOriginalSize(String originalSize) {
        this.originalSize = originalSize;
    }

    public void setSizeType(String sizeType) {
        this.sizeType = sizeType;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void updateAction() {
        // Serializes only the non-transient string fields; the setters alone store nothing until
        // this is called.
        settingsApp.setString("SaveErrorsSender", new Gson().toJson(this));
    }

    public static void send(Context context) {
        if (context != null) {
            SettingsApp settingsApp = new SettingsApp(context);
            try {
                String json = settingsApp.getString("SaveErrorsSender", "");

                if (!TextUtils.isEmpty(json)) {
                    SaveErrorsSender sender = new Gson().fromJson(json, SaveErrorsSender.class);
                    sendErrorToAcra(context, sender);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            // Runs after the try block, so the stored record is removed even when parsing or
            // reporting throws.
            settingsApp.setString("SaveErrorsSender", "");
        }
    }

    private static final void sendErrorToAcra(Context context, SaveErrorsSender sender) {

        if (context != null && sender != null) {

            ErrorReporter errorReporter = ACRA.getErrorReporter();
            // The logType tag is removed right after handleException, so it applies only to this
            // report.
            errorReporter.putCustomData("logType", "save");

            String message = "";
            message += "\nuri = " + sender.uri;
            message += "\nsize = " + sender.originalSize;
            message += "\ntarget = " + sender.target;
            message += "\nsizeType = " + sender.sizeType;
            message += "\n\nlog = " + sender.log;
            message += "\n\nhistory = " + sender.historyJson;

            errorReporter.handleException(new HandledException(message));
            errorReporter.removeCustomData("logType");
        }
    }

    public void clearAction() {
        if (settingsApp != null) {
            settingsApp.setString("SaveErrorsSender", "");
        }
    }
}
