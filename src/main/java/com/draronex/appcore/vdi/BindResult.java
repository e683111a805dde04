package com.draronex.appcore.vdi;

import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;

import java.io.Serializable;

/**
 * Outcome of binding a VDI serial number (BoschVdiManager.bindSerialNo).
 */
public class BindResult implements Serializable {
    /** True when a real serial number (not the placeholder) was bound. */
    public boolean isBin;
    public boolean result;
    /** The VDI's answer (serial number and IP) stored for the next connection. */
    public BroadcastResponse newResponse;
}
