/*
 * Listener interface with one callback that is handed a byte array.
 */
package com.draronex.legacycore;

public interface IKC501DataReceiver {
    void onKC501DataArrived(byte[] data);
}
