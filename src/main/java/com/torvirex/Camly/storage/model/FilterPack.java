package com.torvirex.Camly.storage.model;

/**
 * A downloaded pack of filters; its files lie in FilterStorage under the pack's id.
 */
public class FilterPack {

    private String id;
    private String name;
    private String coverUrl;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCoverUrl() {
        return coverUrl;
    }
}
