package com.draronex.diagnostic.fwcom.wifi;

import android.net.wifi.ScanResult;

/**
 * One access point of a scan, as the page receives it.
 */
public class WifiInformation {
    private final String ssid;
    private final String bssid;
    private final String capabilities;
    private final int level;
    private final int frequency;
    private final boolean connected;

    public WifiInformation(ScanResult result, boolean connected) {
        this.ssid = result.SSID;
        this.bssid = result.BSSID;
        this.capabilities = result.capabilities == null ? "" : result.capabilities;
        this.level = result.level;
        this.frequency = result.frequency;
        this.connected = connected;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    public String getCapabilities() {
        return capabilities;
    }

    /**
     * Signal strength in dBm.
     */
    public int getLevel() {
        return level;
    }

    public int getFrequency() {
        return frequency;
    }

    /**
     * True when the network asks for a password (WEP, WPA/WPA2 personal or enterprise, WPA3).
     */
    public boolean isEncrypted() {
        return WifiManager.isSecured(capabilities);
    }

    /**
     * True when the device is connected to this network.
     */
    public boolean isConnected() {
        return connected;
    }
}
