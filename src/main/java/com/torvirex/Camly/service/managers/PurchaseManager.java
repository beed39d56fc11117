/*
 * Keeps the app's record of bought products in SettingsApp, keyed by sku. updatePurchases passes
 * every purchase of a billing Inventory to updatePurchase. updatePurchase drops entries without a
 * sku or time, converts the time to seconds and calls setPurchased. setPurchased marks the sku as
 * bought and stores the later of the new and the stored dates.
 */
package com.torvirex.Camly.service.managers;

import android.content.Context;
import android.text.TextUtils;

import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;

public class PurchaseManager {

    private Context context;
    private SettingsApp settings;

    public PurchaseManager(Context context) {
        this.context = context;
        this.settings = new SettingsApp(context);
    }

    public long getPurchaseDate(String sku) {
        return settings.getPurchaseDate(sku);
    }

    /**
     * A purchase counts only with a non-empty sku and a positive purchase time; null is rejected.
     */
    private boolean isPurchaseCorrect(Purchase purchase) {

        boolean result = false;

        if (purchase != null) {

            String sku = purchase.getSku();
            long time = purchase.getPurchaseTime();

            if (!TextUtils.isEmpty(sku) && time > 0) {
                result = true;

            }

        }

        return result;
    }

    public boolean isPurchased(String sku) {
        return settings.isPurchased(sku);
    }

    public void setPurchased(String sku, long date) {

        if (!TextUtils.isEmpty(sku)) {

            long dateOld = getPurchaseDate(sku);
            // Keeping the maximum means an older purchase seen later never moves the stored date
            // back, e.g. stored 1700 and new 1600 keeps 1700.
            long max = Math.max(date, dateOld);

            settings.setPurchased(sku, true);
            settings.setPurchaseDate(sku, max);
        }

    }

    /**
     * Обновление информации по покупке
     *
     * @param purchase
     */
    public void updatePurchase(Purchase purchase) {

        if (isPurchaseCorrect(purchase)) {

            String sku = purchase.getSku();
            // Purchase time in milliseconds becomes whole seconds by integer division, e.g.
            // 1500999 becomes 1500.
            long time = purchase.getPurchaseTime() / 1000;

            setPurchased(sku, time);

        }
    }

    public void updatePurchases(Inventory inventory) {

        if (inventory != null && inventory.getAllPurchases() != null &&
                inventory.getAllPurchases().size() != 0) {


            for (Purchase purchase : inventory.getAllPurchases()) {
                updatePurchase(purchase);
            }

        }

    }


}
