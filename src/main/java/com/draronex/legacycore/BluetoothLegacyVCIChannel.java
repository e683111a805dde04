/*
 * Legacy Bluetooth channel that opens and closes the MyExport comm layer with the Bluetooth comm
 * type, using the channel name as the device to open. It registers itself as the BluetoothComm
 * state listener, so a dropped link marks the channel closed and posts a close event. isAvailable
 * selects Bluetooth and runs the inherited VCI initialization.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.ralmezo.platform.BluetoothComm;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

public class BluetoothLegacyVCIChannel extends TtyLegacyVCIChannel implements IBluetoothCommStateListener {
    Context context;

    public BluetoothLegacyVCIChannel(Context context) {
        super(context);
        this.context = context;
        this.setChannelType(TYPE_BLUETOOTH);
        // Registered through static calls on BluetoothComm rather than on a per-instance object.
        BluetoothComm.setStateListener(this);
        BluetoothComm.setContext(context);
    }

    public BluetoothLegacyVCIChannel(Context context, String name) {
        this(context);
        setName(name);
    }

    @Override
    protected void onOpen() throws Exception {
        if(MyExport.initComm(MyExport.COMM_TYPE_BT, getName()) == false) throw new Exception("no vci channel found.");
        // Makes Bluetooth the active comm type only after initialization succeeded.
        MyExport.setComm(MyExport.COMM_TYPE_BT);
        Log.e("---->","BluetoothLegacyVCIChannel.onOpen.initializeVCI");
    }

    @Override
    protected void onClose() {
        MyExport.closeComm(MyExport.COMM_TYPE_BT);
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_BT);
    }


    @Override
    public boolean isAvailable() {
        if (isOpened() == false) return false;
        Log.e("---->","BluetoothLegacyVCIChannel.isAvailable.initializeVCI");
        // The comm type is selected first so that initializeVCI talks over Bluetooth.
        select();
        boolean ok = initializeVCI();
        if(!ok){
            MyExportEnvironment environment = MyExport.getEnvironment();
            if(environment != null){
                String vciSerial = DeviceCompat.getSerialNo(context);
                if(!TextUtils.isEmpty(vciSerial)){
                    Log.e("---->","初始化蓝牙失败，重置下载固件状态");
                    // After a failed initialization the firmware-downloaded flag for this device's
                    // serial is cleared; this step is skipped when there is no environment or no
                    // serial.
                    environment.setVCIFirmwareDownloaded(vciSerial, false);
                }
            }
        }
        return ok;
    }

    @Override
    public void onBluetoothCommOpened() {
    }

    @Override
    public void onBluetoothCommClosed(Exception error) {
        // Order: the state is marked closed, the comm is closed, then listeners are told, with
        // false and the link error.
        setState(false);
        onClose();
        postChannelClosed(false, error);
    }

    @Override
    public int read(byte[] readBytes) {
        return 0;
    }

    @Override
    public int write(byte[] writeBytes, int offset, int length) {
        return 0;
    }
}
