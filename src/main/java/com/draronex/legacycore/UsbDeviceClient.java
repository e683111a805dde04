/*
 * Adapts IDeviceClient to the UsbDeviceManager singleton, forwarding each call unchanged except
 * write, which goes through batchwrite with a 3000 ms timeout per chunk. The manager's connect
 * ignores the path argument it receives.
 */
package com.draronex.legacycore;

import com.draronex.diagnostic.fwcom.vci.IClientStateListener;
import com.draronex.diagnostic.fwcom.vci.IDeviceClient;

public class UsbDeviceClient extends IDeviceClient {
    @Override
    public boolean connect(String usbpath) {
        return UsbDeviceManager.getInstance().connect(usbpath);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        return UsbDeviceManager.getInstance().read(buffer, offset, count);
    }

    @Override
    public byte[] read() {
        return UsbDeviceManager.getInstance().read();
    }

    @Override
    public boolean write(byte[] buffer) {
        // Buffers over 16 KiB are split into chunks, and sending stops at the first failed chunk.
        return UsbDeviceManager.getInstance().batchwrite(buffer, 3000);
    }

    @Override
    public boolean close() {
        return UsbDeviceManager.getInstance().closeDevice();
    }

    @Override
    public boolean isConnected() {
        return UsbDeviceManager.getInstance().isConnected();
    }

    @Override
    public void setStateListener(IClientStateListener listener) {
        // The manager holds a single listener, so setting it here replaces any listener set
        // before.
        UsbDeviceManager.getInstance().setClientStateListener(listener);
    }
}
