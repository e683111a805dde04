package com.draronex.legacycore;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import java.io.File;

/**
 * What the VCI channels open: the serial node of an integrated VCI, the MAC of the chosen
 * Bluetooth VCI. An empty answer means the transport is not tried.
 */
public class LegacyVCIChannelParameterBuilder {
    // The UART the integrated VCI is wired to on the vendor's tablets.
    private static final String VCI_TTY_NODE = "/dev/ttyS1";

    private LegacyVCIChannelParameterBuilder() {
    }

    public static String getTtyParameter(Context context) {
        if (!DeviceCompat.isVCIIntegrated(context) || !new File(VCI_TTY_NODE).exists()) {
            return "";
        }
        return VCI_TTY_NODE;
    }

    /**
     * The MAC of the last Bluetooth VCI the user chose.
     */
    public static String getBluetoothParameter(Context context, ApplicationSettings settings) {
        UserProfile.FavouriteBluetoothDevice device = settings.getUserProfile().getLastBluetoothDevice();
        if (device == null || device.getMac() == null) {
            return "";
        }
        return device.getMac().trim();
    }
}
