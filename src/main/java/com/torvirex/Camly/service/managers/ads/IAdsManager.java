/*
 * AdsManager keeps a list of these, one per configured network, and destroys each in destroyAds.
 */
package com.torvirex.Camly.service.managers.ads;

/**
 * One interstitial of one ad network.
 */
public interface IAdsManager {

    String getIdent();

    boolean isLoaded();

    void load(Listener listener);

    void onDestroy();

    boolean show();

    interface Listener {
        void onFail();

        void onLoaded();
    }
}
