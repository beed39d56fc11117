/*
 * Wraps one Facebook Audience Network interstitial behind IAdsManager under the ident "fb". load
 * attaches a listener that maps the SDK's error and loaded callbacks to the caller's onFail and
 * onLoaded, then requests an ad. show displays the ad and, on success, reports the impression
 * through AdsTrackInvoker. onDestroy releases the SDK object.
 */
package com.torvirex.Camly.service.managers.ads;

import android.content.Context;

import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

public class AdsManagerFacebook implements IAdsManager {

    private Context context;
    private InterstitialAd interstitialAd;

    public AdsManagerFacebook(Context context, String placementId) {

        this.context = context;

        interstitialAd = new InterstitialAd(context, placementId);
    }

    @Override
    public String getIdent() {
        return "fb";
    }

    @Override
    public boolean isLoaded() {
        return (interstitialAd == null) ? false : interstitialAd.isAdLoaded();
    }

    @Override
    public void load(final Listener listener) {

        if (interstitialAd != null) {
            // Each load replaces the previous listener, so only the latest caller hears the
            // result.
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {

                }

                @Override
                public void onInterstitialDismissed(Ad ad) {

                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // The caller's listener is used without a null check, so load needs a non-null
                    // listener.
                    listener.onFail();
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    listener.onLoaded();
                }

                @Override
                public void onAdClicked(Ad ad) {

                }
            });

            interstitialAd.loadAd();
        }
    }

    @Override
    public void onDestroy() {
        try {
            if (interstitialAd != null) {
                interstitialAd.destroy();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean show() {

        boolean result = false;

        try {
            if (interstitialAd != null) {
                result = interstitialAd.show();
                // Only a show that returned true is reported, tagged with this manager's ident.
                if (result) new AdsTrackInvoker(context, null).send(getIdent());
            }

        } catch (Throwable e) {
            e.printStackTrace();
            // Any exception from the SDK counts as a failed show, so callers can move on to
            // another network.
            result = false;
        }

        return result;

    }
}
