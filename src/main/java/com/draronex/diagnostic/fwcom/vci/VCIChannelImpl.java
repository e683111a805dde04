package com.draronex.diagnostic.fwcom.vci;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the VCI channels. open() marks the channel opened and runs onOpen; when onOpen throws,
 * the channel stays closed and open() returns false. Subclasses post "opened" themselves once the
 * VCI answered; "closed" is posted by close() and by subclasses that lose the link.
 */
public abstract class VCIChannelImpl implements IVCIChannel {
    private static final String TAG = "VCIChannelImpl";

    public static final int TYPE_TTY = 1;
    public static final int TYPE_BLUETOOTH = 2;
    public static final int TYPE_BLE = 4;
    public static final int TYPE_USB = 8;
    public static final int TYPE_SOCKET = 16;

    private final Context context;
    private final List<IVCIChannelStateListener> listeners = new CopyOnWriteArrayList<IVCIChannelStateListener>();
    private volatile boolean opened;
    private int channelType;
    private String name;

    protected VCIChannelImpl(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public int getChannelType() {
        return channelType;
    }

    protected void setChannelType(int channelType) {
        this.channelType = channelType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isOpened() {
        return opened;
    }

    protected void setState(boolean opened) {
        this.opened = opened;
    }

    public synchronized boolean open() {
        if (opened) {
            return true;
        }
        opened = true;
        try {
            onOpen();
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "open " + name + " failed: " + ex.getMessage());
            opened = false;
            return false;
        }
    }

    /**
     * Closes an open channel and tells the listeners that it was closed on request.
     */
    public synchronized void close() {
        if (!opened) {
            return;
        }
        opened = false;
        onClose();
        postChannelClosed(true, null);
    }

    public void addStateListener(IVCIChannelStateListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStateListener(IVCIChannelStateListener listener) {
        listeners.remove(listener);
    }

    protected void postChannelOpened() {
        for (IVCIChannelStateListener listener : listeners) {
            try {
                listener.onVCIChannelOpened(this);
            } catch (Exception ex) {
                Log.e(TAG, "channel opened listener failed", ex);
            }
        }
    }

    protected void postChannelClosed(boolean isManual, Exception error) {
        VCIDevice.ChannelCloseReason reason = new VCIDevice.ChannelCloseReason();
        reason.isManual = isManual;
        reason.error = error;
        // Listeners may remove themselves while being told; the list is copy-on-write.
        for (IVCIChannelStateListener listener : listeners) {
            try {
                listener.onVCIChannelClosed(this, reason);
            } catch (Exception ex) {
                Log.e(TAG, "channel closed listener failed", ex);
            }
        }
    }

    /**
     * A channel is usable when it is open; subclasses that must ask the VCI first override this.
     */
    public boolean isAvailable() {
        return opened;
    }

    protected abstract void onOpen() throws Exception;

    protected abstract void onClose();

    /**
     * Makes this channel the one the native layer talks through.
     */
    public abstract void select();

    public abstract boolean initializeVCI();

    public abstract int read(byte[] buffer);

    public abstract int write(byte[] buffer, int offset, int count);
}
