package com.draronex.diagnostic.fwcom;

/**
 * A process-wide wait point: Wait blocks until Notify is called. A Notify that comes while nobody
 * waits is kept for the next Wait, so a reply that arrives before the caller waits is not lost.
 */
public class ThreadWaitUtils {
    private static final ThreadWaitUtils INSTANCE = new ThreadWaitUtils();

    private boolean notified;

    private ThreadWaitUtils() {
    }

    public static ThreadWaitUtils getInstance() {
        return INSTANCE;
    }

    /**
     * Blocks until Notify, then consumes that notification. Returns early when interrupted.
     */
    public synchronized void Wait() {
        try {
            while (!notified) {
                wait();
            }
            notified = false;
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    public synchronized void Notify() {
        notified = true;
        notifyAll();
    }
}
