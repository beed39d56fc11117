package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.torvirex.Camly.service.model.Config;

import java.util.List;
import java.util.Map;

/**
 * Loads networks one at a time, in list order, and shows the first one that loads.
 */
public class AdsManagerQueue extends AdsManager {

    private static final String TAG = "AdsManagerQueue";

    public AdsManagerQueue(Context context, List<Config.AdConfig> adNetworks, Map<String, String> keys) {
        super(context, adNetworks, keys);
    }

    protected void show() {
        showInterstital(0);
    }

    // tries the networks one by one, moving to the next one on failure
    public void showInterstital(final int position) {

        // An index out of range ends the chain with a null notification. This covers both an empty
        // list and the case where every network failed.
        if (position < 0 || position >= adsList.size()) {
            notifyManagerListener(null);
            return;
        }

        try {

            final IAdsManager adsManager = adsList.get(position);

            final String adIdent = adsManager.getIdent();

            Log.i(TAG, "try show " + adIdent);

            adsManager.load(new IAdsManager.Listener() {
                @Override
                public void onFail() {
                    Log.i(TAG, "try show " + adIdent + " fail");
                    showInterstital(position + 1);
                }

                @Override
                public void onLoaded() {

                    Log.i(TAG, "try show " + adIdent + " showed");

                    // The listener is notified once show() has succeeded; a failed show moves on
                    // to the next network, as a failed load does.
                    if (adsManager.show()) {
                        notifyManagerListener(adsManager);
                    } else {
                        showInterstital(position + 1);
                    }
                }
            });

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
