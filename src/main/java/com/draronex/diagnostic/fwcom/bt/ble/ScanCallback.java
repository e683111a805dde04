package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the devices of a BLE scan as they are seen, then onSuccess once the scan ended.
 */
public interface ScanCallback {
    void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onSuccess();
}
