/*
 * Holds purchases in a LinkedHashMap keyed by SKU, so iteration follows the order they were first
 * added, and a second purchase with the same SKU replaces the first in that first one's position.
 */
package com.torvirex.Camly.utils.biling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list each call, so callers can change it without touching the map.
        return new ArrayList<>(purchases.values());
    }
}
