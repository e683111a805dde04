package com.draronex.diagnostic.fwcom.servicedriver;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The notifications a service posts for its client. They are handed to the client's listeners in
 * order, on one dispatch thread of the client, so a service thread never waits on a listener.
 */
public class NotificationQueue<N extends ServiceInvokeNotification> {
    private final ClientBaseImpl<?, N> client;
    private final ThreadPoolExecutor dispatcher;

    NotificationQueue(ClientBaseImpl<?, N> client) {
        this.client = client;
        final String threadName = client.getName() + "-notify";
        dispatcher = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName);
                t.setDaemon(true);
                return t;
            }
        });
        dispatcher.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a notification. The client may take a copy here, because a service can go on
     * changing the object it posted.
     */
    public void enqueue(N notification) {
        final N item = client.onNotificationQueued(notification);
        dispatcher.execute(new Runnable() {
            @Override
            public void run() {
                client.dispatchResult(item);
            }
        });
    }
}
