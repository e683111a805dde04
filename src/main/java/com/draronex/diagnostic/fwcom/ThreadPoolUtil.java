/*
 * Runs background jobs on one process-wide pool that hands each job straight to a thread instead
 * of queueing it.
 */
package com.draronex.diagnostic.fwcom;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool for background jobs. Threads are created on demand, are daemons and end after
 * 60 s without work.
 */
public final class ThreadPoolUtil {
    private static final AtomicInteger THREAD_COUNT = new AtomicInteger();
    /**
     * With core size 0 and a SynchronousQueue no job waits: an idle thread takes it, otherwise a
     * new thread is made, with no limit on their number.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(0, Integer.MAX_VALUE,
            60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            // The shared counter numbers the threads fwcom-pool-1, fwcom-pool-2 and so on.
            Thread thread = new Thread(runnable, "fwcom-pool-" + THREAD_COUNT.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    private ThreadPoolUtil() {
    }

    public static void execute(Runnable runnable) {
        EXECUTOR.execute(runnable);
    }
}
