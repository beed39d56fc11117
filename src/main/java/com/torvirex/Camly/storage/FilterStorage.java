package com.torvirex.Camly.storage;

import android.content.Context;

import com.torvirex.Camly.storage.model.FilterPack;

import java.io.File;

/**
 * Local files of the filter packs: the folder "filters" in the app's files, one sub-folder per
 * pack id, with names in the pack files relative to it.
 */
public class FilterStorage {

    private static File getRoot(Context context) {
        return new File(context.getFilesDir(), "filters");
    }

    /** The local file for a pack-relative name, or null when there is none. */
    public static File getFilterFile(String name, Context context) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        File file = new File(getRoot(context), name);
        return file.isFile() ? file : null;
    }

    /** Deletes the pack's folder with everything in it. */
    public void removeFilter(FilterPack pack, Context context) {
        if (pack == null || pack.getId() == null || pack.getId().isEmpty()) {
            return;
        }
        delete(new File(getRoot(context), pack.getId()));
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
