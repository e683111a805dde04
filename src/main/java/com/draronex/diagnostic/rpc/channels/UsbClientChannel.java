package com.draronex.diagnostic.rpc.channels;

import com.draronex.diagnostic.fwcom.vci.IDeviceClient;

/**
 * An RPC channel carried by a USB device client; closing the channel closes the client.
 */
public class UsbClientChannel {
    private final IDeviceClient client;

    public UsbClientChannel(IDeviceClient client) {
        this.client = client;
    }

    public void close() {
        if (client.isConnected()) {
            client.close();
        }
    }
}
