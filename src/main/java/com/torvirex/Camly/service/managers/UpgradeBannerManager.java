package com.torvirex.Camly.service.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.torvirex.Camly.BaseApplication;
import com.torvirex.Camly.service.invokers.ApiListener;
import com.torvirex.Camly.service.invokers.PurchaseTrackInvoker;
import com.torvirex.Camly.service.invokers.UpgradeBannerInvoker;
import com.torvirex.Camly.service.managers.ads.AdsManager;
import com.torvirex.Camly.service.managers.scheduler.ScheduleManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;
import com.torvirex.Camly.ui.pro_baner.ProImagesCacher;
import com.torvirex.Camly.ui.share.ShareActivity;
import com.torvirex.Camly.utils.PurchaseTrackListenr;
import com.torvirex.Camly.utils.SettingsApp;

import java.io.File;
import java.util.List;

/**
 * The upgrade offer of one screen: fetches it from the server, opens the banner when it can be
 * shown, and installs a bought upgrade. Every answer comes back later on the main thread.
 */
public class UpgradeBannerManager {

    public interface Listener {
        void onLoadStart();

        void onLoadEnd();

        void onLoadSucess();
    }

    protected Activity activity;
    private Listener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UpgradeBannerManager(Activity activity) {
        this.activity = activity;
    }

    public void onCreate() {
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The banner can be opened now: nothing is free, an offer is stored that is to be shown and
     * not bought, and all its images are cached.
     */
    public static boolean isShowNow(Context context) {
        SettingsApp settings = new SettingsApp(context);
        if (settings.isAllFree() || settings.isProductsFree()) {
            return false;
        }
        UpgradeBannerModel model = settings.getUpgradeBannerModel();
        if (model == null || !model.isShow() || model.isDisabled() || model.isBuyed() || model.isByedAll()) {
            return false;
        }
        List<String> images = model.getImages();
        return images != null && !images.isEmpty()
                && BaseApplication.getInstance().getProImagesCacher().isAlImagesCached(images);
    }

    /**
     * The bought upgrade unlocks every item it includes. Without a purchase nothing changes.
     */
    public static void setBundlesBought(UpgradeBannerModel model, Context context) {
        if (model == null || !(model.isBuyed() || model.isByedAll())) {
            return;
        }
        long now = System.currentTimeMillis() / 1000;
        PurchaseManager purchaseManager = new PurchaseManager(context);
        for (String sku : model.getBundles()) {
            purchaseManager.setPurchased(sku, now);
        }
    }

    /**
     * Fetches the offer. With one, it is stored (keeping the app's own state of the old one), its
     * images are cached and the banner opens when it can; otherwise onUpgradeRequestFinish runs.
     */
    public void requestUpgradeDialog() {
        new UpgradeBannerInvoker(activity, new ApiListener<UpgradeBannerModel>() {
            @Override
            public void onDataLoad(UpgradeBannerModel model, Throwable error) {
                if (model == null) {
                    onUpgradeRequestFinish();
                    return;
                }
                SettingsApp settings = new SettingsApp(activity);
                removeUpDatePacks(model);
                model.keepLocalState(settings.getUpgradeBannerModel());
                settings.setUpgradeBannerModel(model);
                showWhenCached(model);
            }
        }).send();
    }

    /**
     * Drops the cached images of the stored offer that the new one no longer uses.
     */
    protected void removeUpDatePacks(UpgradeBannerModel data) {
        UpgradeBannerModel old = new SettingsApp(activity).getUpgradeBannerModel();
        if (old == null || old.getImages() == null) {
            return;
        }
        ProImagesCacher cacher = BaseApplication.getInstance().getProImagesCacher();
        for (String url : old.getImages()) {
            if (url != null && (data.getImages() == null || !data.getImages().contains(url))) {
                new File(Uri.parse(cacher.getImageCacheUri(url)).getPath()).delete();
            }
        }
    }

    private void showWhenCached(UpgradeBannerModel model) {
        ProImagesCacher cacher = BaseApplication.getInstance().getProImagesCacher();
        cacher.cacheImages(model.getImages());
        cacher.getHandlerLazy().post(new Runnable() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ScheduleManager(activity).updateSchedules();
                        if (isShowNow(activity)) {
                            if (activity instanceof EditActivity) {
                                ((EditActivity) activity).hideWater();
                            }
                            onDestroy();
                            NewUpgradeBannerActivity.show(NewUpgradeBannerActivity.StartType.new_, activity);
                        } else {
                            onUpgradeRequestFinish();
                        }
                    }
                });
            }
        });
    }

    /**
     * The request ended without a banner to open.
     */
    protected void onUpgradeRequestFinish() {
    }

    /**
     * After a save: the banner when it can be shown, counted for the sale rule; otherwise the
     * share screen's after-save ad, if it has one.
     */
    public void showBanner() {
        if (isShowNow(activity)) {
            SettingsApp settings = new SettingsApp(activity);
            settings.setUpgradeBannerShows(settings.getUpgradeBannerShows() + 1);
            NewUpgradeBannerActivity.show(NewUpgradeBannerActivity.StartType.share, activity);
        } else if (activity instanceof ShareActivity) {
            AdsManager afterSave = ((ShareActivity) activity).getAdsManagerAfterSave();
            if (afterSave != null) {
                afterSave.show(null);
            }
        }
    }

    /**
     * Installs the bought upgrade: unlocks its items and, right after a purchase (isBuyed, with
     * its order id), reports the order of the product bought (sale or normal) to the server.
     * Without a bought upgrade only onLoadEnd comes.
     */
    public void install(boolean isSale, boolean isBuyed, String txId) {
        UpgradeBannerModel model = new SettingsApp(activity).getUpgradeBannerModel();
        post(0);
        if (model == null || !(model.isBuyed() || model.isByedAll())) {
            post(2);
            return;
        }
        setBundlesBought(model, activity);
        if (isBuyed && txId != null) {
            final PurchaseTrackListenr trackListener = new PurchaseTrackListenr(activity);
            new PurchaseTrackInvoker(activity, new ApiListener<PurchaseTrackInvoker.Response>() {
                @Override
                public void onDataLoad(PurchaseTrackInvoker.Response data, Throwable error) {
                    trackListener.onDataLoad(data, error);
                    post(1);
                }
            }).send(txId, isSale ? model.getProduct_sale_id() : model.getProduct_id());
        } else {
            post(1);
        }
    }

    /** 0 = start, 1 = success then end, 2 = end. */
    private void post(final int event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (event == 0) {
                    listener.onLoadStart();
                } else {
                    if (event == 1) {
                        listener.onLoadSucess();
                    }
                    listener.onLoadEnd();
                }
            }
        });
    }
}
