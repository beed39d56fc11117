/*
 * Builds File paths inside a "resources" cache directory from Universal Image Loader's
 * StorageUtils, creating the directory on every lookup. It also parses numeric ids out of file
 * names.
 */
package com.torvirex.Camly.ui.pro_baner;

import android.content.Context;

import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class FileManager {

    private static final String RESOURCES_FOLDER_NAME = "resources";
    private Context context;

    public FileManager(Context context) {
        this.context = context;
    }

    public File getResourcesFile(String filename) {
        File dir = getResourcesFolder();
        return new File(dir.getAbsolutePath() + "/" + filename);
    }

    public File getResourcesFolder() {
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, RESOURCES_FOLDER_NAME, true);
        cacheDir.mkdirs();
        cacheDir.mkdir();
        return cacheDir;
    }

    /**
     * Strips ".zip", then everything up to the last dot, so "pack.12.zip" gives 12. A name with no
     * numeric tail throws NumberFormatException.
     */
    public static int getIdByFileName(File current) {
        return Integer.parseInt(current.getName().replaceAll("\\.zip", "").replaceAll(".*\\.", ""));
    }

    public String getResourcesResultFolder() {
        return getResourcesFolder().getAbsolutePath() + "/result/";
    }
}
