/*
 * Adds a pro-only banner into a FrameLayout and keeps its visibility in step with purchase and
 * settings state. show inflates the layout, binds the views, starts a looping text animation,
 * registers a receiver for two broadcast actions that rechecks visibility, and then applies the
 * current visibility. hide removes the layout and unregisters the receiver, so it pairs with an
 * earlier show. isShow decides visibility from SettingsApp and the stored UpgradeBannerModel, and
 * checkForApply uses the same test to block an action and open the upgrade flow instead.
 * Subclasses override isShow to change the rule.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.torvirex.Camly.service.managers.UpgradeBannerManager;
import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.ui.BaseActivity;
import com.torvirex.Camly.ui.edit.EditActivity;
import com.torvirex.Camly.ui.edit.view.upgrade.NewUpgradeBannerActivity;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.view.SimpleAnimationListener;
import com.torvirex.camlypro.R;

public class ShopNotifyControllerOnlyPro {
    private View onlyProLayout;
    private View onlyProText;
    /**
     * Set in show and again in bindViews from the container's context; it stays null until show
     * runs, which several methods check.
     */
    protected BaseActivity context;
    private ViewGroup centerLayout;

    private BroadcastReceiver upgradeProPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBannerVisible();
        }
    };

    /**
     * Any exception, including the one from unregistering a receiver that was never registered, is
     * caught and printed.
     */
    public void hide() {
        try {
            if (centerLayout != null && onlyProLayout != null) {
                centerLayout.removeView(onlyProLayout);
            }
            if (context != null) {
                context.unregisterReceiver(upgradeProPurchasedReceiver);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * A requested VISIBLE takes effect only when isShow also passes, and any other value hides the
     * layout. Before show, the call does nothing.
     */
    public void setVisibility(int visibility) {
        if (onlyProLayout != null) {
            if (visibility == View.VISIBLE && isShow(context)) {
                onlyProLayout.setVisibility(View.VISIBLE);
            } else {
                onlyProLayout.setVisibility(View.GONE);
            }
        }
    }

    public void show(FrameLayout center) {
        // The cast requires the container to belong to an EditActivity; bindViews later reads the
        // same context as a BaseActivity.
        context = (EditActivity) center.getContext();
        this.centerLayout = center;
        // Inflating with center as the root attaches the layout to it, so bindViews can find the
        // banner views inside center.
        LayoutInflater.from(center.getContext()).inflate(R.layout.view_edit_pro, center);
        bindViews(center);

        try {
            IntentFilter filter = new IntentFilter("com.torvirex.Camly.ui.edit.view.upgrade.UpgradeBannerActivity.UPGRADE_PRO_PURCHASED");
            filter.addAction("com.torvirex.Camly.ui.edit.EVENT_UPDATE_PRO_BUTTON");
            context.registerReceiver(upgradeProPurchasedReceiver, filter);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Applies the current state once, because the receiver reacts only to later broadcasts.
        updateBannerVisible();
    }

    /**
     * Must run after bindViews, because it uses onlyProLayout without a null check.
     */
    private void updateBannerVisible() {
        if (isShow(context)) {
            onlyProLayout.setVisibility(View.VISIBLE);
        } else {
            onlyProLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Returns true only when pro filters are paid and not everything is free. In that case, a
     * missing banner model means the banner shows. Otherwise data.isShow() must be true, and
     * isByedAll, isBuyed, isDisabled and isInstalledAndFreeAll must all be false. For example,
     * paid=true, free=false and data=null gives true, while paid=false gives false whatever the
     * data.
     */
    protected boolean isShow(Context context) {
        SettingsApp settingsApp = new SettingsApp(context);
        UpgradeBannerModel data = settingsApp.getUpgradeBannerModel();
        boolean resultReturn = false;
        settingsApp.getSharingsCount();
        settingsApp.getUpgradeBannerShows();
        boolean mIsProFiltersPaid = settingsApp.getProFiltersPaid();
        boolean isFree = settingsApp.isAllFree();

        if (!mIsProFiltersPaid || isFree) {
        } else {
            if (data == null) {
                resultReturn = true;
            } else {
                resultReturn =
                        data.isShow()
                                && !data.isByedAll()
                                && !data.isBuyed()
                                && !data.isDisabled()
                                && !data.isInstalledAndFreeAll(context);
            }
        }
        return resultReturn;
    }

    /**
     * Returns true to let the caller proceed. When the banner applies, it returns false and posts
     * showProBanner to the main thread, so the banner opens after the current call completes.
     */
    public boolean checkForApply() {
        boolean result = true;
        if (isShow(context)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showProBanner();
                }
            });
            result = false;
        }
        return result;
    }

    /**
     * The inflated layout must contain edit_single_pro_layout, because the click listener is set
     * on it without a null check.
     */
    private void bindViews(ViewGroup center) {
        onlyProLayout = center.findViewById(R.id.edit_single_pro_layout);
        onlyProText = center.findViewById(R.id.edit_single_pro_text);
        context = (BaseActivity) center.getContext();

        startProAnimation(center);

        onlyProLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProBanner();
            }
        });
    }

    /**
     * Any failure while building or showing the dialog is printed instead of thrown.
     */
    private void showErrorDialog(String text) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(text);
            builder.setPositiveButton(R.string.edit_filters_share_for_filter_no_instagramm_error_dialog_ok, null);
            builder.show();
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }


    /**
     * Does nothing before show() has set a context. When isShowNow is false, upgrade data is
     * requested first. Otherwise NewUpgradeBannerActivity opens directly.
     */
    private void showProBanner() {
        if (context == null) {
            return;
        }
        if (!UpgradeBannerManager.isShowNow(context)) {
            try {
                // This override replaces the parent's onUpgradeRequestFinish without calling
                // super, so on this path no images are cached and no banner is launched. Instead
                // it calls hideWater on an EditActivity on the main thread and, unless everything
                // is free, shows the market error dialog.
                UpgradeBannerManagerLocal upgradeBannerManager = new UpgradeBannerManagerLocal(context) {
                    @Override
                    protected void onUpgradeRequestFinish() {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (context instanceof EditActivity) {
                                    ((EditActivity) context).hideWater();
                                }
                                if (!new SettingsApp(context).isAllFree()) {
                                    showErrorDialog(context.getString(R.string.shop_buy_error_dialog_market_not_exist));
                                }
                            }
                        });
                    }
                };
                upgradeBannerManager.requestUpgradeDialog();
            } catch (Throwable e) {
                e.printStackTrace();
            }

        } else {
            NewUpgradeBannerActivity.show(NewUpgradeBannerActivity.StartType.new_, context);
        }
    }

    /**
     * Does nothing when the text view is missing from the layout.
     */
    private void startProAnimation(final ViewGroup center) {
        if (onlyProText == null || center == null) {
            return;
        }
        // Restart the animation each time it ends so it loops
        SimpleAnimationListener animationListener = new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                onlyProText.startAnimation(animation);
            }
        };
        // setAnimation schedules the animation rather than starting it at once, and the listener
        // restarts the same Animation object each time it ends.
        Animation translateAnimation = AnimationUtils.loadAnimation(center.getContext(), R.anim.pro_baner_new);
        translateAnimation.setAnimationListener(animationListener);
        onlyProText.setAnimation(translateAnimation);
    }
}
