/*
 * Holds one current diagnostic-interface channel for a device, along with identity details such as
 * serial number, tty path, Bluetooth address and hardware type, and fans channel events out to
 * registered callbacks. setChannel accepts only an opened, available channel. It subscribes this
 * object to the new channel's state events and unsubscribes it from the previous one, and
 * subclasses react through channelChanged. Events that arrive from the channel through
 * IVCIChannelStateListener go to the same callback list, which shares one lock with addCallback
 * and removeCallback. The lifecycle state moves from Initialized to Connected in onStart and to
 * Closed in onStop.
 */
package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MachineBase;

import java.util.ArrayList;
import java.util.List;

public abstract class VCIDevice extends MachineBase implements IVCIChannelStateListener {
    private static final String TAG = "VCIDevice";

    public static enum VCIDeviceState
    {
        Initialized,
        Connecting,
        Connected,
        Closing,
        Closed
    }

    /**
     * Passed to onChannelClosed; every field starts at its default, so an unchanged reason reads
     * as not manual, not a channel switch, and with no error.
     */
    public static class ChannelCloseReason
    {
        public boolean isManual = false;
        public boolean isSwitchChannel = false;
        public Exception error = null;
    }

    public static interface VCIDeviceCallback
    {
        void onChannelOpened(VCIChannelImpl channel);
        void onChannelClosed(VCIChannelImpl channel, ChannelCloseReason reason);
        void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel);
    }

    private Context context;
    private VCIDeviceState state;
    private VCIChannelImpl channel;
    private List<VCIDeviceCallback> callbacks;
    /**
     * Lock shared by addCallback, removeCallback and the three post methods, so changes made
     * through these methods do not overlap a walk of the list; subclasses get it from
     * getCallbackSyncroot to lock the same way.
     */
    private Object callbackSyncroot;
    private String serialNo;
    private String ttyDevice;
    private String bluetoothMac;
    private boolean integrated;
    private int hardwareType;
    private String diagnosisApp;

    protected VCIDevice(Context context) {
        this.context = context;
        this.integrated = DeviceCompat.isVCIIntegrated(context);
        this.state = VCIDeviceState.Initialized;
        this.callbacks = new ArrayList<VCIDeviceCallback>();
        this.callbackSyncroot = new Object();
    }

    protected VCIDevice(Context context, VCIChannelImpl channel) {
        this(context);
        // If setChannel rejects the channel because it is null, closed or unavailable, the device
        // is still built, just with no channel.
        setChannel(channel);
    }

    public VCIDeviceState getState() {
        return state;
    }

    protected List<VCIDeviceCallback> getCallbacks()
    {
        return this.callbacks;
    }

    protected Object getCallbackSyncroot()
    {
        return this.callbackSyncroot;
    }

    protected void postChannelOpened(VCIChannelImpl channel)
    {
        // Each callback runs on the caller's thread while the lock is held; a null entry is
        // skipped, and an exception from one callback is printed so the remaining callbacks still
        // get the event.
        synchronized (callbackSyncroot) {
            for (VCIDeviceCallback callback : callbacks) {
                if (callback != null) {
                    try {
                        callback.onChannelOpened(channel);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    protected void postChannelClosed(VCIChannelImpl channel, ChannelCloseReason reason)
    {
        // Same delivery rules as postChannelOpened: under the lock, nulls skipped, each exception
        // printed and swallowed.
        synchronized (callbackSyncroot) {
            for (VCIDeviceCallback callback : callbacks) {
                if (callback != null) {
                    try {
                        callback.onChannelClosed(channel, reason);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    protected void postChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel)
    {
        synchronized (callbackSyncroot) {
            for (VCIDeviceCallback callback : callbacks) {
                if (callback != null) {
                    try {
                        callback.onChannelChanged(oldChannel, newChannel);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public String getSerialNo()
    {
        return serialNo;
    }

    public void setSerialNo(String value)
    {
        serialNo = value;
    }

    public void setHardwareType(int value)
    {
        hardwareType = value;
    }

    public boolean isIntegrated()
    {
        return integrated;
    }

    public int getHardwareType()
    {
        return hardwareType;
    }

    public String getTtyDevice()
    {
        return ttyDevice;
    }

    public void setTtyDevice(String value)
    {
        ttyDevice = value;
    }

    public String getBluetoothMac()
    {
        return bluetoothMac;
    }

    public void setBluetoothMac(String value)
    {
        bluetoothMac = value;
    }

    public void addCallback(VCIDeviceCallback callback)
    {
        synchronized (callbackSyncroot) {
            // contains compares with equals, so a callback already present is not added twice; a
            // null callback can be added once and is then skipped by the post methods.
            if (!callbacks.contains(callback)) {
                callbacks.add(callback);
            }
        }
    }

    public void removeCallback(VCIDeviceCallback callback)
    {
        synchronized (callbackSyncroot) {
            // remove drops the first equal entry, which for callbacks added through addCallback is
            // the only copy.
            if (callbacks.contains(callback)) {
                callbacks.remove(callback);
            }
        }
    }

    public Context getContext()
    {
        return context;
    }

    public IVCIChannel getChannel() {
        return channel;
    }

    public boolean setChannel(VCIChannelImpl channel) {
        // Passing the current instance is a no-op that still reports success, so listeners and
        // callbacks are not registered twice.
        if (this.channel == channel) {
            return true;
        }
        // A rejected channel leaves the current one in place; isAvailable runs only after isOpened
        // passes, and for the Bluetooth channel it performs a VCI initialization exchange.
        if (channel == null || (!channel.isOpened()) || (!channel.isAvailable())) {
            return false;
        }
        // Callbacks hear of the opening before the field changes, so getChannel inside
        // onChannelOpened still returns the previous channel.
        postChannelOpened(channel);
        VCIChannelImpl oldChannel = this.channel;
        this.channel = channel;
        this.channel.addStateListener(this);
        // The subclass hook runs once the new channel is current and listened to, while the old
        // one is still subscribed; oldChannel is null on the first assignment.
        channelChanged(oldChannel, channel);
        // onChannelChanged is posted only when there was a previous channel, so the first channel
        // produces just onChannelOpened.
        if (oldChannel != null) {
            oldChannel.removeStateListener(this);
            postChannelChanged(oldChannel, channel);
        }
        return true;
    }

    public String getDiagnosisApp() {
        return diagnosisApp;
    }

    public void setDiagnosisApp(String value) {
        this.diagnosisApp = value;
    }


    @Override
    protected void onStart() throws Exception {
        this.state = VCIDeviceState.Connected;
    }

    @Override
    protected void onStop() {
        this.state = VCIDeviceState.Closed;
    }

    protected abstract void channelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel);
    @Override
    public void onVCIChannelOpened(VCIChannelImpl vciChannel) {
        // A reopen reported by the subscribed channel reaches callbacks the same way as in
        // setChannel, without changing which channel is current.
        postChannelOpened(vciChannel);
    }

    @Override
    public void onVCIChannelClosed(VCIChannelImpl vciChannel, VCIDevice.ChannelCloseReason reason) {
        // Callbacks still see the channel as current. It is cleared afterwards, and this listener
        // leaves it, so a later reopen and close of it does not touch the next current channel.
        postChannelClosed(vciChannel, reason);
        vciChannel.removeStateListener(this);
        channel = null;
    }
}
