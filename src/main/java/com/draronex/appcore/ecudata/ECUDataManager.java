/*
 * Runs ECU data cloud work on the schedule machine's own handler thread: listing remote files,
 * reporting finished downloads, scoring files, uploading local files, listing local backups and
 * downloading stored files. Each public request method starts the machine if needed, packs its
 * argument into a delayed Message and returns only whether it was queued. handleMessage then
 * dispatches on the what code to a do* worker. The worker calls a service synchronously, remaps
 * the result code through fixedErrorCode and hands the result to every registered listener.
 * Downloads first fetch a URL from the auth service and then run through DownloadTaskManager. Its
 * callbacks come back to this class and are forwarded to the same listeners.
 */
package com.draronex.appcore.ecudata;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.draronex.dcloud.EcuDataService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.OSSCloudService;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.GetUploadUrlResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReqUploadUrlParmeter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ModelProfile;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 汽车数据管理器
 *
 */
public class ECUDataManager extends ScheduleMachine implements IDownloadTaskListener{

    /**
     * Message what codes that handleMessage switches on, so each value must stay distinct.
     */
    private static final int WHAT_LIST_FILE = 0;
    private static final int WHAT_NOTIFY_DOWNLOADED = 1;
    private static final int WHAT_SCORE = 2;
    private static final int WHAT_DOWNLOAD_FILE = 3;
    private static final int WHAT_LOCAL_BACKUPS = 4;
    private static final int WHAT_UPLOAD_LOCAL_FILE = 5;

    /**
     * Codes that replace server codes in fixedErrorCode; the first is also the error code of a
     * failed auth lookup in doDownloadOSSFile.
     */
    private static final int ERR_CLOUD_SERVICE_FAILED = 20002;
    private static final int ERR_CLOUD_PARAM_FORMAT_INVALID = 20102;
    private static final int ERR_CLOUD_ECU_DATA_FILE_LOST = 20207;

    /**
     * Callers add and remove listeners on their own threads while the post* loops iterate on the
     * worker thread. The copy-on-write list lets those loops run without a
     * ConcurrentModificationException.
     */
    private List<IECUDataManagerEventListener> callbacks = new CopyOnWriteArrayList<>();

    private ApplicationEnvironment environment;

    /**
     * The data service is built once in the constructor, while the download manager is created
     * lazily by the first doDownloadFile.
     */
    private EcuDataService service;
    private DownloadTaskManager downloadTaskManager;
    private NetPadCloudAuthService authService;

    /**
     * Both services run in test mode when the environment is in debug. doUploadFile copies the
     * auth service's flag onto the storage service it creates. The machine itself is not started
     * here; the first request starts it through startIfNecessary.
     */
    public ECUDataManager(ApplicationEnvironment environment) {
        super("ECU_DATA$1");
        service = new EcuDataService(ModelProfile.getEcuDataUri());
        service.setTest(environment.isDebug());
        authService = new NetPadCloudAuthService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        authService.setTest(environment.isDebug());
        this.environment = environment;
    }

    /**
     * Returns the backing list itself rather than a copy, so changes made through it change who
     * receives events.
     */
    public List<IECUDataManagerEventListener> getEventListeners() {
        return callbacks;
    }

    public void addEventListener(IECUDataManagerEventListener callback) {
        // Locking makes contains-then-add one step, so two threads adding the same listener still
        // register it once. A null listener is ignored.
        synchronized (this.callbacks) {
            if (callback != null) {
                if (!this.callbacks.contains(callback)) {
                    this.callbacks.add(callback);
                }
            }
        }
    }

    public void removeEventListener(IECUDataManagerEventListener callback) {
        // Removing a null or unregistered listener does nothing.
        synchronized (this.callbacks) {
            if (callback != null) {
                if (this.callbacks.contains(callback)) {
                    this.callbacks.remove(callback);
                }
            }
        }
    }

    /**
     * 列举匹配的文件及文件夹
     *
     * @param parameter
     */
    public boolean listFile(ListFileParameter parameter) {
        // A true return means only that the request was queued. The listing result arrives later
        // through onECUDataListFileCompleted, and false is returned only when no handler exists
        // even after starting.
        this.startIfNecessary();

        Handler handler = this.getScheduleHandlerIfAvailable();
        if(handler == null) {
            return false;
        }

        android.os.Message message = handler.obtainMessage(WHAT_LIST_FILE);
        message.obj = parameter;
        handler.sendMessageDelayed(message, 10);

        return true;
    }

    /**
     * 列举本地
     * @param path
     * @return
     */
    public boolean getEcuDataLocalBackups(String path, String keyword, boolean searchSubdir) {
        this.startIfNecessary();

        Handler handler = this.getScheduleHandlerIfAvailable();
        if(handler == null) {
            return false;
        }
        // Three values travel in a Bundle instead of obj. handleMessage reads them back under the
        // same three keys, so the keys must match on both sides.
        android.os.Message message = handler.obtainMessage(WHAT_LOCAL_BACKUPS);

        Bundle bundle = new Bundle();
        bundle.putString("path", path);
        bundle.putString("keyword", keyword);
        bundle.putBoolean("searchSubdir", searchSubdir);
        message.setData(bundle);

        // The 2 ms delay is shorter than the 10 ms used elsewhere. A local-backups request can
        // therefore run ahead of a remote request queued just before it.
        handler.sendMessageDelayed(message, 2);
        return true;
    }

    /**
     * 上传本地文件
     *
     * @param reqUploadFileParmeter
     * @return
     */
    public boolean uploadEcuDataLocalFile(UploadFileParmeter.ReqUploadFileParmeter reqUploadFileParmeter) {
        this.startIfNecessary();

        Handler handler = this.getScheduleHandlerIfAvailable();
        if(handler == null) {
            return false;
        }

        android.os.Message message = handler.obtainMessage(WHAT_UPLOAD_LOCAL_FILE);
        message.obj = reqUploadFileParmeter;
        handler.sendMessageDelayed(message, 10);

        return true;
    }

    /**
     * 删除匹配的本地文件
     * @param path
     * @return
     */
    public boolean delEcuDataLocalBackups(String path) {
        // Runs synchronously on the caller's thread and notifies no listener, unlike the other
        // requests.
        return EcuDataUtils.delLocalBackups(path);
    }

    /**
     * 上报已下载
     *
     * @param keyPath
     */
    public boolean notifyDownloadingSuccess(String keyPath) {
        this.startIfNecessary();

        Handler handler = this.getScheduleHandlerIfAvailable();
        if(handler == null) {
            return false;
        }

        android.os.Message message = handler.obtainMessage(WHAT_NOTIFY_DOWNLOADED);
        message.obj = keyPath;
        handler.sendMessageDelayed(message, 10);

        return true;
    }

    /**
     * 对文件评分
     *
     * @param parameter
     */
    public boolean scoreFile(UserScoreParameter parameter) {
        this.startIfNecessary();

        Handler handler = this.getScheduleHandlerIfAvailable();
        if(handler == null) {
            return false;
        }

        android.os.Message message = handler.obtainMessage(WHAT_SCORE);
        message.obj = parameter;
        handler.sendMessageDelayed(message, 10);

        return true;
    }

    /**
     * 下载文件
     *
     * @param parameter
     */
    public boolean downloadFile(DownloadOSSFileParameter parameter) {
        this.startIfNecessary();

        Handler handler = this.getScheduleHandlerIfAvailable();
        if(handler == null) {
            return false;
        }
        // With no signed-in user the request is refused before queueing, so listeners get no
        // failure notification for it.
        if(environment.getUser() == null) {
            return false;
        }

        android.os.Message message = handler.obtainMessage(WHAT_DOWNLOAD_FILE);
        message.obj = parameter;
        handler.sendMessageDelayed(message, 10);

        return true;
    }

    @Override
    protected void handleMessage(android.os.Message msg) {
        // Runs on the schedule handler's thread, so the do* workers run one at a time and each
        // network call blocks the messages behind it. Unknown what codes are ignored.
        switch(msg.what) {
            case WHAT_LIST_FILE:
                doListFile((ListFileParameter)msg.obj);
                break;
            case WHAT_NOTIFY_DOWNLOADED:
                doNotifyDownloadingSuccess((String)msg.obj);
                break;
            case WHAT_SCORE:
                doScore((UserScoreParameter)msg.obj);
                break;
            case WHAT_DOWNLOAD_FILE:
                doDownloadOSSFile((DownloadOSSFileParameter)msg.obj);
                break;
            case WHAT_LOCAL_BACKUPS:
                Bundle data = msg.getData();
                doLocalBackups(
                        data.getString("path"),
                        data.getString("keyword"),
                        data.getBoolean("searchSubdir"));
                break;
            case WHAT_UPLOAD_LOCAL_FILE:
                doUploadFile((UploadFileParmeter.ReqUploadFileParmeter)msg.obj);
                break;

        }
    }

    /**
     * The first request starts the machine so that getScheduleHandlerIfAvailable has a handler to
     * return; later calls return at once.
     */
    private void startIfNecessary() {
        if(this.isRunning()) {
            return;
        }
        this.start();
    }

    /**
     * Uploading takes three steps in this order: ask the server for an upload key, send the file
     * to object storage under that key, then post the file's metadata under the same key. Any
     * failure stops the chain, and exactly one completion event is posted. Code 2 means the
     * storage upload failed or the metadata post threw; otherwise the code comes from the
     * upload-key request or the metadata post, both through fixedErrorCode.
     */
    private void doUploadFile(UploadFileParmeter.ReqUploadFileParmeter reqUploadFileParmeter) {
        ReqUploadUrlParmeter reqUploadUrlParmeter = new ReqUploadUrlParmeter();
        reqUploadUrlParmeter.source = "APP";
        // Strips the backups root from the local path. If the root is "/sd/ecu", then
        // "/sd/ecu/x/y.bin" becomes "/x/y.bin". String.replace removes every occurrence of the
        // root, not just the leading one.
        reqUploadUrlParmeter.url = reqUploadFileParmeter.path.replace( EcuDataUtils.getBackupsPath(),"");

        StateResult<GetUploadUrlResult> getUploadUrlResult =
                fixedErrorCode(this.service.getUploadUrl(reqUploadUrlParmeter));
        // Starts empty and is either given a code by a failure branch or replaced whole by the
        // metadata post's result.
        StateResult<String> result = new StateResult<>();

        if (getUploadUrlResult.code == 0) {

            UploadFileParmeter.PostUploadFileParmeter postUploadFileParmeter =
                    new UploadFileParmeter.PostUploadFileParmeter();

            // A fresh storage client is built for each upload from the model profile's storage
            // URI.
            String ossHttpUrl = environment.getSettings().getModelProfile().getCloudOSSServiceUri();

            OSSCloudService service = new OSSCloudService(ossHttpUrl);
            service.setTest(authService.isTest());

            // The bucket returned by the upload-key request lives under the model profile's
            // storage URI, so it must be present whenever the code is 0.
            String ossUrl = ossHttpUrl + getUploadUrlResult.data.bucketName;

            boolean suc = service.uploadFile(
                    getUploadUrlResult.data.key,
                    reqUploadFileParmeter.path,
                    ossUrl);

            if (suc) {
                File file = new File(reqUploadFileParmeter.path);

                // The MD5 is read from the local file after the storage upload has succeeded,
                // using a 4096-byte buffer.
                postUploadFileParmeter.md5 =
                        FileUtils.calculateFileMD5(file, 4096);
                postUploadFileParmeter.openid =
                        reqUploadFileParmeter.openid;
                postUploadFileParmeter.sno =
                        environment.getSettings().getUserProfile().getSerialNo();
                // The metadata uses the same storage key the file was uploaded under, which ties
                // the record to the stored object.
                postUploadFileParmeter.url =
                        getUploadUrlResult.data.key;
                postUploadFileParmeter.src_file_name =
                        file.getName();
                postUploadFileParmeter.source =
                        "APP";
                postUploadFileParmeter.if_private =
                        reqUploadFileParmeter.if_private;
                try {
                    result = fixedErrorCode(this.service.uploadFile(postUploadFileParmeter));
                } catch (Exception e) {
                    result.code = 2;
                }
            } else {
                result.code = 2;
            }
        } else {
            // This code has already been through fixedErrorCode, so a null response from
            // getUploadUrl is reported as ERR_CLOUD_SERVICE_FAILED.
            result.code = getUploadUrlResult.code;
        }

        postECUDataUpdateNotificationCompleted(result);
    }

    private void doLocalBackups(String path, String keyword, boolean searchSubdir) {
        StateResult<EcuDataLocalModel> result = new StateResult<>();
        // Local listing always reports code 0, whatever listLocalBackups returns.
        result.code = 0;
        result.data = EcuDataUtils.listLocalBackups(path, keyword, searchSubdir);
        postECUDataLocalBackupsCompleted(result);
    }

    private void doListFile(ListFileParameter parameter) {
        // The request's parent path is copied into the result only when both data and its
        // summaries are present. The summaries are first passed to EcuDataUtils.checkLocalExists.
        StateResult<ListFileResult> result = fixedErrorCode(service.listFile(parameter));
        if (result.data != null) {
            if (result.data.objectSummaries != null) {
                EcuDataUtils.checkLocalExists(result.data.objectSummaries);
                result.data.parent_abs_path = parameter.parent_abs_path;
            }
        }
        postECUDataListFileCompleted(result);
    }

    private void doNotifyDownloadingSuccess(String keyPath) {
        // Reports the key path to the data service. Listeners get the outcome through
        // onECUDataDownloadNotificationCompleted.
        StateResult<String> result = fixedErrorCode(service.downloadFile(keyPath));
        postECUDataDownloadNotificationCompleted(result);
    }

    private void doScore(UserScoreParameter parameter) {
        StateResult<UserScoreResult> result = fixedErrorCode(service.userScore(parameter));
        postECUDataScoreCompleted(result);
    }

    private void doDownloadOSSFile(DownloadOSSFileParameter parameter) {

        // Builds the auth request from the caller's bucket, key and region plus the profile's
        // culture. SessionID is set only if a user is still signed in when this message runs.
        GetAuthFileParameter param  = new GetAuthFileParameter();
        param.Bucket                = parameter.getBucket();
        param.CultureInfo           = environment.getSettings().getUserProfile().getCulture();
        param.Key                   = parameter.getKey();
        param.Params                = null;
        param.Region                = parameter.getRegion();
        if(environment.getUser() != null) {
            param.SessionID = environment.getUser().SessionID;
        }
        OperatingResult<OSSBaseModel> result = authService.getAuthInfo(param);

        // The download starts only when the result is non-null, ErrorCode is zero or negative, and
        // a non-empty URL came back. Any other outcome posts the failure notification below.
        if(result != null && result.ErrorCode <= 0
                && result.Result.Data != null
                && !TextUtils.isEmpty(result.Result.Data.url)) {
            doDownloadFile(
                    result.Result.Data.url,
                    parameter.getKey(),
                    parameter.getStorageDir(),
                    parameter.isShowProgress());
        } else {

            //通知服务调用失败，并完成此次调用。
            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError        (true);
            notification.setProgress        (0);
            notification.setTargetPath      ("");
            notification.setCurrentSize     (0);
            notification.setInstall         (false);
            notification.setIsfinish        (true);
            notification.setState           ("END");
            notification.setTotalSize       (0);
            // No download URL exists here, so the notification carries the storage key instead.
            // The downloader is null because no task was created, and recycle is called as soon as
            // every listener has returned.
            notification.setUrl             (parameter.getKey());
            notification.setCanceled        (false);
            notification.setErrorCode       (ERR_CLOUD_SERVICE_FAILED);
            postECUDataFileDownloadStateChanged(null, notification);
            notification.recycle();
        }

    }

    private void doDownloadFile(String url, String keyPath, String storageDir, boolean showProgress) {
        // Zero means no failure has been recorded yet. A rejected addTask sets 30102 and throws
        // into the shared catch; any other exception reaches it with 0, which becomes 30103.
        int errorCode = 0;
        try{
            if(downloadTaskManager == null) {
                // Created on the worker thread with this class as listener, so task events return
                // through the onDownload* methods.
                downloadTaskManager = new DownloadTaskManager(this);
            }

            String[] urls = {
                    url
            };

            String targetPath = storageDir;

            // Without a storage directory, the save path is derived from the URL by
            // EcuDataUtils.createSavePath.
            if(TextUtils.isEmpty(storageDir)) {
                targetPath = EcuDataUtils.createSavePath(url);
            }

            DownloadParameter parameter = new DownloadParameter();
            parameter.setServiceName    ("ECUDataManager");
            parameter.setTargetDir      (targetPath);
            parameter.setUrls           (urls);
            // The key path rides along as user state and is read back in onDownloadCompleted to
            // report the download.
            parameter.setUserState      (keyPath);
            parameter.setShowProgress   (showProgress);

            if(!downloadTaskManager.addTask(parameter)) {
                errorCode = 30102;
                throw new Exception("add download task failed.");
            }
        } catch (Exception ex) {
            ex.printStackTrace();

            if(errorCode == 0) {
                errorCode = 30103;
            }
            DownloadNotification notification = DownloadNotification.newInstance();
            notification.setHasError        (true);
            notification.setProgress        (0);
            notification.setTargetPath      ("");
            notification.setCurrentSize     (0);
            notification.setInstall         (false);
            notification.setIsfinish        (true);
            notification.setState           ("END");
            notification.setTotalSize       (0);
            // Unlike the auth failure in doDownloadOSSFile, this notification carries the download
            // URL rather than the key.
            notification.setUrl             (url);
            notification.setCanceled        (false);
            notification.setErrorCode       (errorCode);
            postECUDataFileDownloadStateChanged(null, notification);
            notification.recycle();
        }
    }

    /**
     * Maps a null response to a new result with ERR_CLOUD_SERVICE_FAILED and a network message.
     * Server code 101 becomes ERR_CLOUD_ECU_DATA_FILE_LOST and 401 becomes
     * ERR_CLOUD_PARAM_FORMAT_INVALID, so a 401 reaches listeners as 20102. Every other code, 0
     * included, passes through unchanged.
     */
    private <T extends Serializable> StateResult<T> fixedErrorCode(StateResult<T> result) {
        if(result == null) {
            result = new StateResult<>();
            result.data = null;
            result.code = ERR_CLOUD_SERVICE_FAILED;
            result.msg = "call service failed,please check your network.";
        }
        else if (result.code == 101) {
            result.code = ERR_CLOUD_ECU_DATA_FILE_LOST;
        } else if (result.code == 401) {
            result.code = ERR_CLOUD_PARAM_FORMAT_INVALID;
        }
        return result;
    }

    private void postECUDataListFileCompleted(StateResult<ListFileResult> result) {
        // Listeners are called in registration order. An exception from one is swallowed so the
        // rest still receive the event.
        for (IECUDataManagerEventListener callback : this.callbacks) {
            try {
                callback.onECUDataListFileCompleted(result);
            } catch (Exception ex) {

            }
        }
    }

    private void postECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> result) {
        for (IECUDataManagerEventListener callback : this.callbacks) {
            try {
                callback.onECUDataLocalBackupsCompleted(result);
            } catch (Exception ex) {

            }
        }
    }

    private void postECUDataUpdateNotificationCompleted(StateResult<String> result) {
        for (IECUDataManagerEventListener callback : this.callbacks) {
            try {
                callback.onECUDataUpdateNotificationCompleted(result);
            } catch (Exception ex) {

            }
        }
    }

    private void postECUDataDownloadNotificationCompleted(StateResult<String> result) {
        for (IECUDataManagerEventListener callback : this.callbacks) {
            try {
                callback.onECUDataDownloadNotificationCompleted(result);
            } catch (Exception ex) {

            }
        }
    }

    private void postECUDataScoreCompleted(StateResult<UserScoreResult> result) {
        for (IECUDataManagerEventListener callback : this.callbacks) {
            try {
                callback.onECUDataScoreCompleted(result);
            } catch (Exception ex) {

            }
        }
    }

    /**
     * The downloader is null for failures raised in this class before any task exists, and the
     * real task for events forwarded from the download manager.
     */
    private void postECUDataFileDownloadStateChanged(DownloaderBase downloader, DownloadNotification notification) {
        for (IECUDataManagerEventListener  callback : this.callbacks) {
            try {
                callback.onECUDataFileDownloadStateChanged(downloader, notification);
            } catch (Exception ex) {

            }
        }
    }

    @Override
    public void onDownloadTaskCompleted(DownloaderBase downloader) {

    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification notification) {
        postECUDataFileDownloadStateChanged(downloader, notification);
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification) {
        postECUDataFileDownloadStateChanged(downloader, notification);

        // The key path was stored as the task's user state in doDownloadFile, so the finished
        // download is reported to the server under the same key. This only queues a WHAT_NOTIFY_DOWNLOADED
        // message, and its result arrives later through onECUDataDownloadNotificationCompleted.
        notifyDownloadingSuccess(notification.getUserState());
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification) {
        // Progress updates are forwarded unchanged, so listeners receive every update the download
        // manager reports.
        postECUDataFileDownloadStateChanged(downloader, notification);
    }
}
