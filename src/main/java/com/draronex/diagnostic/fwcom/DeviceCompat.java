package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.ProfileFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.peldatix.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Facts about the host device: vendor hardware or not, models, the serial number and device ID
 * that an activation stored, and the power and reset lines of an integrated VCI.
 */
public class DeviceCompat {
    private static final String TAG = "DeviceCompat";

    public static enum DeviceType {
        // the vendor's own diagnostic tablet
        Normal,
        // any other Android device
        Wild
    }

    // Measured by MainActivity at start-up.
    public static double ScreenInch;
    public static int ScreenWidth;
    public static int ScreenHeight;

    // Build.MANUFACTURER or Build.BRAND of the vendor's tablets ("Draronex Pad").
    private static final String VENDOR_MANUFACTURER = "draronex";

    // Control nodes of the integrated VCI's power and auto-detect lines on vendor hardware.
    private static final String VCI_POWER_NODE = "/sys/class/draronex/vci/power";
    private static final String VCI_AUTO_DETECT_NODE = "/sys/class/draronex/vci/auto_detect";

    private static final String PREFERENCES_NAME = "device_compat";
    private static final String KEY_SERIAL_NO = "serialNo";
    private static final String KEY_DEVICE_ID = "deviceID";

    public static DeviceType getDeviceType(Context context) {
        if (isVendorName(Build.MANUFACTURER) || isVendorName(Build.BRAND)) {
            return DeviceType.Normal;
        }
        return DeviceType.Wild;
    }

    private static boolean isVendorName(String name) {
        return name != null && name.toLowerCase(Locale.US).contains(VENDOR_MANUFACTURER);
    }

    /**
     * Hardware model: the device's own model on vendor hardware, the application model elsewhere.
     */
    public static String getModel(Context context) {
        if (getDeviceType(context) == DeviceType.Normal && !TextUtils.isEmpty(Build.MODEL)) {
            return Build.MODEL;
        }
        return getApplicationModel(context);
    }

    /**
     * The product this build is made for, e.g. "ASD60".
     */
    public static String getApplicationModel(Context context) {
        return BuildConfig.FLAVOR;
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getSerialNo(Context context) {
        return getPreferences(context).getString(KEY_SERIAL_NO, "");
    }

    public static void setSerialNo(Context context, String serialNo) {
        getPreferences(context).edit().putString(KEY_SERIAL_NO, serialNo == null ? "" : serialNo).commit();
    }

    public static String getDeviceID(Context context) {
        return getPreferences(context).getString(KEY_DEVICE_ID, "");
    }

    public static void setDeviceID(Context context, String deviceID) {
        getPreferences(context).edit().putString(KEY_DEVICE_ID, deviceID == null ? "" : deviceID).commit();
    }

    /**
     * True only when a granted activation stored both the serial number and the device ID.
     */
    public static boolean isActivated(Context context) {
        return !TextUtils.isEmpty(getSerialNo(context)) && !TextUtils.isEmpty(getDeviceID(context));
    }

    public static boolean isVCIIntegrated(Context context) {
        return getDeviceType(context) == DeviceType.Normal && new File(VCI_POWER_NODE).exists();
    }

    public static void powerOnVCI(Context context) {
        writeVciNode(VCI_POWER_NODE, "1", "power on");
    }

    public static void powerOffVCI(Context context) {
        writeVciNode(VCI_POWER_NODE, "0", "power off");
    }

    public static void rebootVCIAutoDetect(Context context, boolean supportReboot) {
        if (!supportReboot) {
            Log.i(TAG, "VCI reboot not supported by this model, auto-detect reboot skipped.");
            return;
        }
        writeVciNode(VCI_AUTO_DETECT_NODE, "1", "auto-detect reboot");
    }

    public static void resetVCIAutoDetect(Context context, Boolean supportReboot) {
        if (supportReboot == null || !supportReboot.booleanValue()) {
            Log.i(TAG, "VCI reboot not supported by this model, auto-detect reset skipped.");
            return;
        }
        writeVciNode(VCI_AUTO_DETECT_NODE, "0", "auto-detect reset");
    }

    private static void writeVciNode(String node, String value, String action) {
        File file = new File(node);
        if (!file.exists()) {
            Log.i(TAG, "no integrated VCI control on this device, " + action + " skipped.");
            return;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(value.getBytes("US-ASCII"));
        } catch (IOException e) {
            Log.e(TAG, "VCI " + action + " failed: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Hardware ID sent to the cloud: the device ID that activation stored.
     */
    public static String getHwidParameter() {
        return getDeviceID(ContextHolder.getContext());
    }

    public static String getProductVersion() {
        return Build.MODEL + "," + Build.VERSION.RELEASE;
    }

    /**
     * Language of the user: userProfile.culture of the profile file, else the system language.
     */
    public static String getCharacters(Context context) {
        String culture = null;
        String path = ProfileFileManager.getProfileFile(context);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            try {
                JSONObject profile = new JSONObject(FileUtils.readAllText(new File(path), "utf-8"));
                JSONObject userProfile = profile.optJSONObject("userProfile");
                if (userProfile != null && !userProfile.isNull("culture")) {
                    culture = userProfile.optString("culture");
                }
            } catch (JSONException | RuntimeException e) {
                Log.w(TAG, "profile unreadable: " + e.getMessage());
            }
        }
        return TextUtils.isEmpty(culture) ? Locale.getDefault().getLanguage() : culture;
    }
}
