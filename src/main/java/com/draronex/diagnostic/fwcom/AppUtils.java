/*
 * Wraps PackageManager lookups and intent launches for other screens and apps. Lookups go through
 * getPackageInfo, which turns a missing package into null, and each public getter maps that to -1,
 * an empty string or false. Every launch goes through the private startActivity, so an intent the
 * system rejects gives false instead of throwing.
 */
package com.draronex.diagnostic.fwcom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * App facts from PackageManager and starting other screens or apps.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";

    // The vendor's guide app.
    private static final String GUIDE_APP_PACKAGE = "com.ralmezo.guide";

    /**
     * Overrides the name getPackageName reports when not empty; getVersionCode(Context),
     * getVerName and openUri still use the context's own package name.
     */
    private static String currentAppPackageName;

    public static void setCurrentAppPackageName(String packageName) {
        currentAppPackageName = packageName;
    }

    public static String getPackageName(Context context) {
        if (!TextUtils.isEmpty(currentAppPackageName)) {
            return currentAppPackageName;
        }
        return context.getPackageName();
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * -1 when the package is not installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? -1 : info.versionCode;
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context, context.getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static boolean isPackageExists(Context context, String packageName) {
        // An empty or null name is answered false without asking PackageManager.
        return !TextUtils.isEmpty(packageName) && getPackageInfo(context, packageName) != null;
    }

    /**
     * Starts an activity of this app by class name.
     */
    public static boolean launchMainActivity(String className, Activity activity) {
        if (TextUtils.isEmpty(className) || activity == null) {
            return false;
        }
        Intent intent = new Intent();
        // setClassName with the activity as context looks the class up in this app's own package,
        // so className must be the fully qualified name of an activity this app declares.
        intent.setClassName(activity, className);
        return startActivity(activity, intent);
    }

    /**
     * Views the URI in another app; a plain path is taken as a file. A local file goes out through
     * the app's FileProvider (res/xml/file_paths.xml): a file Uri may not leave the app from Android 7 on.
     */
    public static boolean openUri(String uri, String mimeType, Activity activity) {
        if (TextUtils.isEmpty(uri) || activity == null) {
            return false;
        }
        Uri data = uri.startsWith("/") ? Uri.fromFile(new File(uri)) : Uri.parse(uri);
        if (Build.VERSION.SDK_INT >= 24 && "file".equals(data.getScheme())) {
            try {
                // The authority is the package name plus .fileprovider and must match the provider
                // the app declares; getUriForFile throws IllegalArgumentException when the file
                // lies outside the folders that provider shares.
                data = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider",
                        new File(data.getPath()));
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "not a shared folder: " + uri);
                return false;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With no type, the receiving app is matched by the Uri alone.
        if (TextUtils.isEmpty(mimeType)) {
            intent.setData(data);
        } else {
            intent.setDataAndType(data, mimeType);
        }
        // The read grant lets the receiving app open a content Uri handed out by FileProvider; the
        // new-task flag starts the viewer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return startActivity(activity, intent);
    }

    public static boolean openWifiSetting(Activity activity) {
        // Uses the platform's settings action; a device with no screen for it makes startActivity
        // return false.
        return startActivity(activity, new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static boolean openBluetoothSetting(Activity activity) {
        return startActivity(activity, new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
    }

    /**
     * Launches the vendor's guide app; false when it is not installed.
     */
    public static boolean openGuide(Activity activity) {
        if (activity == null) {
            return false;
        }
        // getLaunchIntentForPackage gives null both when the package is missing and when it has no
        // launcher activity.
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(GUIDE_APP_PACKAGE);
        if (intent == null) {
            Log.d(TAG, "guide app " + GUIDE_APP_PACKAGE + " is not installed.");
            return false;
        }
        return startActivity(activity, intent);
    }

    private static boolean startActivity(Activity activity, Intent intent) {
        if (activity == null) {
            return false;
        }
        try {
            // true only means the system accepted the intent, not that the target screen opened or
            // did its work.
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // ActivityNotFoundException, SecurityException, FileUriExposedException
            Log.e(TAG, "cannot start " + intent + ": " + e.getMessage());
            return false;
        }
    }
}
