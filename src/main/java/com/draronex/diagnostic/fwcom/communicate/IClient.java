package com.draronex.diagnostic.fwcom.communicate;

/**
 * A byte-stream client of a remote device. connect reports its outcome through the
 * ConnectionStatus set with setOnClientState; it may do so before it returns or later.
 */
public interface IClient {
    void connect(String address);

    boolean isConnected();

    String getAddress();

    void close();

    /**
     * Blocks until bytes arrive; throws when the link is lost.
     */
    int read(byte[] buffer, int offset, int count) throws Exception;

    /**
     * The bytes that arrived since the last call, or null when none arrived for a while.
     */
    byte[] read() throws Exception;

    void write(byte[] data) throws Exception;

    void setOnClientState(ConnectionStatus status);
}
