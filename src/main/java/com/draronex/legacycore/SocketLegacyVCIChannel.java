/*
 * Opens a VCI channel through the native comm layer's socket type, and the channel name is the
 * address it is given. onOpen calls initComm for that address, passes the socket type to setComm,
 * runs initializeVCI and then posts the channel opened, throwing instead at either failed step.
 * onClose closes the socket comm, and select() passes the socket type to setComm again.
 */
package com.draronex.legacycore;

import android.content.Context;

import com.ralmezo.platform.MyExport;

/**
 * VCI channel to a VDI over TCP ("host:port"), native comm slot 4.
 */
public class SocketLegacyVCIChannel extends TtyLegacyVCIChannel {

    public SocketLegacyVCIChannel(Context context, String address) {
        super(context);
        setChannelType(TYPE_SOCKET);
        setName(address);
    }

    @Override
    protected void onOpen() throws Exception {
        if (!MyExport.initComm(MyExport.COMM_TYPE_SOCKET, getName())) {
            throw new Exception("no vci found at " + getName());
        }
        MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
        // When VCI setup fails, the socket comm that initComm opened above is closed before
        // throwing.
        if (!initializeVCI()) {
            MyExport.closeComm(MyExport.COMM_TYPE_SOCKET);
            throw new Exception("can not initialize vci device.");
        }
        postChannelOpened();
    }

    @Override
    protected void onClose() {
        MyExport.closeComm(MyExport.COMM_TYPE_SOCKET);
    }

    @Override
    public void select() {
        MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
    }
}
