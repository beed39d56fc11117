package com.torvirex.Camly.service.model;

import android.content.Context;

import com.torvirex.Camly.service.managers.PurchaseManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The upgrade ("Pro") offer served by the app's server, stored by SettingsApp. The server sets
 * the products, prices, images and sale rules; the app keeps its own state in the same object
 * (sale start, bought SKUs, pro button), which survives a new download (keepLocalState).
 */
public class UpgradeBannerModel {

    private String product_id;
    private String product_sale_id;
    private List<String> images = new ArrayList<>();
    private double price_upgrade;
    private double price_upgrade_sale;
    private double price_sub_items;
    /** ISO 4217 code, e.g. "USD". */
    private String currency;
    /** Seconds. */
    private long sale_duration;
    private int shows_before_sale;
    private boolean show = true;
    private boolean disabled;
    /** SKUs of the items that the upgrade includes. */
    private List<String> bundles = new ArrayList<>();

    /** Milliseconds; 0 while no sale runs. */
    private long sale_start_time;
    private List<String> byed = new ArrayList<>();
    private boolean pro_button_show = true;

    public String getProduct_id() {
        return product_id;
    }

    public String getProduct_sale_id() {
        return product_sale_id;
    }

    public List<String> getImages() {
        return images;
    }

    public double getPriceUpgrade() {
        return price_upgrade;
    }

    public double getPriceUpgradeSale() {
        return price_upgrade_sale;
    }

    public double getPriceSubItems() {
        return price_sub_items;
    }

    public String getCurrency() {
        return currency;
    }

    public long getSaleStartTime() {
        return sale_start_time;
    }

    public void setSaleStartTime(long saleStartTime) {
        this.sale_start_time = saleStartTime;
    }

    public long getSaleDurationValue() {
        return sale_duration;
    }

    public int getShowsBeforeSaleValue() {
        return shows_before_sale;
    }

    public boolean isShow() {
        return show;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public List<String> getBundles() {
        return bundles;
    }

    public boolean isProButtonShow() {
        return pro_button_show;
    }

    public void setProButtonShow(boolean proButtonShow) {
        this.pro_button_show = proButtonShow;
    }

    public void addByed(String sku) {
        if (sku != null && !byed.contains(sku)) {
            byed.add(sku);
        }
    }

    /**
     * The upgrade itself, at the normal or the sale price, was bought.
     */
    public boolean isBuyed() {
        return (product_id != null && byed.contains(product_id))
                || (product_sale_id != null && byed.contains(product_sale_id));
    }

    /**
     * Every item the upgrade includes was bought on its own.
     */
    public boolean isByedAll() {
        return bundles != null && !bundles.isEmpty() && byed.containsAll(bundles);
    }

    /**
     * The upgrade was installed (its pro button is gone) and every included item is purchased.
     */
    public boolean isInstalledAndFreeAll(Context context) {
        if (pro_button_show || !(isBuyed() || isByedAll())) {
            return false;
        }
        PurchaseManager purchaseManager = new PurchaseManager(context);
        for (String sku : bundles) {
            if (!purchaseManager.isPurchased(sku)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Takes over the app's own state from the previously stored model.
     */
    public void keepLocalState(UpgradeBannerModel old) {
        if (old != null) {
            sale_start_time = old.sale_start_time;
            byed = old.byed;
            pro_button_show = old.pro_button_show;
        }
    }
}
