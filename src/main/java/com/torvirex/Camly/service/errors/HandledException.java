package com.torvirex.Camly.service.errors;

import android.util.Log;

import org.acra.ACRA;

/**
 * An error that the app caught and went on from, reported silently through ACRA.
 */
public class HandledException extends Exception {

    private static final String TAG = "HandledException";

    public HandledException(String message) {
        super(message);
    }

    public HandledException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Logs the error and sends it as a silent ACRA report. Never throws, also when ACRA is not
     * initialised.
     */
    public static void logHandledThrow(String message, Throwable e) {
        Log.e(TAG, message, e);
        try {
            ACRA.getErrorReporter().handleSilentException(new HandledException(message, e));
        } catch (Throwable t) {
            Log.e(TAG, "not reported", t);
        }
    }
}
