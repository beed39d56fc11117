// Stand-in for Google Play's in-app billing service (com.android.vending.billing.IInAppBillingService,
// billing API v3), which cannot be had here. It answers unpaid: a purchase is refused as cancelled by
// the user. Only test code may switch it to paid (setPaid), then a purchase succeeds and is owned,
// or make the store unavailable (setAvailable).
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.UUID;

public class IInAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;

    private static final IInAppBillingService instance = new IInAppBillingService();
    private static boolean paid;
    private static boolean available = true;

    private final ArrayList<String> owned = new ArrayList<>();

    /** Test code only. */
    public static void setPaid(boolean isPaid) {
        paid = isPaid;
        if (!isPaid) {
            instance.owned.clear();
        }
    }

    /** Test code only: a device without the store. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /** Takes the place of binding the service. */
    public static IInAppBillingService bind(Context context) {
        return instance;
    }

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return available ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    /**
     * RESPONSE_CODE, and when paid BUY_INTENT: the store's purchase screen, here already holding
     * the answer it gives back (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE).
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!paid) {
            result.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
            return result;
        }
        String data = "{\"orderId\":\"GPA." + UUID.randomUUID() + "\",\"packageName\":\"" + packageName
                + "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
                + ",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload
                + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        owned.add(data);
        Intent buyIntent = new Intent("com.android.vending.billing.PURCHASE");
        buyIntent.putExtra("RESPONSE_CODE", RESULT_OK);
        buyIntent.putExtra("INAPP_PURCHASE_DATA", data);
        buyIntent.putExtra("INAPP_DATA_SIGNATURE", "");
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putParcelable("BUY_INTENT", buyIntent);
        return result;
    }

    /** The owned purchases: INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST. */
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            signatures.add("");
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
