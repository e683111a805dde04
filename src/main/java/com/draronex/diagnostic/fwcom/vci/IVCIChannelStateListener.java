/*
 * Callbacks a VCIChannelImpl makes to each added listener when it opens or closes.
 */
package com.draronex.diagnostic.fwcom.vci;

public interface IVCIChannelStateListener {
    void onVCIChannelOpened(VCIChannelImpl vciChannel);

    void onVCIChannelClosed(VCIChannelImpl vciChannel, VCIDevice.ChannelCloseReason reason);
}
