package com.torvirex.Camly.ui.edit.view.stickers;

import android.graphics.Picture;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide cache of rendered SVG pictures, keyed by their uri. Callers clear it when memory
 * runs low.
 */
public class SvgHash {

    private static SvgHash instance;

    private final Map<String, Picture> map = new HashMap<>();

    public static synchronized SvgHash getInstance() {
        if (instance == null) {
            instance = new SvgHash();
        }
        return instance;
    }

    public Map<String, Picture> getMap() {
        return map;
    }
}
