package com.peldatix;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.wifi.WifiInformation;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;

/**
 * Cordova plugin that turns callbacks from the application-core managers into JavascriptEvent
 * objects and pushes each one to JavaScript through retResult. Every event carries a code, a data
 * payload and a "from" source name, and JavaScript dispatches on the code.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin {

    /**
     * Static and shared by every handler below, so it must be assigned before any manager callback
     * can arrive.
     */
    public static ApplicationContext applicationContext;

    private CallbackContext eventCallbackContext;

    public CordovaInterface myCordova;

    private MainThreadHandler mainThreadHandler;


    @Override
    public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> appList) {

        // With no JavaScript listener registered, the updater event is dropped before the package
        // list is serialized.
        if(eventCallbackContext == null) {
            return;
        }

        String stateString = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(appList);

        JavascriptEvent update = new JavascriptEvent();
        update.setCode("UPGRADE_STATES_CHANGE");
        update.setData(stateString);
        update.setFrom("DiagnosticPackageUpdaterManager");

        // These two updater events are the only ones sent with toStringJson; every other event
        // here uses toString.
        retResult(update.toStringJson(), true);
    }

    @Override
    public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> appList) {

        if(eventCallbackContext == null) {
            return;
        }

        String stateString = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(appList);

        JavascriptEvent update = new JavascriptEvent();
        update.setCode("UPGRADE_LIST_PREPARED");
        update.setData(stateString);
        update.setFrom("DiagnosticPackageUpdaterManager");

        retResult(update.toStringJson(), true);
    }

    @Override
    public void onDiagnosticMessageArrived(DiagnosticMessage message) {
        // Codes other than 14, 0 and 40 have no side effect. Every message, including those three,
        // is still forwarded as DIAGNOSTIC_DATA after the switch.
        switch (message.getCode()) {
            // diagnosis stopped
            case 14: {
                Log.i("PluginCore", ">> end <<");
                // 6: posts the diagnostic end event on the main thread
                Message coreMessage = mainThreadHandler.obtainMessage(6);
                mainThreadHandler.sendMessage(coreMessage);
            } break;

            // diagnosis started
            case 0: {
                Log.i("PluginCore", ">> start <<");
                // 5: posts the diagnostic start event on the main thread
                Message coreMessage = mainThreadHandler.obtainMessage(5);
                mainThreadHandler.sendMessage(coreMessage);
            } break;

            // IBM selection
            case 40: {
                String body = message.getBody();
                // The message body is passed to the IBM manager unchanged, before the event goes
                // out.
                applicationContext.getIBMManager().selectIBMURI(body);
            } break;
        }

        JavascriptEvent update = new JavascriptEvent();
        update.setCode("DIAGNOSTIC_DATA");
        update.setData(message);
        update.setFrom("Davm");

        retResult(update.toString(), true);
    }

    @Override
    public void onDiagnosticUserMessageArrived(int dataItem, int option, byte[] data) {
        String vinString;
        // The option decides how data is read. Options outside 1 to 5 are ignored and send
        // nothing.
        switch (option) {
            // self test result
            case 5:

                // Needs at least two bytes. data[0] identifies the self-test item, and only
                // data[1] == 1 counts as a pass; any other value is a failure.
                if (data[1] == 1)
                    processDiagnosticUserMessageForSelfTestResult(data[0], true);
                else
                    processDiagnosticUserMessageForSelfTestResult(data[0], false);

                break;

            // diagnostic path
            case 1:

                // If decoding throws, for example because data is null, the text stays "" and the
                // handler below is still called.
                vinString = "";
                try {
                    vinString = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processDiagnosticUserMessageForDiagnosticPath(vinString);

                break;

            // VIN scanning started
            case 2:

                processDiagnosticUserMessageForScanningVinBegin();

                break;

            // VIN scanning finished
            case 3:

                // The package runner is stopped before the scanned VIN is decoded and handed on.
                applicationContext.getDiagnosticPackageRunner().forceStop();

                vinString = "";
                try {
                    vinString = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processDiagnosticUserMessageForScanningVinEnd(vinString);

                break;

            // VIN detail
            case 4:

                vinString = "";
                try {
                    vinString = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processDiagnosticUserMessageForVinDetail(vinString);

                break;
        }
    }

    @Override
    public void onWifiStateChanged(int newState) {
        JavascriptEvent update = new JavascriptEvent();

        update.setCode("WIFI_STATE");
        update.setData(newState);
        update.setFrom("WifiManager");

        retResult(update.toString(), true);
    }

    @Override
    public void onWifiScanResult(List<WifiInformation> wifiAccessPoints) {
        JavascriptEvent update = new JavascriptEvent();

        update.setCode("WIFI_SCAN_RESULT");
        update.setData(wifiAccessPoints);
        update.setFrom("WifiManager");

        retResult(update.toString(), true);
    }

    /**
     * Passing this plugin to Cordova sends the activity result back to this plugin rather than to
     * another one.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        myCordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void onDataStreamPlayNotify(DataStreamPlayerNotification notification) {

        JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
        // Any state other than START, STOP or FRAME leaves optCode at its default. The event is
        // still sent with state true.
        switch (notification.getState()) {
            case "START":dataStreamPlayerState.optCode = "START";break;
            case "STOP":dataStreamPlayerState.optCode = "STOP";break;
            case "FRAME":dataStreamPlayerState.optCode = "FRAME";break;
        }
        dataStreamPlayerState.state = true;
        dataStreamPlayerState.notification = notification;

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("DataStreamPlayer");
        event.setData(dataStreamPlayerState);
        event.setCode("DATA_STREAM_PLAYER_STATE");

        retResult(event.toString(), true);
    }

    @Override
    public void onVINDatabaseInstalled(String filePath, String md5, Exception ex, int errorCode) {
        // The installer is stopped and its listener detached before reporting, so one install run
        // produces a single END event.
        applicationContext.getVinDatabaseManager().getInstaller().stop();
        applicationContext.getVinDatabaseManager().getInstaller().setListener(null);


        JavascriptEvent.VINDatabaseState vinDatabaseState = new JavascriptEvent.VINDatabaseState();
        vinDatabaseState.optCode = "INSTALL";
        vinDatabaseState.optStat = "END";
        // Success is decided by errorCode alone; an exception is only logged below.
        vinDatabaseState.state = (errorCode==0);

        if(ex != null) {
            Log.d("PluginCore", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }

        JavascriptEvent vinDatabaseEvent = new JavascriptEvent();
        vinDatabaseEvent.setFrom("VINDatabase");
        vinDatabaseEvent.setData(vinDatabaseState);
        vinDatabaseEvent.setCode("VIN_DATABASE_STATE");

        retResult(vinDatabaseEvent.toString(), true);
    }

    @Override
    public void onVINDatabaseUninstalled(String filePath, Exception ex, int errorCode) {

    }

    @Override
    public void onPrintSuccess(String operatorId) {
        JavascriptEvent.PrintPdfState printPdfState = new JavascriptEvent.PrintPdfState();

        printPdfState.state = true;
        // The operator id is carried in the filePath field.
        printPdfState.filePath = operatorId;

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("PdfPrinter");
        event.setData(printPdfState);
        event.setCode("PRINT_PDF_RESULT");

        retResult(event.toString(), true);
    }

    @Override
    public void onPrintFailed() {
        JavascriptEvent.PrintPdfState printPdfState = new JavascriptEvent.PrintPdfState();

        printPdfState.state = false;
        printPdfState.filePath = null;

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("PdfPrinter");
        event.setData(printPdfState);
        event.setCode("PRINT_PDF_RESULT");

        retResult(event.toString(), true);
    }

    @Override
    public void onDownloadTaskCompleted(DownloaderBase downloader) {

        JavascriptEvent.UserDownloadState downloadState = new JavascriptEvent.UserDownloadState();

        // This is a summary of the whole task, so the sizes are 0 and url is null. Only the counts
        // come from the downloader.
        downloadState.canceled = downloader.isCanceled();
        downloadState.canceledNum = downloader.getCancelledNum();
        downloadState.errorCode = 0;
        downloadState.currentSize = 0;
        downloadState.failedNum = downloader.getFailedNum();
        downloadState.hasError = false;
        downloadState.state = "TASK_END";
        downloadState.successNum = downloader.getCompletedNum();
        downloadState.totalSize = 0;
        downloadState.url = null;

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("UserDefinedDownload");
        event.setData(downloadState);
        event.setCode("USER_DOWNLOAD_STATE");

        retResult(event.toString(), true);
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification notification) {
        JavascriptEvent.UserDownloadState downloadState = new JavascriptEvent.UserDownloadState();

        downloadState.canceled = notification.isCanceled();
        downloadState.canceledNum = 0;
        downloadState.errorCode = 0;
        downloadState.currentSize = 0;
        downloadState.failedNum = 0;
        downloadState.hasError = false;
        downloadState.state = "START";
        downloadState.successNum = 0;
        downloadState.totalSize = 0;
        downloadState.url = notification.getUrl();

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("UserDefinedDownload");
        event.setData(downloadState);
        event.setCode("USER_DOWNLOAD_STATE");

        retResult(event.toString(), true);
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification) {
        JavascriptEvent.UserDownloadState downloadState = new JavascriptEvent.UserDownloadState();

        downloadState.canceled = notification.isCanceled();
        downloadState.canceledNum = 0;
        downloadState.errorCode = notification.getErrorCode();
        downloadState.currentSize = notification.getCurrentSize();
        downloadState.failedNum = 0;
        downloadState.errorText = notification.getErrorText();
        downloadState.hasError = notification.isHasError();
        downloadState.state = "COMPLETED";
        downloadState.successNum = 0;
        downloadState.totalSize = notification.getTotalSize();
        downloadState.url = notification.getUrl();

        // A target path is given only when the download was neither canceled nor failed. The file
        // name is the URL text after the last '/', so a URL ending in /pkg/a.zip gives <downloads
        // dir>/a.zip. A URL with no '/' yields the whole URL as the name, because -1 + 1 = 0.
        if(!downloadState.canceled && !downloadState.hasError) {
            downloadState.targetFile = applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
                    + "/" + downloadState.url.substring(downloadState.url.lastIndexOf("/") + 1);
        }

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("UserDefinedDownload");
        event.setData(downloadState);
        event.setCode("USER_DOWNLOAD_STATE");

        retResult(event.toString(), true);
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification) {
        JavascriptEvent.UserDownloadState downloadState = new JavascriptEvent.UserDownloadState();

        downloadState.canceled = notification.isCanceled();
        downloadState.canceledNum = 0;
        downloadState.errorCode = notification.getErrorCode();
        downloadState.currentSize = notification.getCurrentSize();
        downloadState.failedNum = 0;
        downloadState.errorText = notification.getErrorText();
        downloadState.hasError = notification.isHasError();
        downloadState.state = "PROGRESS";
        downloadState.successNum = 0;
        downloadState.totalSize = notification.getTotalSize();
        downloadState.url = notification.getUrl();

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("UserDefinedDownload");
        event.setData(downloadState);
        event.setCode("USER_DOWNLOAD_STATE");

        retResult(event.toString(), true);
    }

    @Override
    public void onVINUploaderStateChanged(VINUploader.VINUploaderState notification) {
        JavascriptEvent.UploadVinResult uploadVinResult = new JavascriptEvent.UploadVinResult();

        uploadVinResult.errorCode = notification.errorCode;
        uploadVinResult.errorText = notification.errorText;
        // Success means errorCode is 0; any other code is reported as a failure alongside its
        // text.
        uploadVinResult.state = (notification.errorCode==0);

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("VINUploader");
        event.setData(uploadVinResult);
        event.setCode("UPLOAD_VIN_RESULT");

        retResult(event.toString(), true);
    }

    @Override
    public void syncCompleted(boolean result) {

    }

    @Override
    public void onMaintainDocPrepared(MaintainDocManager.MaintainDocEventArguments notification) {
        JavascriptEvent event = new JavascriptEvent();

        event.setFrom("MaintainDocManager");
        event.setData(notification);
        event.setCode("MAINTAIN_DOC_DETAIL");

        retResult(event.toString(), true);
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int progress) {

    }

    @Override
    public void onChannelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {

    }

    @Override
    public void onDownloadAndInstallAppStateChanged(AppDownloadAndInstallState state) {
        // Only the DOWNLOADED state reaches JavaScript. Every other install state is dropped.
        if(state.getState().equals("DOWNLOADED")){
            JavascriptEvent event = new JavascriptEvent();

            event.setFrom("AppDownloadAndInstaller");
            event.setData(state);
            event.setCode("NEW_APP_PREPARED");

            retResult(event.toString(), true);
        }
    }

    @Override
    public void onLocalPackageCopyInstallStateChanged(LocalPackageManager.LocalPackageManageEvent event) {
        JavascriptEvent returnEvent = new JavascriptEvent();

        returnEvent.setFrom("LocalPackageCopy");
        returnEvent.setData(event);
        returnEvent.setCode("LOCAL_PACKAGE_COPY");

        Log.d("PluginCore", "copying installation event " + event.getEvent() + " for " + event.getCopySource());

        // A stop event resets the updater manager. Any event with errorCode 0 resets it again and
        // also invalidates the local package cache, so a clean stop resets twice. The event is
        // forwarded only after these resets.
        if(event.getEvent().equals("COPY_INSTALL_STOP")) {
            applicationContext.getDiagnosticPackageUpdaterManager().reset(false);
        }

        if(event.getErrorCode() == 0) {
            Log.d("PluginCore", "reset package cache for copying installation completed.");
            applicationContext.getDiagnosticPackageUpdaterManager().reset(false);
            applicationContext.getLocalPackageCache().invalidate();
        }

        retResult(returnEvent.toString(), true);
    }

    @Override
    public void onECUDataDownloadNotificationCompleted(StateResult<String> data) {

    }

    @Override
    public void onBluetoothStateChanged(int newState) {
        JavascriptEvent returnEvent = new JavascriptEvent();

        returnEvent.setFrom("BluetoothWatcher");
        returnEvent.setData(newState);
        returnEvent.setCode("BLUETOOTH_STATE");

        retResult(returnEvent.toString(), true);
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int progress) {

    }

    @Override
    public void onFirmwareUpgradeResult(int errorCode) {
        // The plugin unregisters before reporting, so later upgrade results reach it only if it is
        // added as a listener again.
        applicationContext.getVciFirmwareUpgradeManager().removeEventListener(this);

        JavascriptEvent returnEvent = new JavascriptEvent();

        returnEvent.setCode("VCI_FW_UPGRADE");
        returnEvent.setData(errorCode);
        returnEvent.setFrom("VCIInformation");

        retResult(returnEvent.toString(), true);
    }

    @Override
    public void onReportLocationCompleted(boolean success) {
        Log.d("PluginCore", "report location "+success);
    }

    @Override
    public void onEmbledUIReleased(String embledContentName) {

    }

    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> client) {

    }

    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> client) {

    }

    @Override
    public void onDummyServiceConnected(DummyClientBaseImpl client) {

    }

    @Override
    public void onDummyServiceDisconnected(DummyClientBaseImpl client) {

    }

    @Override
    public void onDummyServiceResult(DummyClientBaseImpl client, ServiceInvokeNotification notification) {

    }

    @Override
    public void onECUDataListFileCompleted(StateResult<ListFileResult> response) {
        JavascriptEvent returnEvent = new JavascriptEvent();
        JavascriptEvent.ECUDataListFileResult result = new JavascriptEvent.ECUDataListFileResult();
        // The result starts as success with no text. A null response is reported as errorCode
        // 20002 with no listing. A response with null data keeps its own code but leaves every
        // listing field unset.
        result.errorCode = 0;
        result.errorText = null;
        returnEvent.setFrom("listFile");
        returnEvent.setCode("ECU_DATA_LIST_FILE");
        returnEvent.setData(result);
        if(response!=null){
            result.errorCode = response.code;
            if(response.data != null){
                result.parent_abs_path = response.data.parent_abs_path;
                result.commonPrefixes = response.data.commonPrefixes;
                result.marker = response.data.marker;
                result.maxKeys = response.data.maxKeys;
                result.nextMarker = response.data.nextMarker;
                result.objectSummaries = response.data.objectSummaries;
            }
        }else{
            result.errorCode = 20002;
        }

        retResult(returnEvent.toString(), true);
        if(result.objectSummaries != null){
            result.objectSummaries = null;
        }


    }

    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> feedback) {
        JavascriptEvent returnEvent = new JavascriptEvent();
        JavascriptEvent.EcuDataLocalResult result = new JavascriptEvent.EcuDataLocalResult();
        returnEvent.setFrom("EcuBackups");
        returnEvent.setCode("ECU_DATA_BACKUPS");
        result.errorCode = feedback.code;
        result.errorText = feedback.msg;
        result.parentPath = feedback.data.parentPath;
        result.dirs = feedback.data.dirs;
        result.files = feedback.data.files;
        returnEvent.setData(result);
        retResult(returnEvent.toString(), true);
    }

    @Override
    public void onECUDataUpdateNotificationCompleted(StateResult<String> response) {
        JavascriptEvent returnEvent = new JavascriptEvent();
        JavascriptEvent.ECUDataUpdataResult result = new JavascriptEvent.ECUDataUpdataResult();
        returnEvent.setFrom("ECUDataUpdata");
        returnEvent.setCode("ECU_DATA_UPDATA_BACKUPS");
        result.errorCode = response.code;
        result.errorText = response.msg;
        returnEvent.setData(result);
        retResult(returnEvent.toString(), true);
    }

    @Override
    public void onECUDataScoreCompleted(StateResult<UserScoreResult> data) {
        JavascriptEvent returnEvent = new JavascriptEvent();
        JavascriptEvent.ECUDataUserScoreResult result = new JavascriptEvent.ECUDataUserScoreResult();
        result.errorCode = 0;
        result.errorText = null;
        returnEvent.setFrom("userScore");
        returnEvent.setCode("ECU_DATA_USER_SCORE");
        returnEvent.setData(result);
        if(data!=null){
            result.errorCode = data.code;
            if(data.data != null){
                result.download_count = data.data.download_count;
                result.lastModified = data.data.lastModified;
                result.md5 = data.data.md5;
                result.url = data.data.url;
                result.score = data.data.score;
                result.size = data.data.size;
                result.use_count = data.data.use_count;
            }
        }else{
            // As with the file listing, a null response is reported as 20002, and null data leaves
            // the score fields unset.
            result.errorCode = 20002;
        }

        retResult(returnEvent.toString(), true);
    }

    @Override
    public void onPMReady() {

    }

    @Override
    public void onPMDisconnect() {
    }

    @Override
    public void onECUDataFileDownloadStateChanged(DownloaderBase downloader, DownloadNotification notification) {
        // Nothing is forwarded for a null notification, an empty state, or a downloader whose
        // parameter turns progress off. A null downloader is allowed through.
        if(notification == null || TextUtils.isEmpty(notification.getState()) || (downloader!=null && !downloader.getParameter().isShowProgress()))
            return;

        // Only START, PROGRESS and END are forwarded. END goes to onDownloadCompleted, which
        // labels the event "COMPLETED".
        if(notification.getState().equals("START")){
            onDownloadStart(downloader, notification);
        }else if(notification.getState().equals("PROGRESS")){
            onDownloadProgressChanged(downloader, notification);
        }else if(notification.getState().equals("END")){
            onDownloadCompleted(downloader, notification);
        }
    }
}
