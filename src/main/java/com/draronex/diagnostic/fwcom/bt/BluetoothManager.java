package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

/**
 * The local Bluetooth adapter and its bonded (paired) devices.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    private static final long ENABLE_TIMEOUT = 5000;

    private BluetoothManager() {
    }

    private static BluetoothAdapter getAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothAdapterEnabled() {
        BluetoothAdapter adapter = getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * Switches the adapter on when it is off and waits up to 5 s for it.
     *
     * @return whether the adapter is on
     */
    public static boolean enableBluetoothAdapterIfNecessary() {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return false;
        }
        if (adapter.isEnabled()) {
            return true;
        }
        try {
            if (!adapter.enable()) {
                return false;
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to enable Bluetooth: " + e.getMessage());
            return false;
        }
        long deadline = SystemClock.uptimeMillis() + ENABLE_TIMEOUT;
        while (!adapter.isEnabled() && SystemClock.uptimeMillis() < deadline) {
            SystemClock.sleep(100);
        }
        return adapter.isEnabled();
    }

    /**
     * @return the bonded devices, empty when there is no adapter or no permission
     */
    public static ArrayList<BluetoothDevice> findAllBoundDevices() {
        ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null) {
            return devices;
        }
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                devices.addAll(bonded);
            }
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to list bonded devices: " + e.getMessage());
        }
        return devices;
    }

    public static BluetoothDevice findBoundDeviceByName(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        for (BluetoothDevice device : findAllBoundDevices()) {
            if (name.equals(device.getName())) {
                return device;
            }
        }
        return null;
    }

    /**
     * The MAC is compared without regard to case.
     */
    public static BluetoothDevice findBoundDeviceByMac(String mac) {
        if (mac == null || mac.length() == 0) {
            return null;
        }
        for (BluetoothDevice device : findAllBoundDevices()) {
            if (mac.equalsIgnoreCase(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    /**
     * A device by MAC whether bonded or not (BLE VCIs are not bonded); null for an invalid MAC.
     */
    public static BluetoothDevice getRemoteDevice(String mac) {
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || mac == null) {
            return null;
        }
        String address = mac.toUpperCase(Locale.US);
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        return adapter.getRemoteDevice(address);
    }
}
