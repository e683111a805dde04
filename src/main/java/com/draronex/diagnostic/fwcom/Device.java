package com.draronex.diagnostic.fwcom;

import android.content.Context;

/**
 * Short form of the device facts; DeviceCompat holds the logic.
 */
public class Device {

    public static String getDeviceID(Context context) {
        return DeviceCompat.getDeviceID(context);
    }

    public static String getModel(Context context) {
        return DeviceCompat.getModel(context);
    }

    public static String getSerialNo(Context context) {
        return DeviceCompat.getSerialNo(context);
    }
}
