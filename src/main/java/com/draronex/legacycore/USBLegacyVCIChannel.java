/*
 * USB variant of the tty channel. It reuses initializeVCI and the VCI identity fields, but opens,
 * selects and closes the USB comm type in MyExport and skips the power and reboot steps. Detection
 * reuses a connection already marked in UsbDeviceManager and otherwise opens the USB comm first.
 */
package com.draronex.legacycore;

import android.content.Context;

import com.ralmezo.platform.MyExport;

public class USBLegacyVCIChannel extends TtyLegacyVCIChannel {
    public static final String channelName = "USB";
    Context context;
    protected USBLegacyVCIChannel(Context context) {
        super(context);
        this.context=context;
        setChannelType(TYPE_USB);
    }

    public USBLegacyVCIChannel(Context context, String name) {
        this(context);
        // The name argument is ignored; the channel is always named by channelName.
        setName(channelName);
    }

    @Override
    protected void onOpen() throws Exception {
        if (!MyExport.initComm(MyExport.COMM_TYPE_USB, getName())) {
            throw new Exception("no vci channel found.");
        }
        MyExport.setComm(MyExport.COMM_TYPE_USB);
        if (!initializeVCI()) {
            // Marks the shared manager disconnected and drops its current device, so a later
            // detection reopens the comm instead of relying on the old connection.
            UsbDeviceManager.getInstance().setDisConnected();
            throw new Exception("can not initialize vci device.");
        } else {
            postChannelOpened();
        }
    }

    @Override
    protected void onClose() {
        // Unlike the tty parent, closing here does not power the VCI off.
        setState(false);
        MyExport.closeComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_USB);
    }

    @Override
    public boolean initializeVCIForDetectingAvailable() {
        // When the manager reports a live connection, initComm is skipped and only the VCI is
        // initialised.
        if(UsbDeviceManager.getInstance().isConnected()){
            return init();
        }else{
            if (MyExport.initComm(MyExport.COMM_TYPE_USB, getName())) {
                MyExport.setComm(MyExport.COMM_TYPE_USB);
                return init();
            }else{
                return false;
            }
        }
    }

    /**
     * Same failure path as the parent's detection method but without onClose, so the USB comm
     * stays open.
     */
    private boolean init(){
        if (!initializeVCI()) {
            this.setState(false);
            this.postChannelClosed(false, new Exception("init vci failed when detection."));
            return false;
        } else {
            return true;
        }
    }
    @Override
    public int read(byte[] buffer) {
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        return 0;
    }
}
