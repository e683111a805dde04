package com.draronex.diagnostic.fwcom;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A one-shot signal with a lock and a user state. A waiter calls wait(int) and a signaller sets the
 * user state and calls signAll. The signal is kept, so a signAll that comes before wait is not lost.
 * Neither side needs to hold a monitor; tryLock/unlock guard the user state between the two.
 */
public class SyncObject {
    private final ReentrantLock lock = new ReentrantLock();
    private final ReentrantLock signalLock = new ReentrantLock();
    private final Condition signalled = signalLock.newCondition();
    private boolean signal;
    private volatile Object userState;

    public boolean tryLock() {
        return lock.tryLock();
    }

    /**
     * Releases the lock when the calling thread holds it; otherwise does nothing.
     */
    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }

    /**
     * Waits until signAll was called or the timeout (ms) passed. The lock taken by tryLock is
     * released during the wait, so the signaller can take it, and taken again before returning.
     *
     * @return true when signalled, false on timeout or interruption
     */
    public boolean wait(int timeout) {
        int holds = 0;
        while (lock.isHeldByCurrentThread()) {
            lock.unlock();
            holds++;
        }
        boolean result;
        signalLock.lock();
        try {
            long remaining = TimeUnit.MILLISECONDS.toNanos(Math.max(timeout, 0));
            while (!signal && remaining > 0) {
                remaining = signalled.awaitNanos(remaining);
            }
            result = signal;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            result = signal;
        } finally {
            signalLock.unlock();
        }
        for (int i = 0; i < holds; i++) {
            lock.lock();
        }
        return result;
    }

    /**
     * Wakes every waiter, now and later.
     */
    public void signAll() {
        signalLock.lock();
        try {
            signal = true;
            signalled.signalAll();
        } finally {
            signalLock.unlock();
        }
    }

    public Object getUserState() {
        return userState;
    }

    public void setUserState(Object userState) {
        this.userState = userState;
    }
}
