package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * Receives the connection changes of service clients and the notifications of their services.
 */
public interface IServiceClientListener {
    void onServiceConnected(ClientBaseImpl<?, ?> client);

    void onServiceDisconnected(ClientBaseImpl<?, ?> client);

    void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notification);
}
