package com.torvirex.Camly;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.gson.Gson;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.utils.SettingsApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Test helper: starts the server replacement (stubs/apiserver) on a free port and points the app's
 * api_url setting at it; waits for background work while running the main looper. The waiting
 * moves the clock, so it also works with a paused Choreographer (ShadowChoreographer.setPaused), which
 * screens that redraw for ever (a looping animation) need: there idle() would never return.
 */
public class TestServer {

    public static ApiServer start(Context context) throws Exception {
        ApiServer server = new ApiServer(0, new File("stubs/apiserver/data")).start();
        new SettingsApp(context).setApiUrl(server.getApiUrl());
        return server;
    }

    /**
     * Stores the served offer with the given fields changed (JSON members, e.g. "\"shows_before_sale\":0")
     * and its images as if they were cached.
     */
    public static UpgradeBannerModel storeModel(Context context, String changes) throws Exception {
        String json = new String(java.nio.file.Files.readAllBytes(new File("stubs/apiserver/data/upgrade.json").toPath()))
                .replace("${base}", "http://localhost:1");
        UpgradeBannerModel model = new Gson().fromJson(json.substring(0, json.lastIndexOf('}'))
                + (changes.isEmpty() ? "" : "," + changes) + "}", UpgradeBannerModel.class);
        new SettingsApp(context).setUpgradeBannerModel(model);
        cache(model.getImages());
        return model;
    }

    public static void cache(List<String> urls) throws Exception {
        for (String url : urls) {
            String path = android.net.Uri.parse(BaseApplication.getInstance().getProImagesCacher().getImageCacheUri(url)).getPath();
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(java.nio.file.Files.readAllBytes(new File("stubs/apiserver/data/images/banner1.png").toPath()));
            }
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
