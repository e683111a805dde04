/*
 * Static helpers that open a VCI link through MyExport by device node or Bluetooth address. They
 * remember the type last attempted so that closeChannel closes that one. buildChannel tries tty
 * first and falls back to Bluetooth.
 */
package com.draronex.legacycore;

import android.text.TextUtils;
import android.util.Log;

import com.ralmezo.platform.MyExport;

@Deprecated
public class VCIChannelBuilder {

    /**
     * Set on every build attempt, even a failed one.
     */
    static int currentChannelType;

    public static final int NONE = -1;
    public static final int BLUETOOTH = 0;
    public static final int TTY = 1;

    public static boolean buildTTYChannel(String vciDeviceNode) {
        currentChannelType = TTY;
        // Appends "|NONE" to the node in the same way the tty channel does.
        return MyExport.initComm(TTY, vciDeviceNode + "|NONE");
    }

    public static boolean buildBluetoothChannel(String mac) {
        currentChannelType = BLUETOOTH;
        return MyExport.initComm(BLUETOOTH, mac);
    }

    public static void closeChannel() {
        Log.d("DRARONEX debug", "closeComm:" + currentChannelType);
        MyExport.closeComm(currentChannelType);
    }

    /**
     * E.g. if tty fails and mac is set, Bluetooth is tried and BLUETOOTH is returned if it opens,
     * otherwise NONE. If both are empty, NONE is returned and currentChannelType is left
     * untouched.
     */
    public static int buildChannel(String tty, String mac) {
        if (TextUtils.isEmpty(tty) && TextUtils.isEmpty(mac)) {
            return NONE;
        }
        boolean result = false;
        int channel = NONE;

        if (!TextUtils.isEmpty(tty)) {
            result = buildTTYChannel(tty);
            channel = TTY;
        }
        if (!result) {
            if (!TextUtils.isEmpty(mac)) {
                result = buildBluetoothChannel(mac);
                channel = BLUETOOTH;
            }
        }
        return result ? channel : NONE;
    }

}
