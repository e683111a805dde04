package com.peldatix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The other apps of the product family that must not keep running beside this one, because they
 * hold the VCI or the diagnosis data: the previous app, the AnyScan app and the OBD preview.
 */
public class ProductConfigList {
    private static final String TAG = "ProductConfigList";
    private static final ProductConfigList instance = new ProductConfigList();

    private final List<String> otherProcesses = new ArrayList<String>(Arrays.asList(
            "com.draronex.legacy",
            "com.ralmezo.Anyscan",
            "com.ralmezo.padpreview"));

    public static ProductConfigList getInstance() {
        return instance;
    }

    private ProductConfigList() {
    }

    /**
     * Ends the background processes of every listed app that is installed, except this app.
     * Needs the KILL_BACKGROUND_PROCESSES permission; without it nothing is ended.
     *
     * @return how many apps were asked to end
     */
    public int closeOtherProcess(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        PackageManager pm = context.getPackageManager();
        int closed = 0;
        for (String pkg : otherProcesses) {
            if (pkg.equals(context.getPackageName())) {
                continue;
            }
            try {
                pm.getPackageInfo(pkg, 0);
            } catch (PackageManager.NameNotFoundException e) {
                continue;
            }
            try {
                am.killBackgroundProcesses(pkg);
                closed++;
            } catch (SecurityException e) {
                Log.w(TAG, "may not end " + pkg + ": " + e.getMessage());
                return closed;
            }
        }
        return closed;
    }
}
