package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

/**
 * Leftovers of the vendor's previous diagnostic app on the same tablet.
 */
public class DeviceLegacy {
    private static final String TAG = "DeviceLegacy";

    // Package of the previous app, whose external data folder is cleared.
    private static final String LEGACY_APP_PACKAGE = "com.draronex.legacy";

    /**
     * Deletes the old app's data folder if present. Installed diagnostic packages under
     * Diagnosis/ are kept, because the package scan reuses them.
     */
    public static void clearLegacyAppData(Context context) {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + LEGACY_APP_PACKAGE);
        if (!dir.exists()) {
            return;
        }
        Log.d(TAG, "clearing legacy app data " + dir.getPath());
        FileUtils.deleteDirectory(dir.getPath());
    }
}
