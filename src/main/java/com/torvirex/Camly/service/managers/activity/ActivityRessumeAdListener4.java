/*
 * Applies the same foreground-return ad logic as ActivityRessumeAdListener, but is fed by
 * Application.ActivityLifecycleCallbacks, so activities need not report themselves. The
 * IActivityResumeAdListener hooks are left empty here. onActivityStarted and onActivityStopped
 * drive a count of started activities and the time of the last change.
 */
package com.torvirex.Camly.service.managers.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.torvirex.Camly.ui.BaseActivity;

public class ActivityRessumeAdListener4 implements IActivityResumeAdListener, Application.ActivityLifecycleCallbacks {

    private int started;
    private long lastStartTime = 0;

    @Override
    public int getStarted() {
        return started;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Only start and stop events are used; the other lifecycle callbacks do nothing.
        onStart(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onStop(activity);
    }

    @Override
    public void onStartBase(Activity baseActivity) {
    }

    @Override
    public void onStopBase(Activity baseActivity) {
    }

    private void onStart(Activity activity) {

        long delay = System.currentTimeMillis() - lastStartTime;

        // For example, the last activity stops at minute 0 and another starts at minute 11:
        // started is 0 and 11 minutes exceeds the 10-minute limit, so the ad is shown.
        if (started == 0 && lastStartTime != 0) {
            if (delay > IActivityResumeAdListener.MAX_TIME_DIFF) {
                if (activity instanceof BaseActivity) {
                    ((BaseActivity) activity).showAdsOnRessume();
                }
            }
        }

        started++;
        lastStartTime = System.currentTimeMillis();
    }

    private void onStop(Activity activity) {
        // Stopping resets lastStartTime, so the time away is counted from when the app left the
        // foreground.
        started--;
        lastStartTime = System.currentTimeMillis();
    }

}
