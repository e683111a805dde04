/*
 * Monitors the network on the ScheduleMachine's handler: a speed message and a signal message each
 * repost themselves with a delay while their flag is on. Turning a monitor on starts the machine
 * and sends its message at once. Turning one off removes its pending messages, and stops the
 * machine when both monitors are off. The speed sample turns the change in TrafficStats' total
 * received bytes into bytes per second, and the signal check reports only changes between strong
 * and weak.
 */
package com.draronex.appcore;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.net.INetworkStrengthListener;

import java.util.Locale;

/**
 * Two monitors of the network, each switched on and off by the page: the signal strength of the
 * active network (told on every change between strong and weak) and the receive speed, sampled
 * every recycle time from TrafficStats. The machine runs while at least one monitor is on.
 */
public class NetworkInterfaceManager extends ScheduleMachine {
    private static final int MSG_SPEED = 1;
    private static final int MSG_SIGNAL = 2;
    private static final long SIGNAL_PERIOD_MS = 2000;
    /** Signal levels (0..4) from this one up count as strong. */
    private static final int STRONG_LEVEL = 2;

    public interface INetworkSpeedListener {
        /** Bytes per second (Long), or a text with its unit such as "1.25 MB/s" in auto-unit mode. */
        void onNetworkSpeedChanged(Object value);
    }

    private final Context context;
    private volatile INetworkStrengthListener strengthListener;
    private volatile INetworkSpeedListener speedListener;
    private volatile boolean autoTransfUnit;
    private volatile long recycleTime = 2000;
    private volatile boolean signalOn;
    private volatile boolean speedOn;
    private volatile Boolean lastStrong;
    /**
     * -1 marks the absence of a baseline, so the next sample only records the counter.
     */
    private volatile long lastRxBytes = -1;
    private long lastSampleTime;

    public NetworkInterfaceManager(Context context) {
        super("NetworkInterfaceManager");
        this.context = context;
    }

    public NetworkInterfaceManager setNetworkStrengthListener(INetworkStrengthListener listener) {
        this.strengthListener = listener;
        return this;
    }

    public NetworkInterfaceManager setNetworkSpeedListener(INetworkSpeedListener listener) {
        this.speedListener = listener;
        return this;
    }

    public NetworkInterfaceManager isAutoTransfUnit(boolean auto) {
        this.autoTransfUnit = auto;
        return this;
    }

    /** The speed sampling period in ms (at least 100). */
    public NetworkInterfaceManager setRecycleTime(long ms) {
        // For example, 50 gives 100; the new period applies from the next reschedule.
        this.recycleTime = Math.max(100, ms);
        return this;
    }

    public synchronized NetworkInterfaceManager isStartSignalListion(boolean on) {
        signalOn = on;
        // Clearing the last result makes the first check after a switch report whatever it finds.
        lastStrong = null;
        schedule(MSG_SIGNAL, on);
        return this;
    }

    public synchronized NetworkInterfaceManager isStartMonitoring(boolean on) {
        speedOn = on;
        // Dropping the baseline means the first sample after a switch computes no speed.
        lastRxBytes = -1;
        schedule(MSG_SPEED, on);
        return this;
    }

    private void schedule(int what, boolean on) {
        if (on) {
            start();
            Handler h = getScheduleHandlerIfAvailable();
            if (h != null) {
                // The pending message is removed before sending, so repeated switches never run
                // two loops of the same kind.
                h.removeMessages(what);
                h.sendEmptyMessage(what);
            }
        } else if (!signalOn && !speedOn) {
            stop();
        } else {
            // The other monitor is still on, so only this one's pending messages are dropped and
            // the machine keeps running.
            Handler h = getScheduleHandlerIfAvailable();
            if (h != null) {
                h.removeMessages(what);
            }
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        Handler h = getScheduleHandlerIfAvailable();
        // No handler means the machine has stopped, so nothing is reposted.
        if (h == null) {
            return;
        }
        if (msg.what == MSG_SPEED && speedOn) {
            sampleSpeed();
            h.sendEmptyMessageDelayed(MSG_SPEED, recycleTime);
        } else if (msg.what == MSG_SIGNAL && signalOn) {
            checkSignal();
            h.sendEmptyMessageDelayed(MSG_SIGNAL, SIGNAL_PERIOD_MS);
        }
    }

    private void sampleSpeed() {
        long rx = TrafficStats.getTotalRxBytes();
        long now = SystemClock.elapsedRealtime();
        if (rx == TrafficStats.UNSUPPORTED) {
            // An unsupported counter reads as 0 every time, so the reported speed stays 0.
            rx = 0;
        }
        long previous = lastRxBytes;
        long elapsed = now - lastSampleTime;
        lastRxBytes = rx;
        lastSampleTime = now;
        // The first sample has no baseline, and a zero interval would divide by zero, so neither
        // case reports.
        if (previous < 0 || elapsed <= 0) {
            return;
        }
        // A counter that went down is clamped to 0. For example, 1,000,000 then 3,048,576 bytes
        // 2000 ms apart gives 2,048,576 * 1000 / 2000 = 1,024,288 B/s.
        long perSecond = Math.max(0, rx - previous) * 1000 / elapsed;
        INetworkSpeedListener l = speedListener;
        if (l != null) {
            l.onNetworkSpeedChanged(autoTransfUnit ? withUnit(perSecond) : Long.valueOf(perSecond));
        }
    }

    static String withUnit(long bytesPerSecond) {
        String[] units = {"B/s", "KB/s", "MB/s", "GB/s"};
        double value = bytesPerSecond;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or reaches GB/s. For example, 1,024,288
        // becomes "1000.28 KB/s", while 512 stays "512 B/s" without decimals, and Locale.US keeps
        // a dot as the decimal separator.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? bytesPerSecond + " B/s" : String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    private void checkSignal() {
        boolean strong = isStrong();
        INetworkStrengthListener l = strengthListener;
        // Only a change is reported; lastStrong is updated even when no listener is set.
        if (lastStrong != null && lastStrong == strong) {
            return;
        }
        lastStrong = strong;
        if (l != null) {
            if (strong) {
                l.onStrongSignal();
            } else {
                l.onWeakSignal();
            }
        }
    }

    /** Wi-Fi by its RSSI, mobile by its signal level (API 28+); wired and unknown count as strong. */
    @SuppressWarnings("deprecation")
    private boolean isStrong() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as weak.
        if (info == null || !info.isConnected()) {
            return false;
        }
        try {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                int rssi = wm.getConnectionInfo().getRssi();
                // calculateSignalLevel maps the RSSI to 0..4, so levels 2 to 4 are strong.
                return WifiManager.calculateSignalLevel(rssi, 5) >= STRONG_LEVEL;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT >= 28) {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                SignalStrength s = tm == null ? null : tm.getSignalStrength();
                // A mobile strength that cannot be read counts as strong.
                return s == null || s.getLevel() >= STRONG_LEVEL;
            }
        } catch (RuntimeException e) {
            // A runtime error while reading, such as a missing permission or an absent Wi-Fi
            // service, counts as strong.
            return true;
        }
        // Mobile networks before API 28 also end here and count as strong.
        return true;
    }
}
