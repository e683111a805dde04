package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * Receives the connection changes of dummy service clients and the notifications of their
 * in-process services.
 */
public interface IDummyServiceClientListener {
    void onDummyServiceConnected(DummyClientBaseImpl client);

    void onDummyServiceDisconnected(DummyClientBaseImpl client);

    void onDummyServiceResult(DummyClientBaseImpl client, ServiceInvokeNotification notification);
}
