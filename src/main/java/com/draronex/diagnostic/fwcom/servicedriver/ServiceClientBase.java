/*
 * Base of a named client that has a process-wide id, a listener list without duplicates and a
 * connected flag. connect() and disconnect() are synchronized and do nothing when the state is
 * already right. Only a real change calls the subclass's onConnect or onDisconnect and then tells
 * each listener through notifyConnected or notifyDisconnected.
 */
package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.IClientResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * What every named service client has, whatever its listener type L: an id, the listeners, and a
 * connection that they hear open and close.
 */
public abstract class ServiceClientBase<L> implements IClientResource {
    /**
     * Ids start at 1, and each new client takes the next one as its default id.
     */
    private static final AtomicLong NEXT_CLIENT_ID = new AtomicLong(1);

    private final String name;
    /**
     * Copy-on-write lets the listener loops here and in subclasses iterate while other threads add
     * or remove listeners.
     */
    private final CopyOnWriteArrayList<L> listeners = new CopyOnWriteArrayList<L>();
    private volatile boolean connected;
    private volatile long clientId = NEXT_CLIENT_ID.getAndIncrement();

    protected ServiceClientBase(String name) {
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

    public void addListener(L listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(L listener) {
        listeners.remove(listener);
    }

    protected List<L> getListeners() {
        return listeners;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects to the service when not connected yet; returns whether the client is connected. */
    public synchronized boolean connect() {
        if (connected) {
            return true;
        }
        // When onConnect fails, connected stays false and no listener is told, so the next
        // connect() tries again.
        if (!onConnect()) {
            return false;
        }
        connected = true;
        for (L listener : listeners) {
            notifyConnected(listener);
        }
        return true;
    }

    public synchronized void disconnect() {
        if (!connected) {
            return;
        }
        // The flag is cleared before onDisconnect, so a nested disconnect() call from it on the
        // same thread returns at once.
        connected = false;
        onDisconnect();
        for (L listener : listeners) {
            notifyDisconnected(listener);
        }
    }

    protected abstract boolean onConnect();

    protected abstract void onDisconnect();

    protected abstract void notifyConnected(L listener);

    protected abstract void notifyDisconnected(L listener);
}
