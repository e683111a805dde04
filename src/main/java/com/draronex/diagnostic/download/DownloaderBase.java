package com.draronex.diagnostic.download;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A download task: the URLs of one DownloadParameter, fetched in turn when the task runs. State
 * changes go to the action; every completion is counted as completed, failed or cancelled.
 */
public abstract class DownloaderBase implements Runnable {
    private volatile DownloadParameter parameter;
    private volatile IDownloadNotificationAction action;
    private volatile boolean canceled;
    private final Set<String> canceledUrls =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private volatile String name;
    private volatile Context context;
    private final AtomicInteger completedNum = new AtomicInteger();
    private final AtomicInteger failedNum = new AtomicInteger();
    private final AtomicInteger cancelledNum = new AtomicInteger();

    public DownloaderBase() {
    }

    public DownloaderBase(DownloadParameter parameter, IDownloadNotificationAction action) {
        this.parameter = parameter;
        this.action = action;
    }

    /**
     * Runs the task on the calling thread. The counts start from zero for each run, and they stay
     * readable after doDownload returns (a pooled downloader has dropped its parameter by then).
     */
    @Override
    public void run() {
        completedNum.set(0);
        failedNum.set(0);
        cancelledNum.set(0);
        doDownload();
    }

    protected abstract void doDownload();

    public DownloadParameter getParameter() {
        return parameter;
    }

    public void setParameter(DownloadParameter parameter) {
        this.parameter = parameter;
    }

    public void setAction(IDownloadNotificationAction action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /** Sets or clears the cancel of the whole task; clearing also drops the cancels of single URLs. */
    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
        if (!canceled) {
            canceledUrls.clear();
        }
    }

    /** Whether the whole task is cancelled. */
    public boolean isCanceled() {
        return canceled;
    }

    /** Whether the given URL is cancelled, alone or with the whole task. */
    public boolean isCanceled(String url) {
        return canceled || (url != null && canceledUrls.contains(url));
    }

    /** Cancels one URL of the task, or the whole task when url is empty. */
    public void cancel(String url) {
        if (TextUtils.isEmpty(url)) {
            canceled = true;
        } else {
            canceledUrls.add(url);
        }
    }

    public int getCompletedNum() {
        return completedNum.get();
    }

    public int getFailedNum() {
        return failedNum.get();
    }

    public int getCancelledNum() {
        return cancelledNum.get();
    }

    protected void postStart(DownloadNotification notification) {
        IDownloadNotificationAction a = action;
        if (a != null) {
            a.onDownloadStart(this, notification);
        }
    }

    protected void postProgressChanged(DownloadNotification notification) {
        IDownloadNotificationAction a = action;
        if (a != null) {
            a.onDownloadProgressChanged(this, notification);
        }
    }

    /** Counts the end of one URL, then hands it to the action. */
    protected void postCompleted(DownloadNotification notification) {
        if (notification.isCanceled()) {
            cancelledNum.incrementAndGet();
        } else if (notification.isHasError()) {
            failedNum.incrementAndGet();
        } else {
            completedNum.incrementAndGet();
        }
        IDownloadNotificationAction a = action;
        if (a != null) {
            a.onDownloadCompleted(this, notification);
        }
    }
}
