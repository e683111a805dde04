package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds a VCI on the supported transports and hands the channel it opened to the VCI device.
 * The tty is always tried (it is there only on devices with an integrated VCI); Bluetooth, BLE,
 * USB and socket only when their port bit was added. The detection loop runs one round whenever
 * the device has no channel, every DETECT_INTERVAL ms, unless it is paused.
 */
public abstract class VCIDetector {
    private static final String TAG = "VCIDetector";

    public static final int PORT_BLUETOOTH = 2;
    public static final int PORT_BLE = 4;
    public static final int PORT_USB = 8;
    public static final int PORT_SOCKET = 16;

    private static final long DETECT_INTERVAL = 5000;

    private final Context context;
    private final Object signal = new Object();
    private final List<VCIChannelImpl> channels = new ArrayList<VCIChannelImpl>();
    private volatile int supportPorts;
    private volatile VCIDevice vciDevice;
    private volatile boolean paused;
    private boolean roundRequested;
    private Thread detectThread;

    protected VCIDetector(Context context, int supportPorts) {
        this.context = context;
        this.supportPorts = supportPorts;
    }

    public Context getContext() {
        return context;
    }

    protected void addSupportPort(int port) {
        supportPorts |= port;
    }

    private boolean isPortSupported(int port) {
        return (supportPorts & port) != 0;
    }

    /**
     * The device that receives every channel this detector finds.
     */
    public void setVCIDevice(VCIDevice device) {
        this.vciDevice = device;
    }

    protected VCIChannelImpl doTtyDetect(String mode) {
        return null;
    }

    protected VCIChannelImpl doBTDetect(String mode) {
        return null;
    }

    protected VCIChannelImpl doBLEDetect(String mode) {
        return null;
    }

    protected VCIChannelImpl doUSBDetect(String mode) {
        return null;
    }

    protected VCIChannelImpl doSockDetect(String mode) {
        return null;
    }

    public VCIChannelImpl detectTty() {
        return found(doTtyDetect(null));
    }

    /**
     * Classic Bluetooth first, then BLE.
     */
    public VCIChannelImpl detectBt() {
        VCIChannelImpl channel = null;
        if (isPortSupported(PORT_BLUETOOTH)) {
            channel = doBTDetect(null);
        }
        if (channel == null && isPortSupported(PORT_BLE)) {
            channel = doBLEDetect(null);
        }
        return found(channel);
    }

    public VCIChannelImpl detectUsb() {
        return isPortSupported(PORT_USB) ? found(doUSBDetect(null)) : null;
    }

    private VCIChannelImpl detectSocket() {
        return isPortSupported(PORT_SOCKET) ? found(doSockDetect(null)) : null;
    }

    /**
     * The channels found so far that are still open.
     */
    public List<VCIChannelImpl> getAvailableChannels() {
        synchronized (channels) {
            List<VCIChannelImpl> open = new ArrayList<VCIChannelImpl>();
            for (VCIChannelImpl channel : channels) {
                if (channel.isOpened()) {
                    open.add(channel);
                }
            }
            channels.retainAll(open);
            return open;
        }
    }

    private VCIChannelImpl found(VCIChannelImpl channel) {
        if (channel == null) {
            return null;
        }
        synchronized (channels) {
            if (!channels.contains(channel)) {
                channels.add(channel);
            }
        }
        VCIDevice device = vciDevice;
        if (device != null && device.getChannel() != channel && !device.setChannel(channel)) {
            Log.w(TAG, "the device refused channel " + channel.getName());
        }
        return channel;
    }

    /**
     * One detection round over every transport, in order tty, Bluetooth/BLE, USB, socket.
     *
     * @return the channel found, or null
     */
    protected VCIChannelImpl detectOnce() {
        VCIChannelImpl channel = detectTty();
        if (channel == null) {
            channel = detectBt();
        }
        if (channel == null) {
            channel = detectUsb();
        }
        if (channel == null) {
            channel = detectSocket();
        }
        return channel;
    }

    /**
     * Starts the detection loop; does nothing when it already runs.
     */
    public void startDetect() {
        synchronized (signal) {
            if (detectThread != null && detectThread.isAlive()) {
                return;
            }
            detectThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    detectLoop();
                }
            }, TAG);
            detectThread.setDaemon(true);
            detectThread.start();
        }
    }

    /**
     * Runs a round now, even when the device already has a channel (for example after the user
     * chose another Bluetooth VCI).
     */
    public void startDetectImmediately() {
        synchronized (signal) {
            roundRequested = true;
            signal.notifyAll();
        }
        startDetect();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        synchronized (signal) {
            paused = false;
            signal.notifyAll();
        }
    }

    private void detectLoop() {
        while (!Thread.currentThread().isInterrupted()) {
            boolean requested;
            synchronized (signal) {
                requested = roundRequested;
                roundRequested = false;
            }
            VCIDevice device = vciDevice;
            if (!paused && (requested || device == null || device.getChannel() == null)) {
                try {
                    detectOnce();
                } catch (Exception ex) {
                    Log.e(TAG, "detection round failed", ex);
                }
            }
            synchronized (signal) {
                if (!roundRequested) {
                    try {
                        signal.wait(DETECT_INTERVAL);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
    }
}
