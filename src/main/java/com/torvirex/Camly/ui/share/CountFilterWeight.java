/*
 * Scores an image filter by summing a cost for each of its effects. getFilterWeight walks the
 * filter's effect list and adds what getEffectWeight returns for every item. Six effect types cost
 * 2, and every other type, listed or not, costs 1.
 */
package com.torvirex.Camly.ui.share;

import com.torvirex.Camly.storage.model.Effect;
import com.torvirex.Camly.storage.model.Filter;

public class CountFilterWeight {

    /**
     * A null filter, a null effect list and an empty list all give 0. Example: effects saturation,
     * clarity and fishEyeDistortion add up to 1 + 2 + 2 = 5.
     */
    public static int getFilterWeight(Filter filter){
        int weight = 0;
        if(filter != null && filter.getEffects() != null){
            for(Effect effect:filter.getEffects()){
                weight+=getEffectWeight(effect);
            }
        }
        return weight;
    }

    /**
     * Type names are matched ignoring case, and the first matching branch wins. A type that no
     * branch names keeps the starting value, so an unknown effect still costs 1. Only clarity,
     * shadows, highlights, noisereduction, hdr and fishEyeDistortion raise it to 2.
     */
    private static int getEffectWeight(Effect effect){
        int weight = 1;
        if("saturation".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("grayscale".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("brightness".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("contrast".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("exposure".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("inversion".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("fade".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("curves".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("sharpness".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("blend".equalsIgnoreCase(effect.getType()) && ("screen".equalsIgnoreCase(effect.getMode()) ||
                "multiply".equalsIgnoreCase(effect.getMode()) ||
                "overlay".equalsIgnoreCase(effect.getMode()) ||
                "darken".equalsIgnoreCase(effect.getMode()) ||
                "lighten".equalsIgnoreCase(effect.getMode()) ||
                "normal".equalsIgnoreCase(effect.getMode()) ||
                "colorburn".equalsIgnoreCase(effect.getMode()) ||
                "colordodge".equalsIgnoreCase(effect.getMode()) ||
                "hardlight".equalsIgnoreCase(effect.getMode()) ||
                "linearburn".equalsIgnoreCase(effect.getMode()))){
            // Reached only for a blend whose mode is one of the ten listed. A blend with any other
            // mode skips this branch and matches none of the later type checks, so it still ends
            // at the default 1.
            weight = 1;
        } else if("vignette".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("noise".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("warmth".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("clarity".equalsIgnoreCase(effect.getType())){
            weight = 2;
        } else if("shadows".equalsIgnoreCase(effect.getType())){
            weight = 2;
        } else if("highlights".equalsIgnoreCase(effect.getType())){
            weight = 2;
        } else if("noisereduction".equalsIgnoreCase(effect.getType())){
            weight = 2;
        } else if("hdr".equalsIgnoreCase(effect.getType())){
            weight = 2;
        } else if("anaglifDistortion".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("anaglyph".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("bulgeDistortion".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("skewVerticalDistortion".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("skewHorizontalDistortion".equalsIgnoreCase(effect.getType())){
            weight = 1;
        } else if("fishEyeDistortion".equalsIgnoreCase(effect.getType())){
            weight = 2;
        }
        return weight;
    }
}
