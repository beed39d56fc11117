/*
 * Turns the JSON purchase data into final fields once, in the constructor. The getters only read
 * those fields back, so a Purchase never changes after it is built.
 */
package com.torvirex.Camly.utils.biling;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the billing service reports it (its JSON purchase data).
 */
public class Purchase {
    private final String orderId;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;
    private final String token;
    private final String signature;

    /**
     * JSONException comes only when the text is not a JSON object. A missing key does not throw:
     * strings become "", and numbers become 0, so a missing purchaseState reads as 0, purchased.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        // The SKU is read from the "productId" member, and Inventory keys its map by it.
        sku = o.optString("productId");
        purchaseTime = o.optLong("purchaseTime");
        purchaseState = o.optInt("purchaseState");
        developerPayload = o.optString("developerPayload");
        token = o.optString("purchaseToken");
        // The signature is stored as given; nothing here checks it against the JSON.
        this.signature = signature;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }

    /** Milliseconds. */
    public long getPurchaseTime() {
        return purchaseTime;
    }

    /** 0 = purchased, 1 = cancelled, 2 = refunded. */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getToken() {
        return token;
    }

    public String getSignature() {
        return signature;
    }
}
