package com.draronex.diagnostic.fwcom.bt.ble;

import com.draronex.diagnostic.fwcom.bt.BluetoothSppClient;
import com.draronex.diagnostic.fwcom.communicate.IClient;

/**
 * Builds the client for a Bluetooth VCI: classic serial port for NORMAL, the BLE client for ASD60.
 */
public class BlueClientFactory {
    public enum BluetoothType {
        NORMAL,
        ASD60
    }

    private BlueClientFactory() {
    }

    public static IClient newClient(BluetoothType type) {
        if (type == BluetoothType.ASD60) {
            return BlueClient.getInstance();
        }
        return new BluetoothSppClient();
    }
}
