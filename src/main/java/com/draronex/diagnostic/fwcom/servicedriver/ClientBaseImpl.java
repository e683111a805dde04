package com.draronex.diagnostic.fwcom.servicedriver;

import android.util.Log;

import com.draronex.diagnostic.fwcom.IClientResource;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named client of a service. It connects to the service, hands requests of type P to it, and
 * passes the notifications of type N that the service posts to its notification queue on to the
 * listeners, which also hear when the client connects and disconnects.
 */
public abstract class ClientBaseImpl<P, N extends ServiceInvokeNotification> implements IClientResource {
    private static final String TAG = "ClientBaseImpl";
    private static final AtomicLong NEXT_CLIENT_ID = new AtomicLong(1);

    private final String name;
    private final NotificationQueue<N> notificationQueue;
    private final CopyOnWriteArrayList<IServiceClientListener> listeners =
            new CopyOnWriteArrayList<IServiceClientListener>();
    private volatile boolean connected;
    private volatile long clientId = NEXT_CLIENT_ID.getAndIncrement();

    protected ClientBaseImpl(String name) {
        this.name = name;
        this.notificationQueue = new NotificationQueue<N>(this);
    }

    public String getName() {
        return name;
    }

    public NotificationQueue<N> getNotificationQueue() {
        return notificationQueue;
    }

    @Override
    public long getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(long id) {
        this.clientId = id;
    }

    public void addListener(IServiceClientListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(IServiceClientListener listener) {
        listeners.remove(listener);
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects to the service when not connected yet; returns whether the client is connected. */
    public synchronized boolean connect() {
        if (connected) {
            return true;
        }
        if (!onConnect()) {
            return false;
        }
        connected = true;
        for (IServiceClientListener listener : listeners) {
            listener.onServiceConnected(this);
        }
        return true;
    }

    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        connected = false;
        onDisconnect();
        for (IServiceClientListener listener : listeners) {
            listener.onServiceDisconnected(this);
        }
    }

    /** Hands a request to the service, connecting first; false when it could not be handed over. */
    public boolean invoke(P request) {
        return connect() && onInvoke(request);
    }

    protected abstract boolean onConnect();

    protected abstract void onDisconnect();

    protected abstract boolean onInvoke(P request);

    /** The object to queue for a posted notification; a client whose service reuses objects copies. */
    protected N onNotificationQueued(N notification) {
        return notification;
    }

    /** Called after every listener has had the notification. */
    protected void onNotificationDispatched(N notification) {
    }

    void dispatchResult(N notification) {
        for (IServiceClientListener listener : listeners) {
            try {
                listener.onServiceResult(this, notification);
            } catch (RuntimeException e) {
                Log.e(TAG, name + ": listener failed", e);
            }
        }
        onNotificationDispatched(notification);
    }
}
