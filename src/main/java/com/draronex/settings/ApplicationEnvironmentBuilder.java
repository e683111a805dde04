package com.draronex.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.util.Log;

/**
 * Builds the application environment once (from the process's ApplicationSettings) and keeps its
 * network state current with a connectivity callback until stopWatchNetworkState().
 */
public class ApplicationEnvironmentBuilder {
    private static final String TAG = "EnvironmentBuilder";

    private final Context context;
    private ApplicationEnvironment environment;
    private ConnectivityManager.NetworkCallback networkCallback;

    public ApplicationEnvironmentBuilder(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Builds the environment on the first call and returns that same one on every later call. */
    public synchronized ApplicationEnvironment buildEnvironment() {
        if (environment == null) {
            environment = new ApplicationEnvironment(context, ApplicationSettings.getInstance(context));
            startWatchNetworkState();
        }
        return environment;
    }

    /** The built environment, or null before buildEnvironment(). */
    public ApplicationEnvironment getEnvironment() {
        return environment;
    }

    private void startWatchNetworkState() {
        environment.refreshNetworkState();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        final ApplicationEnvironment env = environment;
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                env.refreshNetworkState();
            }

            @Override
            public void onLost(Network network) {
                env.refreshNetworkState();
            }

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                env.refreshNetworkState();
            }
        };
        try {
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            cm.registerNetworkCallback(request, callback);
            networkCallback = callback;
        } catch (RuntimeException e) {
            // Without ACCESS_NETWORK_STATE the state stays as read once above.
            Log.e(TAG, "cannot watch the network state", e);
        }
    }

    /** Stops the network watch that buildEnvironment() started. */
    public synchronized void stopWatchNetworkState() {
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            cm.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            Log.e(TAG, "network watch already gone", e);
        }
        networkCallback = null;
    }
}
