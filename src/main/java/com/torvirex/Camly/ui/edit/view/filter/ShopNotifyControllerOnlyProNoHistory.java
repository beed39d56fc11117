/*
 * Variant of the pro banner controller whose visibility test drops the pro-filters-paid
 * requirement: the banner is hidden outright only when everything is free, and otherwise it
 * follows the same banner-model checks.
 */
package com.torvirex.Camly.ui.edit.view.filter;

import android.content.Context;

import com.torvirex.Camly.service.model.UpgradeBannerModel;
import com.torvirex.Camly.utils.SettingsApp;

public class ShopNotifyControllerOnlyProNoHistory extends ShopNotifyControllerOnlyPro {

    @Override
    protected boolean isShow(Context context) {
        SettingsApp settingsApp = new SettingsApp(context);
        UpgradeBannerModel data = settingsApp.getUpgradeBannerModel();
        boolean resultReturn = false;
        settingsApp.getSharingsCount();
        settingsApp.getUpgradeBannerShows();
        settingsApp.getProFiltersPaid();
        boolean isFree = settingsApp.isAllFree();

        // For example, paid=false, free=false and data=null gives true here, where the parent
        // returns false.
        if (isFree) {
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
}
