package com.draronex.diagnostic.fwcom.servicedriver.download;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.download.DownloadQueue;
import com.draronex.diagnostic.download.DownloadScheduler;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;

/**
 * The client of the download service, which runs in this process: connecting starts a
 * DownloadScheduler over the client's request queue, and the scheduler posts every download's
 * START, PROGRESS and END notification back to this client's listeners.
 */
public class DownloadServiceClient extends ClientBaseImpl<DownloadParameter, DownloadNotification> {
    public static final String NAME = "DownloadServiceClient";

    private final Context context;
    private volatile DownloadQueue queue;
    private volatile DownloadScheduler scheduler;

    public DownloadServiceClient(Context context) {
        super(NAME);
        this.context = context;
    }

    /**
     * Queues a download; the client connects first when needed. Returns false for a request
     * without URLs, with an empty URL, or without a target directory that exists or can be made.
     */
    public boolean download(DownloadParameter parameter) {
        return invoke(parameter);
    }

    /** Cancels the URL, whether its task waits in the queue or runs. */
    public void cancel(String url) {
        DownloadQueue q = queue;
        if (q != null) {
            q.remove(url);
        }
        DownloadScheduler s = scheduler;
        if (s != null) {
            s.cancel(url);
        }
    }

    @Override
    protected boolean onConnect() {
        queue = new DownloadQueue(this);
        scheduler = new DownloadScheduler(context, queue, getClientId());
        return scheduler.isRunning();
    }

    @Override
    protected void onDisconnect() {
        DownloadScheduler s = scheduler;
        scheduler = null;
        queue = null;
        if (s != null) {
            s.cancelAll();
            s.stop();
        }
    }

    @Override
    protected boolean onInvoke(DownloadParameter parameter) {
        DownloadQueue q = queue;
        if (q == null || parameter == null || parameter.getUrls() == null || parameter.getUrls().length == 0
                || TextUtils.isEmpty(parameter.getTargetDir())) {
            return false;
        }
        for (String url : parameter.getUrls()) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
        }
        if (!FileUtils.createDir(parameter.getTargetDir())) {
            return false;
        }
        q.enqueue(parameter);
        return true;
    }

    /** The downloader goes on changing the notification it posted, so a pooled copy is queued. */
    @Override
    protected DownloadNotification onNotificationQueued(DownloadNotification notification) {
        return DownloadNotification.newInstance().copyFrom(notification);
    }

    @Override
    protected void onNotificationDispatched(DownloadNotification notification) {
        notification.recycle();
    }
}
