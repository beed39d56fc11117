/*
 * Counts started activities so that a BaseActivity shows an ad when the app comes back to the
 * foreground after more than MAX_TIME_DIFF away. Activities must call onStartBase and onStopBase
 * in pairs for the counter to stay correct.
 */
package com.torvirex.Camly.service.managers.activity;

import android.app.Activity;

import com.torvirex.Camly.ui.BaseActivity;

public class ActivityRessumeAdListener implements IActivityResumeAdListener {

    private int started;
    private long lastStartTime = 0;

    @Override
    public int getStarted() {
        return started;
    }

    @Override
    public void onStartBase(Activity baseActivity) {

        long delay = System.currentTimeMillis() - lastStartTime;

        // started is zero only when no activity is visible, and a lastStartTime of zero marks the
        // first start, which never shows an ad.
        if (started == 0 && lastStartTime != 0) {
            if (delay > IActivityResumeAdListener.MAX_TIME_DIFF) {
                if (baseActivity instanceof BaseActivity) {
                    ((BaseActivity) baseActivity).showAdsOnRessume();
                }
            }
        }

        started++;
        lastStartTime = System.currentTimeMillis();
    }

    @Override
    public void onStopBase(Activity baseActivity) {
        started--;
        // Stopping also stamps the time, so the gap is measured from when the last activity
        // stopped.
        lastStartTime = System.currentTimeMillis();
    }

}
