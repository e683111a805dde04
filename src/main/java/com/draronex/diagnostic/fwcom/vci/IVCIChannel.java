package com.draronex.diagnostic.fwcom.vci;

/**
 * A transport to the VCI. The channel type is one of the VCIChannelImpl TYPE_* values.
 */
public interface IVCIChannel {
    int getChannelType();
}
