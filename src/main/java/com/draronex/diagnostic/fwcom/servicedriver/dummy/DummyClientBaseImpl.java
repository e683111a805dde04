package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ServiceClientBase;

/**
 * A named client of a service that runs inside this process in place of a bound service. The
 * listeners hear when it connects and disconnects, and get every notification the service posts,
 * on the posting thread.
 */
public abstract class DummyClientBaseImpl extends ServiceClientBase<IDummyServiceClientListener> {
    private static final String TAG = "DummyClientBaseImpl";

    protected DummyClientBaseImpl(String name) {
        super(name);
    }

    @Override
    protected void notifyConnected(IDummyServiceClientListener listener) {
        listener.onDummyServiceConnected(this);
    }

    @Override
    protected void notifyDisconnected(IDummyServiceClientListener listener) {
        listener.onDummyServiceDisconnected(this);
    }

    /** Hands a notification of the service to the listeners; dropped while not connected. */
    protected void postResult(ServiceInvokeNotification notification) {
        if (!isConnected()) {
            return;
        }
        notification.setClientId(getClientId());
        for (IDummyServiceClientListener listener : getListeners()) {
            try {
                listener.onDummyServiceResult(this, notification);
            } catch (RuntimeException e) {
                Log.e(TAG, getName() + ": listener failed", e);
            }
        }
    }
}
