/*
 * Tests the app's WifiManager wrapper against Robolectric's shadow of the platform Wi-Fi service.
 * A listener registered with setOnConnectState collects every reported state, and each WifiConnect
 * call is checked for the states it reports and for what it leaves in the shadows. The first
 * attempt goes through a saved network configuration. The second makes the shadow refuse to add
 * networks, so the wrapper must fall back to a ConnectivityManager network request, whose callback
 * the test then drives by hand.
 */
package com.draronex.diagnostic.fwcom.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;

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
    /**
     * The platform service is taken from the same Application that is handed to the wrapper, so
     * scan results and failures set on its shadow shape what the wrapper sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final android.net.wifi.WifiManager wifi =
            (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * Every entry is on a fixed 2412 MHz frequency. caps is the raw capability text, so the
     * WPA2-PSK entry below is what leads to WPA_PSK key management on the saved configuration.
     */
    private static ScanResult ap(String ssid, String bssid, String caps, int level) {
        return ShadowScanResult.newInstance(ssid, bssid, caps, level, 2412);
    }

    @Test
    public void connectReportsConnectedOrFailedOncePerAttempt() {
        // Only "Garage" is in the scan results; the later "Workshop" attempt has no scan entry and
        // is still expected to make a request.
        shadowOf(wifi).setScanResults(Arrays.asList(ap("Garage", "00:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -40)));
        final List<WifiManager.WifiConnectState> reported = new ArrayList<>();
        WifiManager manager = new WifiManager(app);
        manager.setOnConnectState(new WifiManager.IWifiConnectState() {
            @Override
            public void Callback(WifiManager.WifiConnectState wifiConnectState) {
                reported.add(wifiConnectState);
            }
        });

        // The assertion right after the call expects exactly one CONNECTED, reported before
        // WifiConnect returns.
        manager.WifiConnect("Garage", "secret");
        assertEquals(Arrays.asList(WifiManager.WifiConnectState.CONNECTED), reported);
        // getLastEnabledNetwork gives a pair whose first value is the network id, which is used to
        // fetch the configuration the wrapper saved; SSID and key are stored in double quotes, as
        // the platform expects for text values.
        WifiConfiguration saved = shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first);
        assertEquals("\"Garage\"", saved.SSID);
        assertEquals("\"secret\"", saved.preSharedKey);
        assertTrue(saved.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));

        // A network the system refuses to add (Android 10+) is requested by specifier instead.
        reported.clear();
        // From here on the shadow fails every network add, which drives the wrapper onto its
        // specifier path.
        shadowOf(wifi).setAddNetworkFailure();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Taking a snapshot of the callbacks first lets the set difference below isolate the
        // single request made by this connect call.
        Set<ConnectivityManager.NetworkCallback> before = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        manager.WifiConnect("Workshop", "secret");
        Set<ConnectivityManager.NetworkCallback> added = new HashSet<>(shadowOf(cm).getNetworkCallbacks());
        added.removeAll(before);
        assertEquals(1, added.size());
        ConnectivityManager.NetworkCallback callback = added.iterator().next();
        // onUnavailable is fired twice on purpose: the list must still hold a single CONNECTFAIL,
        // and the callback must be unregistered afterwards.
        callback.onUnavailable();
        callback.onUnavailable();
        assertEquals(Arrays.asList(WifiManager.WifiConnectState.CONNECTFAIL), reported);
        assertFalse(shadowOf(cm).getNetworkCallbacks().contains(callback));
    }
}
