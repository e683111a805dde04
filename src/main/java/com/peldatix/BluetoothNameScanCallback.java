/*
 * Watches a Bluetooth LE scan for a device whose advertised name equals the wanted name exactly.
 * On a match it records the device as the user's last VCI and marks the profile changed so persist
 * writes it. It then sends the page a BluetoothManager event holding a one-device list and stops
 * the scan; devices that do not match are ignored.
 */
package com.peldatix;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.bt.ble.ScanCallback;
import com.draronex.settings.UserProfile;

import java.util.ArrayList;
import java.util.List;

class BluetoothNameScanCallback implements ScanCallback {
   final String bluetoothName;
   final JavascriptEvent event;
   final DiagnosticApplicationPlugin plugin;

   BluetoothNameScanCallback(final DiagnosticApplicationPlugin plugin, final String bluetoothName, final JavascriptEvent event) {
      this.plugin = plugin;
      this.bluetoothName = bluetoothName;
      this.event = event;
   }

   public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
        List bluetoothDeviceList = new ArrayList();
        // The comparison is case-sensitive, and a device with no name never matches.
        if (device != null && !TextUtils.isEmpty(device.getName()) && device.getName().equals(this.bluetoothName)) {
            UserProfile.FavouriteBluetoothDevice bt = new UserProfile.FavouriteBluetoothDevice();
            bt.setMac(device.getAddress());
            bt.setName(device.getName());
            bluetoothDeviceList.add(bt);
            DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(bt);
            // setChanged comes before persist so that persist writes the profile even when its
            // content looks unchanged.
            DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setChanged(true);
            DiagnosticApplicationPlugin.applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();
            this.event.setData(bluetoothDeviceList);
            this.event.setFrom("BluetoothManager");
            this.plugin.retResult(this.event.toString(), true);
            // The scan is stopped on a match, after the answer has been sent.
            BlueClient.getInstance().stopLeScan();
        }
   }

   public void onSuccess() {
   }
}
