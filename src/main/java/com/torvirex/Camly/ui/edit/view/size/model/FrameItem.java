/*
 * Holds the data for one frame overlay: URIs at three resolutions, a free flag, a SKU and price
 * fields that start empty. FrameFactory builds these items and later sets isFree to true when the
 * user has access to all frames.
 */
package com.torvirex.Camly.ui.edit.view.size.model;

public class FrameItem {
    private boolean forShare = false;
    private String price;
    private String priceCurrencyCode;
    private double priceValue;
    private String uriLarge = "";
    private String uriLow = "";
    private String uriMiddle = "";
    private boolean isFree = false;
    /**
     * By default every frame shares the pack SKU.
     */
    private String sku = FrameFactory.SINGLE_PURCHASE_SKU;

    /**
     * The URIs are given in the order large, middle, low. Price fields stay null or 0, and
     * forShare stays false.
     */
    public FrameItem(String uriLarge, String uriMiddle, String uriLow, boolean isFree) {
        this.uriLarge = uriLarge;
        this.uriLow = uriLow;
        this.uriMiddle = uriMiddle;
        this.isFree = isFree;
    }

    /**
     * The URIs are given in the order large, low, middle, which differs from the four-argument
     * constructor, so check the order when switching between them.
     */
    public FrameItem(boolean forShare, String price, String priceCurrencyCode, double priceValue, String uriLarge, String uriLow, String uriMiddle, boolean isFree, String sku) {
        this.forShare = forShare;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceValue = priceValue;
        this.uriLarge = uriLarge;
        this.uriLow = uriLow;
        this.uriMiddle = uriMiddle;
        this.isFree = isFree;
        this.sku = sku;
    }

    public void setForShare(boolean forShare) {
        this.forShare = forShare;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setPriceCurrencyCode(String priceCurrencyCode) {
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public void setPriceValue(double priceValue) {
        this.priceValue = priceValue;
    }

    public void setUriLarge(String uriLarge) {
        this.uriLarge = uriLarge;
    }

    public void setUriLow(String uriLow) {
        this.uriLow = uriLow;
    }

    public void setUriMiddle(String uriMiddle) {
        this.uriMiddle = uriMiddle;
    }

    /**
     * FrameFactory uses this to unlock frames after a purchase or a free setting is found.
     */
    public void setIsFree(boolean free) {
        isFree = free;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public boolean isForShare() {
        return forShare;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public double getPriceValue() {
        return priceValue;
    }

    public String getUriLarge() {
        return uriLarge;
    }

    public String getUriLow() {
        return uriLow;
    }

    public String getUriMiddle() {
        return uriMiddle;
    }

    public boolean isFree() {
        return isFree;
    }

    public String getSku() {
        return sku;
    }


}
