package com.draronex.diagnostic.fwcom.servicedriver;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * A named client of a service. It connects to the service, hands requests of type P to it, and
 * passes the notifications of type N that the service posts to its notification queue on to the
 * listeners, which also hear when the client connects and disconnects.
 */
public abstract class ClientBaseImpl<P, N extends ServiceInvokeNotification> extends ServiceClientBase<IServiceClientListener> {
    private static final String TAG = "ClientBaseImpl";

    private final NotificationQueue<N> notificationQueue;

    protected ClientBaseImpl(String name) {
        super(name);
        this.notificationQueue = new NotificationQueue<N>(this);
    }

    public NotificationQueue<N> getNotificationQueue() {
        return notificationQueue;
    }

    @Override
    protected void notifyConnected(IServiceClientListener listener) {
        listener.onServiceConnected(this);
    }

    @Override
    protected void notifyDisconnected(IServiceClientListener listener) {
        listener.onServiceDisconnected(this);
    }

    /** Hands a request to the service, connecting first; false when it could not be handed over. */
    public boolean invoke(P request) {
        return connect() && onInvoke(request);
    }

    protected abstract boolean onInvoke(P request);

    /** The object to queue for a posted notification; a client whose service reuses objects copies. */
    protected N onNotificationQueued(N notification) {
        return notification;
    }

    /** Called after every listener has had the notification. */
    protected void onNotificationDispatched(N notification) {
    }

    void dispatchResult(N notification) {
        for (IServiceClientListener listener : getListeners()) {
            try {
                listener.onServiceResult(this, notification);
            } catch (RuntimeException e) {
                Log.e(TAG, getName() + ": listener failed", e);
            }
        }
        onNotificationDispatched(notification);
    }
}
