package com.torvirex.Camly.service.errors;

import android.util.Log;

/**
 * An error that the app caught and goes on from, reported so that it can still be looked at.
 */
public class HandledException extends Exception {

    private static final String TAG = "HandledException";

    public HandledException(String message) {
        super(message);
    }

    public static void logHandledThrow(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }
}
