/*
 * Estimates a cost for a filter by adding up a fixed integer weight for each effect. The weight is
 * picked by a case-insensitive match on the effect type, and for blend also on its mode. Most
 * types weigh 1, a few heavier ones weigh 2 or 3, and any type that matches nothing keeps the
 * default of 1.
 */
package com.torvirex.Camly.ui.edit.actions_history.actions.applyer;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;

public class CountFilterWeight {

    /**
     * Returns 0 for a null filter or a null effect list. Otherwise it adds up each effect's
     * weight, so effects [clarity, hdr, grayscale] give 2 + 3 + 1 = 6. List elements are
     * dereferenced without a null check, so the list must hold no null effects.
     */
    public static int getFilterWeight(Filter filter) {
        int weight = 0;
        if (filter != null && filter.getEffects() != null) {
            for (Effect effect : filter.getEffects()) {
                weight += getEffectWeight(effect);
            }
        }
        return weight;
    }

    /**
     * Starts at 1, so any type not listed below still counts as 1. A null type or mode does not
     * throw here; it just fails every equalsIgnoreCase comparison.
     */
    private static int getEffectWeight(Effect effect) {
        int weight = 1;
        if ("saturation".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("grayscale".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("brightness".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("contrast".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("exposure".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("inversion".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("fade".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("curves".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("sharpness".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("blend".equalsIgnoreCase(effect.getType())
                && ("screen".equalsIgnoreCase(effect.getMode()) ||
                "multiply".equalsIgnoreCase(effect.getMode()) ||
                "overlay".equalsIgnoreCase(effect.getMode()) ||
                "darken".equalsIgnoreCase(effect.getMode()) ||
                "lighten".equalsIgnoreCase(effect.getMode()) ||
                "normal".equalsIgnoreCase(effect.getMode()) ||
                "colorburn".equalsIgnoreCase(effect.getMode()) ||
                "colordodge".equalsIgnoreCase(effect.getMode()) ||
                "hardlight".equalsIgnoreCase(effect.getMode()) ||
                "linearburn".equalsIgnoreCase(effect.getMode())
        )) {
            // A blend reaches this branch only when its mode is one of the ten listed. Any other
            // mode falls through every later test and keeps the default, which is also 1.
            weight = 1;
        } else if ("vignette".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("noise".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("warmth".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("clarity".equalsIgnoreCase(effect.getType())) {
            // Only clarity, noisereduction and fishEyeDistortion weigh 2, and only shadows,
            // highlights and hdr weigh 3.
            weight = 2;
        } else if ("shadows".equalsIgnoreCase(effect.getType())) {
            weight = 3;
        } else if ("highlights".equalsIgnoreCase(effect.getType())) {
            weight = 3;
        } else if ("noisereduction".equalsIgnoreCase(effect.getType())) {
            weight = 2;
        } else if ("hdr".equalsIgnoreCase(effect.getType())) {
            weight = 3;
        } else if ("anaglifDistortion".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("anaglyph".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("bulgeDistortion".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("skewVerticalDistortion".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("skewHorizontalDistortion".equalsIgnoreCase(effect.getType())) {
            weight = 1;
        } else if ("fishEyeDistortion".equalsIgnoreCase(effect.getType())) {
            weight = 2;
        }


        return weight;
    }

}
