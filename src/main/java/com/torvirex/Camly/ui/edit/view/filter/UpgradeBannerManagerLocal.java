/*
 * Adapts UpgradeBannerManager to an activity. On a BaseActivity it registers for activity results
 * during construction and unregisters in onDestroy. It shows the EditActivity's waiter when
 * removeUpDatePacks runs and hides it when the request finishes. On finishing, it caches the
 * banner images and then, on the main thread, hides the waiter, tears itself down and opens
 * NewUpgradeBannerActivity if isShowNow allows. onDestroy runs on both finish paths, so each
 * instance handles one request.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;
import com.torvirex.Camly.utils.SettingsApp;

public class UpgradeBannerManagerLocal extends UpgradeBannerManager {

    /**
     * Calls onCreate from the constructor, so the result listener is registered as soon as the
     * object exists.
     */
    public UpgradeBannerManagerLocal(Activity activity) {
        super(activity);
        onCreate();
    }

    private void showWaiter() {
        if (activity instanceof EditActivity) {
            ((EditActivity) activity).showWater();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).addOnActivityResult(onActivityResultListener);
        }
    }

    @Override
    protected void removeUpDatePacks(UpgradeBannerModel data) {
        showWaiter();
        super.removeUpDatePacks(data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (activity instanceof BaseActivity) {
            ((BaseActivity) activity).removeOnActivityResult(onActivityResultListener);
        }
    }

    /**
     * This field is initialized after super(activity) returns and before onCreate is called in the
     * constructor, so the registered listener is non-null.
     */
    private EditActivity.OnActivityResultListener onActivityResultListener = new EditActivity.OnActivityResultListener() {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Forwards each result to the base manager's own onActivityResult.
            UpgradeBannerManagerLocal.this.onActivityResult(requestCode, resultCode, data);
        }
    };

    @Override
    protected void onUpgradeRequestFinish() {
        super.onUpgradeRequestFinish();

        UpgradeBannerModel data = new SettingsApp(activity).getUpgradeBannerModel();

        // Images are cached only when a stored model with an image list exists. Otherwise the
        // waiter is hidden and the manager is torn down without opening the banner.
        if (data != null && data.getImages() != null) {
            BaseApplication.getInstance().getProImagesCacher().cacheImages(data.getImages());
            // Runs after the queued image caching work, then switches back to the main thread
            BaseApplication.getInstance().getProImagesCacher().getHandlerLazy().post(new Runnable() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            hideWaiter();
                            onDestroy();
                            // isShowNow is checked again at this later point, after caching has
                            // finished, and the banner opens only if it passes.
                            if (UpgradeBannerManager.isShowNow(activity)) {
                                NewUpgradeBannerActivity.show(NewUpgradeBannerActivity.StartType.new_, activity);
                            }
                        }
                    });
                }
            });
        } else {
            hideWaiter();
            onDestroy();
        }

    }

    private void hideWaiter() {
        if (activity instanceof EditActivity) {
            ((EditActivity) activity).hideWater();
        }
    }
}
