/*
 * Holds a static reference to the running application, set in onCreate, and starts crash
 * reporting, analytics, the resume-ad lifecycle counter and the global image loader there. The
 * banner-image cache is created only on first request and then shared. Code calling getInstance
 * before onCreate has run gets null.
 */
package com.torvirex.Camly;

import android.app.Application;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torvirex.Camly.ui.pro_baner.ProImagesCacher;
import com.torvirex.Camly.service.managers.activity.ActivityRessumeAdListener4;
import com.torvirex.Camly.service.managers.activity.IActivityResumeAdListener;
import com.torvirex.Camly.utils.GoogleAnalyticsUtils;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes
public class BaseApplication extends Application {
    /**
     * Null until onCreate runs.
     */
    private static BaseApplication instance;
    private ProImagesCacher proImagesCacher;
    private IActivityResumeAdListener activityResumeAdListener;

    public static BaseApplication getInstance() {
        return instance;
    }

    /**
     * The one cache of the banner images, created on first use.
     */
    public synchronized ProImagesCacher getProImagesCacher() {
        // The method is synchronized, so two threads asking at the same time still end up with a
        // single cacher.
        if (proImagesCacher == null) {
            proImagesCacher = new ProImagesCacher(this);
        }
        return proImagesCacher;
    }

    /**
     * Counts the started screens for the resume ad (BaseActivity tells it of its onStart and
     * onStop; the lifecycle callbacks do the counting).
     */
    public IActivityResumeAdListener getActivityResumeAdListener() {
        return activityResumeAdListener;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so getInstance already works for any code the following initialisers
        // run.
        instance = this;
        ACRA.init(this);
        GoogleAnalyticsUtils.init(this);
        // One object serves as the registered lifecycle callbacks and as the listener returned by
        // getActivityResumeAdListener. It is registered in onCreate, before any activity starts,
        // so it sees every screen.
        ActivityRessumeAdListener4 resumeAdListener = new ActivityRessumeAdListener4();
        registerActivityLifecycleCallbacks(resumeAdListener);
        activityResumeAdListener = resumeAdListener;
        // Images are cached on disk and EXIF orientation is applied by default. ImageLoader must
        // be initialised before any display call.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(options)
                .build());
    }
}
