package com.draronex.settings;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.draronex.dcloud.models.LoginServiceResult;

/**
 * Run-time state of the application: the settings, the debug flag, the signed-in user and the
 * device's network state, which ApplicationEnvironmentBuilder keeps up to date.
 */
public class ApplicationEnvironment {
    /** Values of getNetportType(): the transport of the active network. */
    public static final int NETPORT_NONE = 0;
    public static final int NETPORT_WIFI = 1;
    public static final int NETPORT_MOBILE = 2;
    public static final int NETPORT_ETHERNET = 3;
    public static final int NETPORT_OTHER = 4;

    private final Context context;
    private final ApplicationSettings settings;
    private volatile boolean debug;
    private volatile LoginServiceResult user;
    private volatile boolean networkAvailable;
    private volatile int netportType = NETPORT_NONE;

    ApplicationEnvironment(Context context, ApplicationSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    public ApplicationSettings getSettings() {
        return settings;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /** The user of the current cloud session, or null while nobody is signed in. */
    public LoginServiceResult getUser() {
        return user;
    }

    /** Set by the session owner on sign-in (null on sign-out). */
    public void setUser(LoginServiceResult user) {
        this.user = user;
    }

    public boolean isNetworkAvailable() {
        return networkAvailable;
    }

    public int getNetportType() {
        return netportType;
    }

    /**
     * The diagnostic package service runs in this process (it exists once this environment is
     * built) and keeps its packages on external storage: it can take work while that storage is
     * mounted.
     */
    public boolean isDpackServiceAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Re-reads the active network from the device. */
    @SuppressWarnings("deprecation")
    void refreshNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        int type = NETPORT_NONE;
        if (connected) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    type = NETPORT_WIFI;
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    type = NETPORT_MOBILE;
                    break;
                case ConnectivityManager.TYPE_ETHERNET:
                    type = NETPORT_ETHERNET;
                    break;
                default:
                    type = NETPORT_OTHER;
                    break;
            }
        }
        netportType = type;
        networkAvailable = connected;
    }
}
