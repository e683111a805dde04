package com.draronex.appcore.ecudata;

import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;

/**
 * Results of ECUDataManager's requests, called on its schedule thread (downloads: on the
 * downloader's thread; downloader is null when the download could not start).
 */
public interface IECUDataManagerEventListener {
    void onECUDataListFileCompleted(StateResult<ListFileResult> result);

    void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> result);

    void onECUDataUpdateNotificationCompleted(StateResult<String> result);

    void onECUDataDownloadNotificationCompleted(StateResult<String> result);

    void onECUDataScoreCompleted(StateResult<UserScoreResult> result);

    void onECUDataFileDownloadStateChanged(DownloaderBase downloader, DownloadNotification notification);
}
