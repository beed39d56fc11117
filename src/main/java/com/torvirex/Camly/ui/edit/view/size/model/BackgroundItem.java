/*
 * Holds the data for one background choice: image URIs for full size and preview, price and
 * currency fields, free and share flags, old and current SKU strings, and a repeat count. It does
 * nothing beyond storing these values behind getters and setters.
 */
package com.torvirex.Camly.ui.edit.view.size.model;

public class BackgroundItem {
    private boolean forShare;
    private String price;
    private String priceCurrencyCode;
    private double priceValue;
    /**
     * Starts as an empty string rather than null, and both constructors overwrite it.
     */
    private String uriLarge = "";
    private String uriPreview = "";
    private boolean isFree;
    /**
     * Kept alongside sku as a separate string; the class never compares the two.
     */
    private String skuOld;
    private String sku;

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * Defaults to 1 when the no-argument constructor is used. The constructors store whatever
     * value is passed in, without checking it.
     */
    private int repeatCount = 1;

    public BackgroundItem() {
    }

    /**
     * The price fields are left as they are: null strings and 0.0.
     */
    public BackgroundItem(String uriLarge, String uriPreview, boolean isFree, String skuOld, String sku, int repeatCount) {
        this.uriLarge = uriLarge;
        this.uriPreview = uriPreview;
        this.isFree = isFree;
        this.sku = sku;
        this.skuOld = skuOld;
        this.repeatCount = repeatCount;
    }

    /**
     * Uses uriLarge as the preview URI as well, for backgrounds with only one image.
     */
    public BackgroundItem(String uriLarge, boolean isFree, String skuOld, String sku, int repeatCount) {
        this.uriLarge = uriLarge;
        this.uriPreview = uriLarge;
        this.isFree = isFree;
        this.sku = sku;
        this.skuOld = skuOld;
        this.repeatCount = repeatCount;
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

    public boolean isForShare() {
        return forShare;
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

    public String getUriPreview() {
        return uriPreview;
    }

    public void setUriPreview(String uriPreview) {
        this.uriPreview = uriPreview;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSkuOld() {
        return skuOld;
    }

    public void setSkuOld(String skuOld) {
        this.skuOld = skuOld;
    }
}
