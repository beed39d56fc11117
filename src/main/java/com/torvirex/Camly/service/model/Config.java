package com.torvirex.Camly.service.model;

import java.util.List;
import java.util.Map;

/**
 * The app's server configuration, read with Gson.
 */
public class Config {

    /**
     * The ad placement of each ad moment. A missing placement shows no ad at that moment.
     */
    public static class AdPlacements {

        private AdPlacement launch;
        private AdPlacement resume;
        private AdPlacement beforesave;
        private AdPlacement aftersave;

        public AdPlacement getLaunch() {
            return launch;
        }

        public AdPlacement getResume() {
            return resume;
        }

        public AdPlacement getBeforesave() {
            return beforesave;
        }

        public AdPlacement getAftersave() {
            return aftersave;
        }
    }

    /**
     * How the networks are tried ("instant", "quickest" or "preload") and which networks, in order.
     */
    public static class AdPlacement {

        private String type;
        private List<AdConfig> networks;

        public String getType() {
            return type;
        }

        public List<AdConfig> getNetworks() {
            return networks;
        }
    }

    /**
     * One ad network ("fb", "admob" or "smaato") with its ids by key name, e.g.
     * FB_PLACEMENT_ID_LAUNCH, SMAATO_AD_SPACE_ID_SAVE or SMAATO_PUBLISHER_ID.
     */
    public static class AdConfig {

        private String network;
        private Map<String, String> ids;

        public String getNetwork() {
            return network;
        }

        public String getId(String key) {
            return (ids == null || key == null) ? null : ids.get(key);
        }
    }
}
