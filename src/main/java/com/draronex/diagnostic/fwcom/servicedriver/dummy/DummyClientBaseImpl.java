package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import android.util.Log;

import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named client of a service that runs inside this process in place of a bound service. The
 * listeners hear when it connects and disconnects, and get every notification the service posts,
 * on the posting thread.
 */
public abstract class DummyClientBaseImpl implements IClientResource {
    private static final String TAG = "DummyClientBaseImpl";
    private static final AtomicLong NEXT_CLIENT_ID = new AtomicLong(1);

    private final String name;
    private final CopyOnWriteArrayList<IDummyServiceClientListener> listeners =
            new CopyOnWriteArrayList<IDummyServiceClientListener>();
    private volatile boolean connected;
    private volatile long clientId = NEXT_CLIENT_ID.getAndIncrement();

    protected DummyClientBaseImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public long getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(long id) {
        this.clientId = id;
    }

    public void addListener(IDummyServiceClientListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(IDummyServiceClientListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Starts the in-process service when not connected yet; returns whether the client is connected. */
    public synchronized boolean connect() {
        if (connected) {
            return true;
        }
        if (!onConnect()) {
            return false;
        }
        connected = true;
        for (IDummyServiceClientListener listener : listeners) {
            listener.onDummyServiceConnected(this);
        }
        return true;
    }

    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        onDisconnect();
        for (IDummyServiceClientListener listener : listeners) {
            listener.onDummyServiceDisconnected(this);
        }
    }

    protected abstract boolean onConnect();

    protected abstract void onDisconnect();

    /** Hands a notification of the service to the listeners; dropped while not connected. */
    protected void postResult(ServiceInvokeNotification notification) {
        if (!connected) {
            return;
        }
        notification.setClientId(clientId);
        for (IDummyServiceClientListener listener : listeners) {
            try {
                listener.onDummyServiceResult(this, notification);
            } catch (RuntimeException e) {
                Log.e(TAG, name + ": listener failed", e);
            }
        }
    }
}
