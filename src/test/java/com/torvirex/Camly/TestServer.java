package com.torvirex.Camly;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.torvirex.Camly.utils.SettingsApp;

import java.io.File;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Test helper: starts the server replacement (stubs/apiserver) on a free port and points the app's
 * api_url setting at it; waits for background work while running the main looper.
 */
public class TestServer {

    public static ApiServer start(Context context) throws Exception {
        ApiServer server = new ApiServer(0, new File("stubs/apiserver/data")).start();
        new SettingsApp(context).setApiUrl(server.getApiUrl());
        return server;
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
