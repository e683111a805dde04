package com.draronex.diagnostic.fwcom.wifi;

import java.util.List;

/**
 * Receives what a WifiScanner sees: the radio's state changes and the access points of each scan.
 */
public interface IWifiScanNotification {
    /**
     * @param newState one of android.net.wifi.WifiManager.WIFI_STATE_* (1 disabled, 3 enabled ...)
     */
    void onWifiStateChanged(int newState);

    void onWifiScanResult(List<WifiInformation> wifiAccessPoints);
}
