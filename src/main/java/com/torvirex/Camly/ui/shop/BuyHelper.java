/*
 * Runs the in-app purchase flow against the billing service on behalf of one Activity. onCreate
 * binds the service, checks support, syncs owned purchases into PurchaseManager and, once per
 * install, reports them to the server. buyPackage launches the purchase screen, remembering the
 * SKU and a random payload. The activity must forward its onActivityResult here; the result is
 * checked against that SKU and payload before any purchase is applied. Failures come back through
 * the protected hooks, which do nothing unless overridden.
 */
package com.torvirex.Camly.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.torvirex.Camly.service.invokers.PurchaseTrackInvoker;
import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.utils.PurchaseTrackListenr;
import com.torvirex.Camly.utils.SettingsApp;
import com.torvirex.Camly.utils.biling.IabResult;
import com.torvirex.Camly.utils.biling.Inventory;
import com.torvirex.Camly.utils.biling.Purchase;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Buys in-app products through the billing service for a screen. The screen forwards its
 * activity results; a purchase that the service confirms for the SKU asked for is recorded
 * (PurchaseManager) and handed to onPurchaseApplay.
 */
public abstract class BuyHelper {

    /**
     * The activity must pass results with this request code to onActivityResult.
     */
    public static final int REQUEST_CODE_BUY = 10001;
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE = "inapp";

    protected final Activity activity;
    private IInAppBillingService service;
    private String pendingSku;
    private String pendingPayload;

    public BuyHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Connects to the billing service and takes over the purchases the user already owns; those
     * not yet reported to the server are reported now.
     */
    public void onCreate() {
        service = IInAppBillingService.bind(activity);
        // A missing service is treated like an unsupported response, with code 3.
        int code = service == null ? 3 : service.isBillingSupported(API_VERSION, activity.getPackageName(), ITEM_TYPE);
        if (code != 0) {
            // Clearing the service makes later buyPackage calls report failure instead of calling
            // an unusable service.
            service = null;
            onFailedToCreateIabHelper(new IabResult(code, "Billing is not available"));
            return;
        }
        Inventory inventory = queryInventory();
        new PurchaseManager(activity).updatePurchases(inventory);
        SettingsApp settings = new SettingsApp(activity);
        if (!settings.isOldPurchasesSendToServer()) {
            // The flag is set before the sends, so the old purchases are reported only once, even
            // if a send fails.
            settings.setOldPurchasesSendToServer(true);
            for (Purchase purchase : inventory.getAllPurchases()) {
                new PurchaseTrackInvoker(activity, new PurchaseTrackListenr(activity)).send(purchase.getOrderId(), purchase.getSku());
            }
        }
    }

    public void onDestroy() {
        // After this, buyPackage reports billing as unavailable.
        service = null;
    }

    private Inventory queryInventory() {
        Inventory inventory = new Inventory();
        Bundle owned = service.getPurchases(API_VERSION, activity.getPackageName(), ITEM_TYPE, null);
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // Only a RESPONSE_CODE of 0 is trusted; any other code gives an empty inventory.
        if (owned.getInt("RESPONSE_CODE") == 0 && data != null) {
            for (int i = 0; i < data.size(); i++) {
                try {
                    // An entry that fails to parse is logged and skipped, and the rest are still
                    // added.
                    inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return inventory;
    }

    public void buyPackage(String sku) {
        if (service == null) {
            onFailedToCreateIabHelper(new IabResult(3, "Billing is not available"));
            return;
        }
        pendingSku = sku;
        // A fresh payload for each purchase; onActivityResult requires the returned purchase to
        // carry the same value.
        pendingPayload = UUID.randomUUID().toString();
        Bundle buy = service.getBuyIntent(API_VERSION, activity.getPackageName(), sku, ITEM_TYPE, pendingPayload);
        Intent buyIntent = buy.getParcelable("BUY_INTENT");
        if (buy.getInt("RESPONSE_CODE") != 0 || buyIntent == null) {
            onPurchaseFailed(null);
            return;
        }
        try {
            activity.startActivityForResult(buyIntent, REQUEST_CODE_BUY);
        } catch (Exception e) {
            e.printStackTrace();
            onPurchaseFailed(null);
        }
    }

    /**
     * @return true when the result belonged to a purchase started here
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no purchase pending, a repeated or unrelated result is not handled and returns
        // false.
        if (requestCode != REQUEST_CODE_BUY || pendingSku == null) {
            return false;
        }
        String sku = pendingSku;
        // Cleared before any check, so each started purchase is resolved only once, whatever the
        // outcome.
        pendingSku = null;
        // A missing RESPONSE_CODE extra counts as 0, so success depends on RESULT_OK and the
        // purchase data being present.
        if (resultCode != Activity.RESULT_OK || data == null || data.getIntExtra("RESPONSE_CODE", 0) != 0
                || data.getStringExtra("INAPP_PURCHASE_DATA") == null) {
            onPurchaseFailed(null);
            return true;
        }
        Purchase purchase;
        try {
            purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } catch (Exception e) {
            e.printStackTrace();
            onPurchaseFailed(null);
            return true;
        }
        // The purchase must match the requested SKU and payload and have purchase state 0;
        // otherwise it is passed to onPurchaseVerifyFailed and not applied.
        if (!sku.equals(purchase.getSku()) || purchase.getPurchaseState() != 0
                || !pendingPayload.equals(purchase.getDeveloperPayload())) {
            onPurchaseVerifyFailed(purchase);
            return true;
        }
        onPurchaseApplay(purchase);
        return true;
    }

    protected void onFailedToCreateIabHelper(IabResult result) {
    }

    protected void onPurchaseApplay(Purchase purchase) {
        // An override that skips super leaves the purchase unrecorded.
        new PurchaseManager(activity).updatePurchase(purchase);
    }

    protected void onPurchaseFailed(Purchase purchase) {
    }

    protected void onPurchaseVerifyFailed(Purchase purchase) {
    }
}
