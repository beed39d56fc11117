/*
 * Holds a filter's name and its list of effects; getEffects returns the list itself rather than a
 * copy, so callers fill or change it directly.
 */
package com.torvirex.Camly.storage.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named list of effects, applied in order by FilterApplyer.
 */
public class Filter {

    private String name;
    private List<Effect> effects = new ArrayList<>();

    public List<Effect> getEffects() {
        return effects;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + effects;
    }
}
