package com.draronex.diagnostic.fwcom;

/**
 * Something that belongs to one service client, known by the client's id.
 */
public interface IClientResource {
    long getClientId();

    void setClientId(long id);
}
