/*
 * Holds the promo banner settings: an app link, an app id, image URLs, two flags, and schema names
 * that getPackages turns into package names. The lists start empty, but the setters accept any
 * list, including null.
 */
package com.torvirex.Camly.ui.pro_baner;

import java.util.ArrayList;
import java.util.List;

public class ProBannerData {

    private String appLink;
    private String appId;

    private List<String> images = new ArrayList<String>();

    private boolean showBanner;
    private boolean enable;
    
    private List<String> schemas = new ArrayList<String>();

    public String getAppLink() {
        return appLink;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String app_id) {
        this.appId = app_id;
    }

    public List<String> getImages() {
        return images;
    }

    public void setImages(List<String> images) {
        this.images = images;
    }

    /**
     * Each schema is matched ignoring case: "layapp" adds "layapp.collage.maker" and "layapppro"
     * adds "layapp.pro.collage.maker". Other names are skipped, and a duplicate schema adds its
     * package twice. A null schema list yields an empty result.
     */
    public List<String> getPackages() {
        List<String> result = new ArrayList<String>();
        if (schemas != null)
            for (String item : schemas) {
                if ("layapp".equalsIgnoreCase(item)) {
                    result.add("layapp.collage.maker");
                }
                if ("layapppro".equalsIgnoreCase(item)) {
                    result.add("layapp.pro.collage.maker");
                }
            }
        return result;
    }
    
    public List<String> getSchemas() {
        return schemas;
    }

    public void setSchemas(List<String> schemas) {
        this.schemas = schemas;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public boolean isShowBanner() {
        return showBanner;
    }

    public void setShowBanner(boolean show_banner) {
        this.showBanner = show_banner;
    }
}
