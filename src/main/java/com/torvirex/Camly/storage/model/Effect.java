package com.torvirex.Camly.storage.model;

import jp.co.cyberagent.android.gpuimage.Rotation;

/**
 * One step of a filter: a type (matched case-insensitively by ScriptCreator) with its value, and
 * for some types a curve file (acv) or a layer image with its blend mode and placement.
 */
public class Effect {

    private String type;
    private double value;
    private String acv;
    private String layer;
    private String mode;
    private Rotation layerRotation = Rotation.NORMAL;
    private boolean layerFlipHorizontal;
    private boolean layerFlipVertical;
    private boolean cropable;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getValueFloat() {
        return (float) value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public String getAcv() {
        return acv;
    }

    public String getLayer() {
        return layer;
    }

    public String getMode() {
        return mode;
    }

    public Rotation getLayerRotation() {
        return layerRotation == null ? Rotation.NORMAL : layerRotation;
    }

    public boolean isLayerFlipHorizontal() {
        return layerFlipHorizontal;
    }

    public boolean isLayerFlipVertical() {
        return layerFlipVertical;
    }

    public boolean isCropable() {
        return cropable;
    }

    @Override
    public String toString() {
        return type + "=" + value;
    }
}
