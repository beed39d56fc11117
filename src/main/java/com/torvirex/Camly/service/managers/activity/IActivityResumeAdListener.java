/*
 * Defines the contract for counting started activities; MAX_TIME_DIFF is the time away, 600000 ms
 * or ten minutes, after which a return shows an ad.
 */
package com.torvirex.Camly.service.managers.activity;

import android.app.Activity;

public interface IActivityResumeAdListener {

    long MAX_TIME_DIFF = 10 * 60 * 1000;

    int getStarted();
    void onStartBase(Activity baseActivity);
    void onStopBase(Activity baseActivity);
}
