/*
 * Builds the fixed catalogue of frame overlays from bundled assets and marks which ones are free.
 * getFrames returns a new list on every call, so callers can change the items freely.
 * getFramesWithPurchases reads stored flags from SettingsApp and, if any of them grants access,
 * marks every frame free. Otherwise each frame keeps the free flag set in the catalogue.
 */
package com.torvirex.Camly.ui.edit.view.size.model;

import android.content.Context;

import com.torvirex.Camly.service.managers.PurchaseManager;
import com.torvirex.Camly.utils.SettingsApp;

import java.util.ArrayList;
import java.util.List;

public class FrameFactory {

    /**
     * Every FrameItem built here gets this as its SKU by default, so one purchase covers the whole
     * pack.
     */
    public static final String SINGLE_PURCHASE_SKU = "frames_pack";

    /**
     * Returns 27 frames in display order. Frames 1–11 are free SVGs, and 12–17 are locked SVGs;
     * for all of these the middle URI is the same high-quality SVG. Frames 18–28, with no 21, are
     * locked PNGs that have a separate middle-resolution file. Each frame also has a
     * low-resolution PNG thumbnail.
     */
    public List<FrameItem> getFrames() {
        List<FrameItem> frames = new ArrayList<>();
        // The constructor order is large, middle, then low.
        frames.add(new FrameItem("assets://insta_size_frames/high/1.svg", "assets://insta_size_frames/high/1.svg", "assets://insta_size_frames/low/1.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/2.svg", "assets://insta_size_frames/high/2.svg", "assets://insta_size_frames/low/2.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/3.svg", "assets://insta_size_frames/high/3.svg", "assets://insta_size_frames/low/3.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/4.svg", "assets://insta_size_frames/high/4.svg", "assets://insta_size_frames/low/4.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/5.svg", "assets://insta_size_frames/high/5.svg", "assets://insta_size_frames/low/5.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/6.svg", "assets://insta_size_frames/high/6.svg", "assets://insta_size_frames/low/6.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/7.svg", "assets://insta_size_frames/high/7.svg", "assets://insta_size_frames/low/7.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/8.svg", "assets://insta_size_frames/high/8.svg", "assets://insta_size_frames/low/8.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/9.svg", "assets://insta_size_frames/high/9.svg", "assets://insta_size_frames/low/9.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/10.svg", "assets://insta_size_frames/high/10.svg", "assets://insta_size_frames/low/10.png", true));
        frames.add(new FrameItem("assets://insta_size_frames/high/11.svg", "assets://insta_size_frames/high/11.svg", "assets://insta_size_frames/low/11.png", true));

        frames.add(new FrameItem("assets://insta_size_frames/high/12.svg", "assets://insta_size_frames/high/12.svg", "assets://insta_size_frames/low/12.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/13.svg", "assets://insta_size_frames/high/13.svg", "assets://insta_size_frames/low/13.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/14.svg", "assets://insta_size_frames/high/14.svg", "assets://insta_size_frames/low/14.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/15.svg", "assets://insta_size_frames/high/15.svg", "assets://insta_size_frames/low/15.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/16.svg", "assets://insta_size_frames/high/16.svg", "assets://insta_size_frames/low/16.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/17.svg", "assets://insta_size_frames/high/17.svg", "assets://insta_size_frames/low/17.png", false));

        frames.add(new FrameItem("assets://insta_size_frames/high/18.png", "assets://insta_size_frames/middle/18.png", "assets://insta_size_frames/low/18.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/19.png", "assets://insta_size_frames/middle/19.png", "assets://insta_size_frames/low/19.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/20.png", "assets://insta_size_frames/middle/20.png", "assets://insta_size_frames/low/20.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/22.png", "assets://insta_size_frames/middle/22.png", "assets://insta_size_frames/low/22.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/23.png", "assets://insta_size_frames/middle/23.png", "assets://insta_size_frames/low/23.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/24.png", "assets://insta_size_frames/middle/24.png", "assets://insta_size_frames/low/24.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/25.png", "assets://insta_size_frames/middle/25.png", "assets://insta_size_frames/low/25.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/26.png", "assets://insta_size_frames/middle/26.png", "assets://insta_size_frames/low/26.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/27.png", "assets://insta_size_frames/middle/27.png", "assets://insta_size_frames/low/27.png", false));
        frames.add(new FrameItem("assets://insta_size_frames/high/28.png", "assets://insta_size_frames/middle/28.png", "assets://insta_size_frames/low/28.png", false));

        return frames;
    }

    /**
     * All frames are unlocked if any of four flags is set: the global free setting, the
     * products-free setting, a purchase of the pack SKU, or a bought upgrade banner.
     */
    public List<FrameItem> getFramesWithPurchases(Context context) {
        final SettingsApp settingsApp = new SettingsApp(context);
        boolean allFrameFree = settingsApp.isAllFree();
        boolean isFramePacked = settingsApp.isProductsFree();
        boolean isFrameBuyed = settingsApp.isPurchased(SINGLE_PURCHASE_SKU);
        // When no banner model is stored, this counts as not bought.
        boolean canBuy = settingsApp.getUpgradeBannerModel() != null ? settingsApp.getUpgradeBannerModel().isBuyed() : false;
        allFrameFree |= isFramePacked;
        allFrameFree |= isFrameBuyed;
        allFrameFree |= canBuy;

        new PurchaseManager(context);
        final List<FrameItem> models = getFrames();
        // Only ever sets frames to free, never back to locked, so with no flags set each frame
        // keeps its value from getFrames.
        for (FrameItem model : models) {
            if (allFrameFree) {
                model.setIsFree(true);
            }
        }
        return models;
    }

}
