package com.draronex.diagnostic.fwcom.vci;

/**
 * A byte client of one attached device.
 */
public abstract class IDeviceClient {
    public abstract boolean connect(String path);

    /**
     * @return the number of bytes read, or -1 when not connected
     */
    public abstract int read(byte[] buffer, int offset, int count);

    /**
     * @return the bytes that arrived, empty when none
     */
    public abstract byte[] read();

    public abstract boolean write(byte[] buffer);

    public abstract boolean close();

    public abstract boolean isConnected();

    public abstract void setStateListener(IClientStateListener listener);
}
