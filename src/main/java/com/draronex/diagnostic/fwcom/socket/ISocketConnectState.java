package com.draronex.diagnostic.fwcom.socket;

/**
 * Whether the VDI link through the local hostapd service is up.
 */
public interface ISocketConnectState {
    void onConnectState(boolean connected);
}
