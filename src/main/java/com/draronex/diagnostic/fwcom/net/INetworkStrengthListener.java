package com.draronex.diagnostic.fwcom.net;

/**
 * Told when the network signal turns strong or weak.
 */
public interface INetworkStrengthListener {

    void onStrongSignal();

    void onWeakSignal();
}
