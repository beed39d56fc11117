/*
 * Base for the app's screens, which fan lifecycle callbacks out to registered listeners. Result
 * listeners stay registered until removed and hear every activity result. Resume listeners are
 * one-shot: each resume takes and clears them. onStart and onStop also report the screen to the
 * application's resume-ad listener.
 */
package com.torvirex.Camly.ui;

import android.app.Activity;
import android.content.Intent;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.service.managers.ads.AdsManager;
import com.torvirex.Camly.service.managers.ads.AdsManagerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's screens: they hand activity results and their next resume on to the parts that asked.
 */
public class BaseActivity extends Activity {

    public interface OnActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface OnActivityResumeListener {
        void onResume();
    }

    private final List<OnActivityResultListener> onActivityResultListeners = new ArrayList<>();
    private final List<OnActivityResumeListener> onActivityResumeListeners = new ArrayList<>();
    /**
     * True from onResume until the next onPause.
     */
    private boolean ressumedNow;

    public void addOnActivityResult(OnActivityResultListener listener) {
        onActivityResultListeners.add(listener);
    }

    public void removeOnActivityResult(OnActivityResultListener listener) {
        onActivityResultListeners.remove(listener);
    }

    /**
     * The listener is told once, at the screen's next resume.
     */
    public void addOnActivityResumeListener(OnActivityResumeListener listener) {
        onActivityResumeListeners.add(listener);
    }

    public boolean isRessumedNow() {
        return ressumedNow;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Iterates over a copy, so a listener may remove itself or add others while being called.
        for (OnActivityResultListener listener : new ArrayList<>(onActivityResultListeners)) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the resume ad, when one is configured; called when the app comes back after a long
     * time in the background.
     */
    public void showAdsOnRessume() {
        AdsManager adsManager = new AdsManagerFactory().createFroResume(this);
        if (adsManager != null) {
            adsManager.show(null);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reported after super.onStart, while onStop reports before super.onStop, so the report
        // always comes while the screen is started.
        BaseApplication.getInstance().getActivityResumeAdListener().onStartBase(this);
    }

    @Override
    protected void onStop() {
        BaseApplication.getInstance().getActivityResumeAdListener().onStopBase(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ressumedNow = true;
        // The list is copied and cleared before any listener runs, so a listener added during this
        // resume waits for the next one.
        List<OnActivityResumeListener> listeners = new ArrayList<>(onActivityResumeListeners);
        onActivityResumeListeners.clear();
        for (OnActivityResumeListener listener : listeners) {
            listener.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so a call made during the pause no longer sees the screen
        // as resumed.
        ressumedNow = false;
        super.onPause();
    }
}
