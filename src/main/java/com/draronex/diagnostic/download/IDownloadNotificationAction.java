package com.draronex.diagnostic.download;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Receives the state changes of a downloader: one start per attempt, progress while data arrives
 * and one completion per URL.
 */
public interface IDownloadNotificationAction {
    void onDownloadStart(DownloaderBase downloader, DownloadNotification notification);

    void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification);

    void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification);
}
