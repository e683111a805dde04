package com.draronex.diagnostic.fwcom.vci;

/**
 * State of a device client: 0 after a connect attempt, 1 when the device went away.
 */
public interface IClientStateListener {
    void onDeviceState(int state, Object extra);
}
