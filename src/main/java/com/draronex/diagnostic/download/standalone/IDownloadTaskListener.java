package com.draronex.diagnostic.download.standalone;

import com.draronex.diagnostic.download.IDownloadNotificationAction;
import com.draronex.diagnostic.download.DownloaderBase;

/**
 * Receives the per-file states of a DownloadTaskManager task, then the end of the whole task, when
 * the downloader's counts give how many files completed, failed and were cancelled.
 */
public interface IDownloadTaskListener extends IDownloadNotificationAction {
    void onDownloadTaskCompleted(DownloaderBase downloader);
}
