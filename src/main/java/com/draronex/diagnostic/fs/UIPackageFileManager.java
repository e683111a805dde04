package com.draronex.diagnostic.fs;

import android.content.Context;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.io.File;

/**
 * Web UI packages: downloads land in the UI dir, and each installed version is a sub-dir named
 * by its version that holds index.html.
 */
public class UIPackageFileManager {

    public static String getUIDir(Context context) {
        return context.getFilesDir().getPath() + "/ui";
    }

    /**
     * The installed UI dir with the highest version, or "" when none holds index.html.
     */
    public static String getNewestUIDir(Context context) {
        File[] dirs = new File(getUIDir(context)).listFiles();
        File newest = null;
        if (dirs != null) {
            for (File dir : dirs) {
                if (!dir.isDirectory() || !new File(dir, "index.html").isFile()) {
                    continue;
                }
                if (newest == null || MiscUtils.numericVersionCompare(dir.getName(), newest.getName()) > 0) {
                    newest = dir;
                }
            }
        }
        return newest == null ? "" : newest.getPath();
    }
}
