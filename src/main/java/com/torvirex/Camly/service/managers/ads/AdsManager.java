package com.torvirex.Camly.service.managers.ads;

import android.content.Context;
import android.util.Log;

import com.torvirex.Camly.service.model.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds the interstitials of one placement's networks, in the placement's order; the subclasses
 * decide how they are loaded and which one is shown.
 */
public abstract class AdsManager {

    private static final String TAG = "AdsManager";

    public interface ManagerListener {
        /**
         * Called with the interstitial that was shown, or with null when none could be shown.
         */
        void onAdsShow(IAdsManager adsManagerOrNull);
    }

    protected List<IAdsManager> adsList = new ArrayList<>();

    private ManagerListener managerListener;

    /**
     * @param keys network ident to the name of the id that this placement uses for it
     */
    public AdsManager(Context context, List<Config.AdConfig> adNetworks, Map<String, String> keys) {
        for (Config.AdConfig config : adNetworks) {
            try {
                String network = config.getNetwork();
                if ("fb".equals(network)) {
                    adsList.add(new AdsManagerFacebook(context, config.getId(keys.get(network))));
                } else if ("smaato".equals(network)) {
                    adsList.add(new AdsManagerSOMA(context,
                            Integer.parseInt(config.getId("SMAATO_PUBLISHER_ID")),
                            Integer.parseInt(config.getId(keys.get(network)))));
                } else {
                    Log.i(TAG, "network not supported " + network);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    protected abstract void show();

    public void show(ManagerListener listener) {
        this.managerListener = listener;
        show();
    }

    protected void notifyManagerListener(IAdsManager adsManager) {
        if (managerListener != null) {
            managerListener.onAdsShow(adsManager);
        }
    }

    public void destroyAds() {
        for (IAdsManager adsManager : adsList) {
            adsManager.onDestroy();
        }
    }
}
