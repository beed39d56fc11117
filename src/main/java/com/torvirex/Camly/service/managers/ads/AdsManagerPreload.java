package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.torvirex.Camly.service.model.Config;

import java.util.List;
import java.util.Map;

/**
 * Starts loading every network up front, then shows the first one that is already loaded.
 */
public class AdsManagerPreload extends AdsManager {

    private static final String TAG = "AdsManagerPreload";

    public AdsManagerPreload(Context context, List<Config.AdConfig> adNetworks, Map<String, String> keys) {
        super(context, adNetworks, keys);
    }

    public void loadAds() {

        try {
            for (IAdsManager adsManager : adsList) {
                adsManager.load(new Listener(adsManager.getIdent()));

                Log.i("AdsManager", "load " + adsManager.getIdent());
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void show() {
        showInterstital();
    }

    public void showInterstital() {

        for (IAdsManager adsManager : adsList) {

            try {

                Log.i(TAG, "try show " + adsManager.getIdent());

                if (!adsManager.isLoaded()) {
                    continue;
                }

                // The listener is notified only once show() has succeeded; a network whose show()
                // fails hands on to the next loaded one.
                if (!adsManager.show()) {
                    continue;
                }

                notifyManagerListener(adsManager);

                Log.i(TAG, "try show " + adsManager.getIdent() + " showed");

                // start loading the next ad for this network
                adsManager.load(new Listener(adsManager.getIdent()));

                Log.i(TAG, "return");

                return;
            } catch (Throwable e) {
                e.printStackTrace();

                Log.i(TAG, "" + e);
            }
        }

        // Reached only when no network had an ad ready or could show it, which includes an empty
        // list.
        notifyManagerListener(null);
    }

    private static class Listener implements IAdsManager.Listener {

        private String ident = "";

        public Listener(String ident) {
            this.ident = ident;
        }

        @Override
        public void onFail() {
            Log.i("AdsManager", "load " + ident + " fail");
        }

        @Override
        public void onLoaded() {
            Log.i("AdsManager", "load " + ident + " loaded");
        }
    }
}
