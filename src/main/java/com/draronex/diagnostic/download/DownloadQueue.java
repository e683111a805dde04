package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadServiceClient;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The download requests of one service client, in arrival order, waiting for the scheduler. The
 * scheduler posts the notifications of their downloads to this client.
 */
public class DownloadQueue {
    private final DownloadServiceClient client;
    private final ConcurrentLinkedQueue<DownloadParameter> items = new ConcurrentLinkedQueue<DownloadParameter>();

    public DownloadQueue(DownloadServiceClient client) {
        this.client = client;
    }

    public DownloadServiceClient getClient() {
        return client;
    }

    public void enqueue(DownloadParameter parameter) {
        items.offer(parameter);
    }

    /** The oldest request, or null when none waits. */
    public DownloadParameter dequeue() {
        return items.poll();
    }

    /** Drops the waiting requests that download the given URL; returns whether any was dropped. */
    public boolean remove(String url) {
        boolean removed = false;
        Iterator<DownloadParameter> it = items.iterator();
        while (it.hasNext()) {
            for (String u : it.next().getUrls()) {
                if (u.equals(url)) {
                    it.remove();
                    removed = true;
                    break;
                }
            }
        }
        return removed;
    }
}
