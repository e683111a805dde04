package com.draronex.diagnostic.fwcom.communicate;

/**
 * Outcome of a client's connect: success, or failure with its cause.
 */
public interface ConnectionStatus {
    void onState(boolean isSuccess, Exception e);
}
