/*
 * Keeps a live list of nearby networks while started. startScan registers for scan-result and
 * radio-state broadcasts and schedules rescan, which asks for a scan every SCAN_INTERVAL ms. Each
 * result broadcast, or a refused scan request, leads to deliverResults, which collapses the scan
 * to one entry per SSID and passes it to the notification. Radio state changes go straight to the
 * notification, and the radio coming up triggers a scan at once. stopScan unregisters and cancels
 * the schedule, and the scanning flag turns any delivery still queued into a no-op.
 */
package com.draronex.diagnostic.fwcom.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Scans for access points while started, every SCAN_INTERVAL ms, and reports the results and the
 * radio's state changes to its notification. Broadcasts arrive on the main thread.
 */
public class WifiScanner {
    /**
     * Ten seconds between scheduled scan requests.
     */
    private static final long SCAN_INTERVAL = 10000;

    private final Context context;
    private final android.net.wifi.WifiManager wifi;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Read once into a local before each call, so clearing it between the null check and the call
     * cannot cause a null call.
     */
    private volatile IWifiScanNotification notification;
    private volatile boolean scanning;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int state = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE,
                        android.net.wifi.WifiManager.WIFI_STATE_UNKNOWN);
                IWifiScanNotification n = notification;
                if (n != null) {
                    n.onWifiStateChanged(state);
                }
                // requestScan skips scans while the radio is off, so one is asked for as soon as
                // the radio is enabled.
                if (state == android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                    requestScan();
                }
            } else {
                // The only other registered action is SCAN_RESULTS_AVAILABLE.
                deliverResults();
            }
        }
    };

    private final Runnable rescan = new Runnable() {
        @Override
        public void run() {
            requestScan();
            // Reposts itself, so it repeats until stopScan removes it.
            handler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    WifiScanner(Context context, android.net.wifi.WifiManager wifi) {
        this.context = context;
        this.wifi = wifi;
    }

    public void setNotification(IWifiScanNotification notification) {
        this.notification = notification;
    }

    public synchronized void startScan() {
        // Repeated calls register only once; every call still asks for a scan now, and the first
        // scheduled rescan follows SCAN_INTERVAL later.
        if (!scanning) {
            scanning = true;
            IntentFilter filter = new IntentFilter(android.net.wifi.WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION);
            context.registerReceiver(receiver, filter);
            handler.postDelayed(rescan, SCAN_INTERVAL);
        }
        requestScan();
    }

    public synchronized void stopScan() {
        if (!scanning) {
            return;
        }
        // Cleared first, so results already posted to the handler are dropped by deliverResults.
        scanning = false;
        handler.removeCallbacks(rescan);
        context.unregisterReceiver(receiver);
    }

    private void requestScan() {
        if (!wifi.isWifiEnabled()) {
            return;
        }
        // The system throttles scans; a refused request still reports the last results.
        if (!wifi.startScan()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverResults();
                }
            });
        }
    }

    private void deliverResults() {
        IWifiScanNotification n = notification;
        if (n == null || !scanning) {
            return;
        }
        n.onWifiScanResult(collectResults());
    }

    /**
     * One entry per named network (its strongest access point), strongest first.
     */
    private List<WifiInformation> collectResults() {
        List<ScanResult> results;
        try {
            results = wifi.getScanResults();
        } catch (SecurityException e) {
            results = null;
        }
        // Keyed by SSID in first-seen order; hidden networks with no SSID are skipped. Two access
        // points named Shop at -70 and -55 dBm leave only the -55 one.
        Map<String, ScanResult> strongest = new LinkedHashMap<>();
        if (results != null) {
            for (ScanResult result : results) {
                if (TextUtils.isEmpty(result.SSID)) {
                    continue;
                }
                ScanResult known = strongest.get(result.SSID);
                if (known == null || result.level > known.level) {
                    strongest.put(result.SSID, result);
                }
            }
        }
        // Null when there is no connection or the connection info is denied, and then no entry is
        // marked connected.
        String current = WifiManager.currentSsid(wifi);
        List<WifiInformation> list = new ArrayList<>();
        for (ScanResult result : strongest.values()) {
            list.add(new WifiInformation(result, result.SSID.equals(current)));
        }
        Collections.sort(list, new Comparator<WifiInformation>() {
            @Override
            public int compare(WifiInformation a, WifiInformation b) {
                // Descending level, so -40 sorts before -70. The sort is stable, so equal levels
                // keep first-seen order.
                return b.getLevel() - a.getLevel();
            }
        });
        return list;
    }
}
