/*
 * Wraps a Smaato interstitial behind IAdsManager: the constructor sets the publisher and adspace
 * ids, load attaches a listener and starts an asynchronous fetch, and show displays the ad and
 * reports the display. The isLoaded flag is the only shared state. load clears it, and the
 * listener callbacks then set or clear it, so it reflects the outcome of the most recent load.
 */
package com.torvirex.Camly.service.managers.ads;

import android.app.Activity;
import android.content.Context;

import com.torvirex.Camly.service.invokers.AdsTrackInvoker;
import com.smaato.soma.debug.Debugger;
import com.smaato.soma.interstitial.Interstitial;
import com.smaato.soma.interstitial.InterstitialAdListener;

public class AdsManagerSOMA implements IAdsManager {

    private Interstitial interstitial;
    private Context context;
    private boolean isLoaded = false;

    public AdsManagerSOMA(Context context, int publisherId, int adspaceId) {
        this.context = context;


        Debugger.setDebugMode(Debugger.Level_3);

        // The context is cast to Activity, so passing any other kind of Context throws
        // ClassCastException here.
        interstitial = new Interstitial((Activity)context);

        interstitial.getAdSettings().setPublisherId(publisherId);
        interstitial.getAdSettings().setAdspaceId(adspaceId);
    }

    @Override
    public String getIdent() {
        return "smaato";
    }

    @Override
    public boolean isLoaded() {
        if(interstitial == null){
            return false;
        }

        return isLoaded;
    }

    @Override
    public void load(final IAdsManager.Listener listener) {
        if(interstitial != null) {
            // Cleared before the new request so that a true value left from an earlier ad is not
            // reported while this one is loading.
            isLoaded = false;

            interstitial.setInterstitialAdListener(new InterstitialAdListener() {
                @Override
                public void onWillOpenLandingPage() {

                }

                @Override
                public void onWillShow() {

                }

                @Override
                public void onWillClose() {

                }

                @Override
                public void onReadyToShow() {
                    isLoaded = true;
                    listener.onLoaded();
                }

                @Override
                public void onFailedToLoadAd() {
                    listener.onFail();
                    isLoaded = false;
                }
            });


            interstitial.asyncLoadNewBanner();
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean show() {
        if(interstitial == null){
            return false;
        }else {
            interstitial.show();
            // show does not consult isLoaded; it returns true whenever an interstitial exists, and
            // passes the "smaato" identifier to AdsTrackInvoker.
            new AdsTrackInvoker(context, null).send(getIdent());
            return true;
        }
    }
}
