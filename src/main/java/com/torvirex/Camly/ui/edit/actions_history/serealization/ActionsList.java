/*
 * Top-level object that Gson converts for a saved history: the ordered list of wrapped actions
 * plus the two URLs that a History is constructed with.
 */
package com.torvirex.Camly.ui.edit.actions_history.serealization;

import java.util.ArrayList;
import java.util.List;

public class ActionsList {

    /**
     * List order is the order in which actions are added back into a History. The getter returns
     * this live list, and the setter replaces it wholesale.
     */
    private List<ActionJson> actionJsons = new ArrayList<ActionJson>();

    public List<ActionJson> getActionJsons() {
        return actionJsons;
    }

    public void setActionJsons(List<ActionJson> actionJsons) {
        this.actionJsons = actionJsons;
    }

    private String initUrl;
    private String originalUrlForCrop;

    public String getInitUrl() {
        return initUrl;
    }

    public void setInitUrl(String initUrl) {
        this.initUrl = initUrl;
    }

    public String getOriginalUrlForCrop() {
        return originalUrlForCrop;
    }

    public void setOriginalUrlForCrop(String originalUrlForCrop) {
        this.originalUrlForCrop = originalUrlForCrop;
    }
}
