// Stand-in for the Smaato SDK (com.smaato.soma): a plain stand-in, no network. See README.
// asyncLoadNewBanner() reports onReadyToShow on the main thread (onFailedToLoadAd without a publisher
// and ad space id); show() displays a ready ad once and records its ad space id in SHOWN.
package com.smaato.soma.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.smaato.soma.AdSettings;

import java.util.ArrayList;
import java.util.List;

public class Interstitial {

    /** Ad space ids of the interstitials shown so far. */
    public static final List<Long> SHOWN = new ArrayList<>();

    private final AdSettings adSettings = new AdSettings();
    private InterstitialAdListener listener;
    private boolean ready;

    public Interstitial(Activity activity) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void asyncLoadNewBanner() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ready = adSettings.getPublisherId() > 0 && adSettings.getAdspaceId() > 0;
                if (listener != null) {
                    if (ready) {
                        listener.onReadyToShow();
                    } else {
                        listener.onFailedToLoadAd();
                    }
                }
            }
        });
    }

    public void show() {
        if (ready) {
            ready = false;
            SHOWN.add(adSettings.getAdspaceId());
            if (listener != null) {
                listener.onWillShow();
            }
        }
    }
}
