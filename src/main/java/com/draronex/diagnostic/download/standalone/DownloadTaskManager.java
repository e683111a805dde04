package com.draronex.diagnostic.download.standalone;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.DownloaderFactory;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs download tasks outside the download service, two at a time. Each task downloads the URLs
 * of its parameter into the target directory with the downloader DownloaderFactory gives for the
 * first URL; the listener gets every file's start, progress and completion, then the task's end.
 */
public class DownloadTaskManager {
    private static final String TAG = "DownloadTaskManager";
    private static final int MAX_WORKTHREAD = 2;

    private final IDownloadTaskListener listener;
    private final ThreadPoolExecutor executors;

    public DownloadTaskManager(IDownloadTaskListener listener) {
        this.listener = listener;
        final AtomicInteger threadNo = new AtomicInteger();
        executors = new ThreadPoolExecutor(MAX_WORKTHREAD, MAX_WORKTHREAD, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "DownloadTask-" + threadNo.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        executors.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a task. Returns false, and queues nothing, when the parameter has no URLs, an empty
     * URL, no target directory that exists or can be made, or a first URL no downloader handles.
     */
    public boolean addTask(final DownloadParameter parameter) {
        if (parameter == null || parameter.getUrls() == null || parameter.getUrls().length == 0
                || TextUtils.isEmpty(parameter.getTargetDir())) {
            return false;
        }
        for (String url : parameter.getUrls()) {
            if (TextUtils.isEmpty(url)) {
                return false;
            }
        }
        final String firstUrl = parameter.getUrls()[0];
        String lowUrl = firstUrl.toLowerCase();
        if (!lowUrl.startsWith("ftp:") && !lowUrl.startsWith("http://") && !lowUrl.startsWith("https://")) {
            return false;
        }
        if (!FileUtils.createDir(parameter.getTargetDir())) {
            return false;
        }

        executors.execute(new Runnable() {
            @Override
            public void run() {
                // The downloader is taken from its pool on this thread, so when it recycles itself
                // at the end of the run it cannot be handed to another task before the task end is
                // reported.
                DownloaderBase downloader = DownloaderFactory.getDownloader(firstUrl);
                downloader.setAction(listener);
                downloader.setParameter(parameter);
                downloader.setCanceled(false);
                downloader.setName(firstUrl);
                try {
                    downloader.run();
                } catch (RuntimeException e) {
                    Log.e(TAG, "download task failed: " + firstUrl, e);
                }
                listener.onDownloadTaskCompleted(downloader);
            }
        });
        return true;
    }
}
