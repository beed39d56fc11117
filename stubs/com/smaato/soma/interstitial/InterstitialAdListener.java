// Stand-in for the Smaato SDK (com.smaato.soma): a plain stand-in, no network. See README.
package com.smaato.soma.interstitial;

public interface InterstitialAdListener {
    void onWillOpenLandingPage();

    void onWillShow();

    void onWillClose();

    void onReadyToShow();

    void onFailedToLoadAd();
}
