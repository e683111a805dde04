package com.draronex.legacycore;

/**
 * State of the Bluetooth byte pipe (com.ralmezo.platform.BluetoothComm).
 */
public interface IBluetoothCommStateListener {
    void onBluetoothCommOpened();

    void onBluetoothCommClosed(Exception error);
}
