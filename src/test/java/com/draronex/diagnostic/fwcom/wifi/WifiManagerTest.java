package com.draronex.diagnostic.fwcom.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WifiManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final android.net.wifi.WifiManager wifi =
            (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private static ScanResult ap(String ssid, String bssid, String caps, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, caps, level, 2412);
    }

    @Test
    public void scanReportsOneEntryPerNetworkStrongestFirstUntilStopped() {
        shadowOf(wifi).setScanResults(Arrays.asList(
                ap("Office", "00:00:00:00:00:01", "[ESS]", -70),
                ap("Garage", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -65),
                ap("Garage", "00:00:00:00:00:03", "[WPA2-PSK-CCMP][ESS]", -40),
                ap("", "00:00:00:00:00:04", "[ESS]", -30)));
        final List<List<WifiInformation>> scans = new ArrayList<>();
        final List<Integer> states = new ArrayList<>();
        WifiScanner scanner = new WifiManager(app).getScanner();
        scanner.setNotification(new IWifiScanNotification() {
            @Override
            public void onWifiStateChanged(int newState) {
                states.add(newState);
            }

            @Override
            public void onWifiScanResult(List<WifiInformation> wifiAccessPoints) {
                scans.add(wifiAccessPoints);
            }
        });
        scanner.startScan();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, scans.size());
        List<WifiInformation> found = scans.get(0);
        assertEquals(2, found.size());
        assertEquals("Garage", found.get(0).getSsid());
        assertEquals("00:00:00:00:00:03", found.get(0).getBssid());
        assertTrue(found.get(0).isEncrypted());
        assertEquals("Office", found.get(1).getSsid());
        assertFalse(found.get(1).isEncrypted());

        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE, android.net.wifi.WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(android.net.wifi.WifiManager.WIFI_STATE_DISABLED), states);

        scanner.stopScan();
        app.sendBroadcast(new Intent(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, scans.size());
    }

    @Test
    public void connectReportsConnectedOrFailedOncePerAttempt() {
        shadowOf(wifi).setScanResults(Arrays.asList(ap("Garage", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40)));
        final List<WifiManager.WifiConnectState> reported = new ArrayList<>();
        WifiManager manager = new WifiManager(app);
        manager.setOnConnectState(new WifiManager.IWifiConnectState() {
            @Override
            public void Callback(WifiManager.WifiConnectState wifiConnectState) {
                reported.add(wifiConnectState);
            }
        });

        manager.WifiConnect("Garage", "secret");
        assertEquals(Arrays.asList(WifiManager.WifiConnectState.CONNECTED), reported);
        WifiConfiguration saved = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"Garage\"", saved.SSID);
        assertEquals("\"secret\"", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // A network the system refuses to add (Android 10+) is requested by specifier instead.
        reported.clear();
        shadowOf(wifi).setAddNetworkFailure();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        manager.WifiConnect("Workshop", "secret");
        Set<ConnectivityManager.NetworkCallback> added = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        added.removeAll(before);
        assertEquals(1, added.size());
        ConnectivityManager.NetworkCallback callback = added.iterator().next();
        callback.onUnavailable();
        callback.onUnavailable();
        assertEquals(Arrays.asList(WifiManager.WifiConnectState.CONNECTFAIL), reported);
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(callback));
    }
}
