/*
 * Keeps one device identifier in its own settings file; the identifier is created on first read
 * and reused after that.
 */
package com.torvirex.Camly.utils;

import android.app.backup.BackupManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

public class SettingsUID extends Settings{

    public static final String FILE_NAME = "uid_settings";

    private static final String KEY_DEVICE_ID = "device_id";

    private final Context context;

    public SettingsUID(Context context){
        super(context, FILE_NAME);
        this.context = context;
    }

    /**
     * Creating is just reading, since getDeviceId stores a value the first time it runs.
     */
    public void createDeviceId(){
        getDeviceId();
    }

    public String getDeviceId(){
        String deviceId = getString(KEY_DEVICE_ID, null);

        // A missing or empty stored id is replaced by the legacy id from app settings, or else by
        // an MD5 of a random UUID, and then saved.
        if (TextUtils.isEmpty(deviceId)){
            deviceId = new SettingsApp(context).getDeviceIdOld();
            if (TextUtils.isEmpty(deviceId)){
                deviceId = Utils.md5(UUID.randomUUID().toString());
            }
            setString(KEY_DEVICE_ID, deviceId);

            // Tells Android's backup service that settings data changed.
            BackupManager backUpManager = new BackupManager(context);
            backUpManager.dataChanged();
        }

        return deviceId;
    }
}
