/*
 * Switches the Wi-Fi radio, hands out one shared scanner and joins one network at a time.
 * WifiConnect starts an attempt: it records the target SSID and clears the one-report flag. It
 * then either finishes at once, or waits on a saved-network join through a broadcast receiver and
 * a main-thread timeout, or, when Android 10+ refuses to add the network, waits on a
 * ConnectivityManager network request. Whichever path ends first calls finish, which reports one
 * WifiConnectState per attempt, unregisters the watchers and drops a failed request. A new
 * WifiConnect first tears down the previous attempt's watchers and request.
 */
package com.draronex.diagnostic.fwcom.wifi;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.List;

/**
 * Switches the Wi-Fi radio, hands out the scanner and connects to a network by SSID and password.
 * Each connect attempt reports one state to the listener set with setOnConnectState.
 */
public class WifiManager {
    /**
     * Thirty seconds. It is the saved-network join timeout and also the timeout passed to
     * requestNetwork, after which onUnavailable reports CONNECTFAIL.
     */
    private static final int CONNECT_TIMEOUT = 30000;

    /**
     * PASSERROR comes only from a supplicant authentication error on the saved-network path; the
     * network-request path reports only CONNECTED or CONNECTFAIL.
     */
    public enum WifiConnectState {
        CONNECTED,
        CONNECTFAIL,
        PASSERROR
    }

    public interface IWifiConnectState {
        void Callback(WifiConnectState wifiConnectState);
    }

    private final Context context;
    private final android.net.wifi.WifiManager wifi;
    /**
     * Main-looper handler, so the timeout runs on the main thread, as the broadcasts do.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WifiScanner scanner;
    /**
     * Volatile because finish may run on the main thread or on a connectivity callback thread;
     * finish reads it once into a local before calling it.
     */
    private volatile IWifiConnectState onConnectState;

    // The attempt in progress: its SSID, whether it has reported, and what it registered.
    private String target;
    /**
     * Starts true, so a stray finish before the first WifiConnect reports nothing. WifiConnect
     * sets it false and finish sets it back, so each attempt reports at most once.
     */
    private boolean reported = true;
    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private boolean receiverRegistered;
    /**
     * Holds the network request of the current attempt, or of the last one that reported
     * CONNECTED. Keeping it registered keeps the requested network up until the next WifiConnect
     * releases it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    /**
     * Posted when the saved-network join starts. If no broadcast ends the attempt within
     * CONNECT_TIMEOUT, it reports CONNECTFAIL; stopWatching removes it.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(WifiConnectState.CONNECTFAIL);
        }
    };

    /**
     * Watches the saved-network join; it is registered only on that path and only until finish.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A supplicant change carrying ERROR_AUTHENTICATING means the key was rejected and is
            // reported as PASSERROR; other supplicant changes are ignored.
            if (android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                if (intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_SUPPLICANT_ERROR, -1)
                        == android.net.wifi.WifiManager.ERROR_AUTHENTICATING) {
                    finish(WifiConnectState.PASSERROR);
                }
                return;
            }
            // The other registered action is NETWORK_STATE_CHANGED. A connected state counts only
            // when the device is on the target SSID, so a link to another network does not end the
            // attempt.
            NetworkInfo info = intent.getParcelableExtra(android.net.wifi.WifiManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected() && isConnectedTo(target)) {
                finish(WifiConnectState.CONNECTED);
            }
        }
    };

    public WifiManager(Context context) {
        // The application context is kept when there is one; because it is not an activity,
        // startActivity in enableWifi needs FLAG_ACTIVITY_NEW_TASK.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.wifi = (android.net.wifi.WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Created lazily once and then shared; synchronized so two first callers get the same scanner.
     */
    public synchronized WifiScanner getScanner() {
        if (scanner == null) {
            scanner = new WifiScanner(context, wifi);
        }
        return scanner;
    }

    public boolean isWifiEnabled() {
        return wifi.isWifiEnabled();
    }

    /**
     * The new state reaches the scanner's notification through the system broadcast.
     */
    public void enableWifi(boolean enable) {
        // Already in the wanted state: nothing to do, and no settings panel opens.
        if (wifi.isWifiEnabled() == enable) {
            return;
        }
        // setWifiEnabled returns false when the system refuses the switch. On API 29 and above
        // that opens the Wi-Fi panel; on older releases the failure is silent.
        if (!wifi.setWifiEnabled(enable) && Build.VERSION.SDK_INT >= 29) {
            // Apps targeting Android 10+ may not switch the radio; the system panel lets the user.
            context.startActivity(new Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    public void setOnConnectState(IWifiConnectState onConnectState) {
        this.onConnectState = onConnectState;
    }

    /**
     * Connects to ssid with password (empty for an open network). The security is taken from the
     * scan results; a network the system will not let the app add (Android 10+) is requested
     * through a network specifier instead.
     */
    public synchronized void WifiConnect(String ssid, String password) {
        // Ends the previous attempt's receiver, timeout and network request before this attempt is
        // set up; a previous attempt that had not reported never will.
        stopWatching();
        release();
        target = ssid;
        reported = false;
        // An empty SSID or a radio that is off fails at once, before any network is added.
        if (TextUtils.isEmpty(ssid) || !wifi.isWifiEnabled()) {
            finish(WifiConnectState.CONNECTFAIL);
            return;
        }
        // Already on this SSID: success is reported without touching saved networks.
        if (isConnectedTo(ssid)) {
            finish(WifiConnectState.CONNECTED);
            return;
        }
        // Taken from the last scan, and null when the SSID was not seen or scan results are
        // denied; null makes buildConfig judge security from the password.
        String capabilities = findCapabilities(ssid);
        // Saved entries with the same SSID are removed first, so the new password is the one used.
        removeConfigured(ssid);
        int netId = wifi.addNetwork(buildConfig(ssid, password, capabilities));
        // addNetwork returns -1 when the system refuses the configuration. From API 29 the network
        // is requested through a specifier instead; earlier releases fail.
        if (netId == -1) {
            if (Build.VERSION.SDK_INT >= 29) {
                requestNetwork(ssid, password, capabilities);
            } else {
                finish(WifiConnectState.CONNECTFAIL);
            }
            return;
        }
        IntentFilter filter = new IntentFilter(android.net.wifi.WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(android.net.wifi.WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // The receiver and timeout are in place before enableNetwork, so a broadcast right after
        // the join starts is not missed, and any finish below clears them again.
        context.registerReceiver(receiver, filter);
        receiverRegistered = true;
        handler.postDelayed(timeout, CONNECT_TIMEOUT);
        // Either call failing ends the attempt. If the device is already on the SSID once both
        // return, success is reported without waiting for a broadcast.
        if (!wifi.enableNetwork(netId, true) || !wifi.reconnect()) {
            finish(WifiConnectState.CONNECTFAIL);
        } else if (isConnectedTo(ssid)) {
            finish(WifiConnectState.CONNECTED);
        }
    }

    @TargetApi(29)
    private void requestNetwork(String ssid, String password, String capabilities) {
        // The capabilities choose the passphrase kind. SAE without PSK, e.g. "[RSN-SAE-CCMP]",
        // gets a WPA3 passphrase; "[WPA2-PSK-CCMP][RSN-SAE-CCMP]" contains PSK and gets WPA2. An
        // empty password without SAE-only flags sets no passphrase, which asks for an open
        // network.
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (capabilities != null && capabilities.contains("SAE") && !capabilities.contains("PSK")) {
            specifier.setWpa3Passphrase(password);
        } else if (!TextUtils.isEmpty(password)) {
            specifier.setWpa2Passphrase(password);
        }
        // Removing NET_CAPABILITY_INTERNET lets a network that has no internet access satisfy the
        // request.
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier.build())
                .build();
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both callbacks go through finish, so the first to fire reports and later ones are
        // ignored.
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The requested network carries no internet; the process talks to it directly.
                cm.bindProcessToNetwork(network);
                finish(WifiConnectState.CONNECTED);
            }

            @Override
            public void onUnavailable() {
                finish(WifiConnectState.CONNECTFAIL);
            }
        };
        // With this timeout the system calls onUnavailable when no matching network appears in
        // time.
        cm.requestNetwork(request, networkCallback, CONNECT_TIMEOUT);
    }

    /**
     * Synchronized because it is reached from the main thread (receiver, timeout) and from
     * connectivity callbacks; after the first call, the reported check makes every later call a
     * no-op. A failed request is released here, while a CONNECTED one is kept so its network stays
     * bound.
     */
    private synchronized void finish(WifiConnectState state) {
        if (reported) {
            return;
        }
        reported = true;
        stopWatching();
        if (state != WifiConnectState.CONNECTED && networkCallback != null) {
            release();
        }
        IWifiConnectState listener = onConnectState;
        if (listener != null) {
            listener.Callback(state);
        }
    }

    /**
     * Can be called repeatedly: removing a runnable that is not posted does nothing, and the flag
     * limits unregisterReceiver to one call per registration.
     */
    private void stopWatching() {
        handler.removeCallbacks(timeout);
        if (receiverRegistered) {
            receiverRegistered = false;
            context.unregisterReceiver(receiver);
        }
    }

    /**
     * Drops the network requested by the previous attempt, if any.
     */
    private void release() {
        if (networkCallback != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            try {
                cm.unregisterNetworkCallback(networkCallback);
            } catch (IllegalArgumentException ignored) {
                // already released by the system
            }
            // Cleared so that finish and the next WifiConnect do not release the same callback
            // twice.
            networkCallback = null;
        }
    }

    /**
     * True only when the device has a network id and its unquoted SSID equals ssid; a null ssid or
     * no connection gives false.
     */
    private boolean isConnectedTo(String ssid) {
        WifiInfo info = wifi.getConnectionInfo();
        return info != null && info.getNetworkId() != -1 && ssid != null && ssid.equals(currentSsid(wifi));
    }

    /**
     * Returns the capabilities of the first scan result with exactly this SSID; when several
     * access points share it, the first listed wins.
     */
    private String findCapabilities(String ssid) {
        try {
            List<ScanResult> results = wifi.getScanResults();
            if (results != null) {
                for (ScanResult result : results) {
                    if (ssid.equals(result.SSID)) {
                        return result.capabilities;
                    }
                }
            }
        } catch (SecurityException ignored) {
            // no location permission: the security is guessed from the password
        }
        return null;
    }

    /**
     * Forgets networks saved earlier under this SSID, so the new password applies.
     */
    private void removeConfigured(String ssid) {
        List<WifiConfiguration> configured;
        try {
            configured = wifi.getConfiguredNetworks();
        } catch (SecurityException e) {
            return;
        }
        if (configured == null) {
            return;
        }
        for (WifiConfiguration config : configured) {
            // Saved SSIDs are stored in quotes, so "Shop" is compared as "\"Shop\"".
            if (quote(ssid).equals(config.SSID)) {
                wifi.removeNetwork(config.networkId);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static WifiConfiguration buildConfig(String ssid, String password, String capabilities) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        // Known capabilities decide; without them, a non-empty password means secured. Null
        // capabilities with "" give an open config, and "[ESS]" with a password still gives open
        // because nothing in it marks security.
        boolean secured = capabilities == null ? !TextUtils.isEmpty(password) : isSecured(capabilities);
        if (!secured) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (capabilities != null && capabilities.contains("WEP")) {
            // The WEP key goes into slot 0 as a quoted text key, with both open and shared
            // authentication allowed.
            config.wepKeys[0] = quote(password);
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            // Every other secured case, SAE or EAP flags included, gets a WPA pre-shared key made
            // from the password.
            config.preSharedKey = quote(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    /**
     * Plain substring checks on the capabilities text: "[WPA2-PSK-CCMP][ESS]" counts as secured,
     * "[ESS]" does not.
     */
    static boolean isSecured(String capabilities) {
        return capabilities.contains("WEP") || capabilities.contains("PSK")
                || capabilities.contains("SAE") || capabilities.contains("EAP");
    }

    /**
     * The SSID the device is connected to, without the quotes the system adds, or null.
     */
    static String currentSsid(android.net.wifi.WifiManager wifi) {
        WifiInfo info;
        try {
            info = wifi.getConnectionInfo();
        } catch (SecurityException e) {
            return null;
        }
        String ssid = info == null ? null : info.getSSID();
        // The length check keeps a lone quote character from reaching substring(1, 0), which would
        // throw. "\"Shop\"" becomes Shop, and an unquoted value is returned as it is.
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Wraps the value in double quotes, the form WifiConfiguration uses for SSIDs and text keys.
     */
    private static String quote(String s) {
        return "\"" + s + "\"";
    }
}
