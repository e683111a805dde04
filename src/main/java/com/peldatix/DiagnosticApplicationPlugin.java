/*
 * Bridges a Cordova web page and the native diagnostic core. execute takes the page's action name,
 * looks up a private method of that name with (CallbackContext, JSONArray) parameters and calls
 * it. Many handlers end the request at once with NO_RESULT, do their work on Cordova's thread pool
 * and report later through retResult on one long-lived event callback that the page opens with
 * initJavascriptContext; each report is a JavascriptEvent with a code, a source and data. The
 * listener methods called by the core (downloads, package manager, diagnosis messages, Wi-Fi, VIN
 * database, ECU data) turn their notifications into events on the same channel. A static
 * ApplicationContext is shared by plugin instances: initialize builds it or re-attaches to it,
 * onDestroy detaches, and endApplication stops it. Until the startup permission request ends,
 * execute holds its callers.
 */
package com.peldatix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.battery.BatteryEntity;
import com.draronex.appcore.database.IDMMappingModel;
import com.draronex.appcore.datastreamplay.DataStreamPlayer;
import com.draronex.appcore.ibm.IDMModel;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.vdi.BindResult;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.ValidateContactWayParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.fwcom.AdvancePermissionManager;
import com.draronex.diagnostic.fwcom.SyncObject;
import com.draronex.diagnostic.fwcom.media.CameraManager;
import com.draronex.diagnostic.fwcom.net.INetworkStrengthListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.app.AppDownloadAndInstallState;
import com.draronex.appcore.app.DownloadAndInstallParameter;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.datastreamplay.DataStreamPlayerNotification;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.diagnosis.ProcessorContext;
import com.draronex.appcore.ecudata.DownloadOSSFileParameter;
import com.draronex.appcore.ecudata.EcuDataLocalModel;
import com.draronex.appcore.localpack.LocalPackageManager;
import com.draronex.appcore.localvin.VINDatabase;
import com.draronex.appcore.localvin.VINDatabaseInstaller;
import com.draronex.appcore.localvin.VINDatabaseManager;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.appcore.vsearch.VehicleModel;
import com.draronex.dcloud.MiscService;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.ListFileResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.ThirdActivateAccountParameter;
import com.draronex.dcloud.models.ThirdActivateAccountServiceResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.dcloud.models.UserScoreResult;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fs.manager.FileSystem;
import com.draronex.diagnostic.fs.manager.UserMaintainFileStorage;
import com.draronex.diagnostic.fs.manager.iNode;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.NetworkUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.mail.MailSendInformation;
import com.draronex.diagnostic.fwcom.mail.MailSender;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyClientBaseImpl;
import com.draronex.diagnostic.fwcom.wifi.WifiInformation;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationProfile;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ModelProfile;
import com.draronex.settings.UIPackage;
import com.draronex.settings.UserProfile;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.apache.cordova.CordovaActivity;

/**
 * 应用插件
 *
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin {
    /**
     * Log tag for this plugin; many log calls below write the same text "PluginCore" as a literal
     * instead of using it.
     */
    public static final String TAG = "PluginCore";
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult, so the
     * five values must stay distinct from each other.
     */
    public static final int REQUEST_CAMERA = 1987;
    public static final int REQUEST_ALBUM = 1988;
    public static final int REQUEST_BARCODE = 1989;
    public static final int REQUEST_INSTALL_PACKAGES = 1990;
    public static final int REQUEST_EXTERNAL_CODE = 1991;
    /**
     * Shared by every plugin instance in the process and kept across onDestroy; initialize creates
     * it only while it is still null.
     */
    public static ApplicationContext applicationContext;
    /**
     * 1 when this process built the context, 2 when a later instance re-attached to it;
     * checkUICompleted treats 1 as a reason to download and install the UI package.
     */
    public static int bootMode;
    /**
     * Cache of reflected handler methods keyed by action name; execute fills it on first use of
     * each action and endApplication empties it.
     */
    private final Map<String, Method> executeMap = new HashMap<>();
    public CordovaInterface myCordova;
    private DiagnosticApplication myApplication;
    private PrintAdapter printAdapter;
    private DataStreamPlayer dataStreamPlayer;
    private AdvancePermissionManager advancePermissionManager;
    /**
     * True from initialize until onRequestPermissionsResultCompleted runs; execute does not go
     * past its wait loop while the flag is set.
     */
    private AtomicBoolean isPermissionRequesting;
    /**
     * The page's persistent callback, set by initJavascriptContext; retResult(String, boolean)
     * sends to it, and events produced while it is null are dropped.
     */
    private CallbackContext eventCallbackContext;
    /**
     * Callback chosen by commonPost for its latest request; only commonPost reads it, when it
     * captures replyCallback for the pooled task.
     */
    private CallbackContext currentCallback = null;
    /**
     * Handler taken from MainActivity; messages sent to it run on the main thread, which is where
     * FINISH_APP, PRINT_PDF and the screen messages are acted on.
     */
    private MainThreadHandler mainThreadHandler;
    private CameraManager cameraManager;
    private DownloadTaskManager downloadTaskManager;
    /**
     * Written by the UI download task and read by onServiceResult on another thread, hence
     * volatile; null when no UI download is waiting for its end.
     */
    private volatile SyncObject downloadUIPackageSyncObject;
    /**
     * Scanner of the latest openWifiSystem call; closeWifiSystem stops only this one.
     */
    private WifiScanner scanner;
    /**
     * Built on the first uploadVin call that has a session and reused by later calls.
     */
    private VINUploader vinUploader;
    /**
     * Replaced by each openWifiSystem and connectWifi call; setWifiState does nothing until one of
     * them has run.
     */
    private WifiManager wifiManager;

    /**
     * Runs once the permission request ends, and releases execute. If any permission is denied,
     * FINISH_APP is posted to the main-thread handler after 500 ms. An empty grant array counts as
     * allowed.
     */
    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
        // Clearing the flag comes first, so any execute call waiting on it goes on even when the
        // app is about to close because of a denial.
        isPermissionRequesting.set(false);

        boolean allowed = true;

        // A single denial decides the outcome and later grants do not undo it; for example
        // {GRANTED, DENIED, GRANTED} leaves allowed false.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                allowed = false;
            }
        }

        if (!allowed) {
            Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);

            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }

    /**
     * Asks Cordova to show the system dialog with this plugin as the receiver, so the answer comes
     * back through onRequestPermissionResult; the activity argument is not used.
     */
    @Override
    public void doRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        myCordova.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Posts EVENT_NET_SIGNAL with data 1 for a strong signal and 0 for a weak one;
     * checkDiagnosticPackage installs this listener and checkDiagnosticCompleted turns signal
     * listening off again.
     */
    private INetworkStrengthListener networkStrengthListener = new INetworkStrengthListener() {
        // One event object is shared by both callbacks, so each call overwrites its data and
        // serializes it at once before sending.
        final JavascriptEvent<Integer> jsEventData = new JavascriptEvent<Integer>().setCodeAndFrom("EVENT_NET_SIGNAL");

        @Override
        public void onStrongSignal() {
            final String msg = jsEventData.setData(1).toString();

            retResult(msg, true);
        }

        @Override
        public void onWeakSignal() {
            final String msg = jsEventData.setData(0).toString();

            retResult(msg, true);
        }
    };

    /**
     * 诊断通道连接后回调
     */
    @Override
    public void onChannelOpened(final VCIChannelImpl vciChannelImpl) {
        // Maps the channel type to the protocol number the page receives: types 1 and 8 give 2,
        // types 2 and 4 give 1, type 16 gives 3, and any other type leaves 0.
        int protocol = 0;
        switch (vciChannelImpl.getChannelType()) {
            case 1:
            case 8:
                protocol = 2;
                break;
            case 2:
            case 4:
                protocol = 1;
                break;
            case 16:
                protocol = 3;
                break;
        }
        JavascriptEvent<Integer> event = new JavascriptEvent<Integer>();
        event.setFrom("EVENT_CHANNEL_PROTOCOL");
        event.setData(protocol);
        event.setCode("EVENT_CHANNEL_PROTOCOL");
        final String msg = event.toString();

        Log.i(TAG, "OnChanne: " + msg);
        retResult(msg, true);
    }

    /**
     * Reports protocol 0 under the same code as onChannelOpened, so the page reads a closed
     * channel as no protocol; the close reason is not passed on.
     */
    @Override
    public void onChannelClosed(final VCIChannelImpl vciChannelImpl, VCIDevice.ChannelCloseReason channelCloseReason) {
        JavascriptEvent<Integer> event = new JavascriptEvent<Integer>();
        event.setFrom("EVENT_CHANNEL_PROTOCOL");
        event.setData(0);
        event.setCode("EVENT_CHANNEL_PROTOCOL");
        final String msg = event.toString();
        Log.i(TAG, "OnChanne: " + msg);
        retResult(msg, true);
    }


    /**
     * Forwards each battery reading as DEVICE_BATTERY; the startBatteryMonitor type of commonPost
     * registers this plugin with the electric quantity manager.
     */
    @Override
    public void onCallBackBattery(BatteryEntity entity) {
        Log.i(TAG, "startBatteryMonitor : " + entity.toString());

        JavascriptEvent<BatteryEntity> batteryStatus = new JavascriptEvent<BatteryEntity>();
        batteryStatus.setCode("DEVICE_BATTERY");
        batteryStatus.setData(entity);
        batteryStatus.setFrom("CallBackBattery");
        retResult(JSON.toJSONString(batteryStatus), true);
    }

    /**
     * Builds the bind event data: a null mapping only hides the icon, otherwise idm and packid
     * come from the mapping, the URL head from the model profile and the session ID from the
     * current session.
     */
    @Override
    public void onCallback(IDMMappingModel ibmMappingModel) {
        IDMModel ibmData = new IDMModel();
        if (ibmMappingModel == null) {
            ibmData.isDisplayIcon = false;
        } else {
            OperatingResult currentSession = applicationContext.getSessionManager().getCurrentSession();
            if (currentSession != null && currentSession.Result != null) {
                // The session result is cast to LoginServiceResult; the ID stays unset when there
                // is no session or the session has no result.
                ibmData.sid = ((LoginServiceResult) currentSession.Result).SessionID;
            }
            ibmData.headUrl = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getIdmUrlHead();
            ibmData.idm = ibmMappingModel.idm;
            ibmData.packid = ibmMappingModel.packid;
            ibmData.url = ibmData.toUrl();
            ibmData.isDisplayIcon = ibmData.toIconIsDisplay();
        }

        JavascriptEvent<IDMModel> event = new JavascriptEvent<>();
        event.setCode("EVENT_IBM_BIND");
        event.setData(ibmData);
        event.setFrom("CallBackIBM");
        final String value = JSON.toJSONString(event);
        Log.i(TAG, "onCallback >>>" + value);
        retResult(value, true);

    }

    @Override
    public void onBindVdiResult(BindResult result) {
        JavascriptEvent<BindResult> event = new JavascriptEvent<>();

        event.setFrom("BoschVdiManager");
        event.setCode("EVENT_BOCSH_VDI_BIND");
        event.setData(result);

        retResult(event.toString(), true);
    }

    /**
     * The screen state is only logged; nothing reaches the page.
     */
    @Override
    public void onScreenState(int state) {
        Log.i(TAG, "onScreenState: " + state);
    }


    /**
     * Called only when this process builds the context, so a later plugin instance keeps whatever
     * the user set for automatic package install.
     */
    private void disableAutoPackageInstall() {
        applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
                .setAutoDownloadAndInstallAvailableNewPackages(false);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        // The activity must be MainActivity, the application DiagnosticApplication and the web
        // view engine SystemWebViewEngine, or the casts below throw ClassCastException.
        super.initialize(cordova, webView);

        myCordova = cordova;

        MainActivity mainActivity = (MainActivity) cordova.getActivity();

        // Registers this plugin with the activity before anything can call back into it.
        mainActivity.setApplicationPlugin(this);

        mainThreadHandler = mainActivity.getMainThreadHandler();

        // Set before the request below starts, so any execute call made while the permission
        // dialog is shown waits for its answer.
        isPermissionRequesting = new AtomicBoolean(true);

        // The permission manager gets this plugin both as listener and as requester, so the
        // request goes out through doRequestPermissions and the outcome comes back to
        // onRequestPermissionsResultCompleted.
        advancePermissionManager = AdvancePermissionManager.builder()
                .add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .add(Manifest.permission.READ_EXTERNAL_STORAGE)
                .add(Manifest.permission.CHANGE_WIFI_STATE)
                .add(Manifest.permission.ACCESS_COARSE_LOCATION)
                .add(Manifest.permission.ACCESS_FINE_LOCATION)
                .setListener(this).setRequester(this).request(cordova.getActivity());

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        myApplication = (DiagnosticApplication) cordova.getActivity().getApplication();

        SystemWebViewEngine cordovaEngine = (SystemWebViewEngine) this.webView.getEngine();

        SystemWebView systemWebView = (SystemWebView) cordovaEngine.getView();

        // The print adapter works on the system web view and gets this plugin, which implements
        // onPrintSuccess and onPrintFailed; the handler needs the adapter for PRINT_PDF messages.
        printAdapter = new PrintAdapter(systemWebView, this);

        mainThreadHandler.setPrintAdapter(printAdapter);

        // The context is static and outlives this plugin. The first instance in the process builds
        // and starts it (bootMode 1) and turns off auto install. Later instances only re-attach and
        // restart it (bootMode 2). Every instance registers as package-cache listener.
        if (applicationContext == null) {
            bootMode = 1;

            applicationContext = new ApplicationContext(myApplication.getEnvironmentBuilder());

            applicationContext.addApplicationContextListener(this);

            applicationContext.start();

            applicationContext.getLocalPackageCache().addEventListener(this);

            disableAutoPackageInstall();

        } else {
            bootMode = 2;

            applicationContext.addApplicationContextListener(this);

            applicationContext.start();

            applicationContext.getLocalPackageCache().addEventListener(this);
        }


    }

    /**
     * Hands the system's answer to the permission manager that started the request in initialize.
     */
    @Override
    public void onRequestPermissionResult(int resultCode, String[] permissions, int[] grantResults) throws JSONException {
        advancePermissionManager.onRequestPermissionsResult(resultCode, permissions, grantResults);
    }

    /**
     * Only detaches this plugin's listeners. The static context keeps running so the next plugin
     * instance can reuse it; endApplication stops it.
     */
    @Override
    public void onDestroy() {
        if (applicationContext != null) {
            applicationContext.removeApplicationContextListener(this);
            applicationContext.getLocalPackageCache().removeEventListener(this);
        }

        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Handled OK results return before super.onActivityResult; it runs for codes not handled
        // here, for a non-OK all-files result and for a non-OK barcode result.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // installMasterApp passed the apk path to install before opening this settings
                // screen; here install is called with null once canRequestPackageInstalls reports
                // permission (API 26 is Android 8.0). The non-OK branch below repeats the check,
                // because the decision rests on the permission, not on the result code.
                case DiagnosticApplicationPlugin.REQUEST_INSTALL_PACKAGES:
                    if (Build.VERSION.SDK_INT >= 26) {
                        boolean canInstall = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();

                        if (canInstall) {
                            applicationContext.getAppDownloadAndInstaller().install(null, false);
                        }
                    }
                    return;
                // On Android 11 (API 30) and later the app exits when all-files access is still
                // missing; when granted, the local package manager starts and scans legacy
                // packages. The non-OK branch does the same.
                case DiagnosticApplicationPlugin.REQUEST_EXTERNAL_CODE:
                    //判断当前是否是android 11
                    if (Build.VERSION.SDK_INT >= 30) {
                        //判断当前是否android 11 并且没有赋予所有文件访问权限。则关闭app
                        if (!Environment.isExternalStorageManager()) {
                            System.exit(0);
                        } else {
                            //android 11 并且赋予了权限就可以 启动Local Package Manager，进行扫描
                            applicationContext.getLocalPackageManager().start();

                            applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                        }
                    }
                    return;
                // The scanner returns its text in the SCAN_RESULT extra; a null intent or any
                // other error is reported to the page as an empty barcode.
                case DiagnosticApplicationPlugin.REQUEST_BARCODE:
                    try {
                        final String result = intent.getStringExtra("SCAN_RESULT");

                        Log.d(TAG, "Scanned barcode: " + result);

                        notifyBarcode(result);
                    } catch (Exception e) {
                        e.printStackTrace();

                        notifyBarcode("");
                    }

                    return;
                /** 相册 */
                case DiagnosticApplicationPlugin.REQUEST_ALBUM: {

                    try {
                        String filePath = cameraManager.getFileUriFromAlbum(intent);
                        Log.d(TAG, "Pick image from: " + filePath);
                        notifyMediaPath("file://" + filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }

                    return;
                }
                /** 相机拍摄 */
                case DiagnosticApplicationPlugin.REQUEST_CAMERA: {
                    try {
                        // The captured photo's Uri is sent as is; when the media system was
                        // closed, cameraManager is null, the call throws and an empty path is
                        // sent.
                        Uri fileUri = cameraManager.getFileUriAfterCapture(true);
                        Log.d(TAG, "Capture image to:" + fileUri);
                        notifyMediaPath(fileUri.toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyMediaPath("");
                    }
                    return;
                }

            }
        } else {
            // Non-OK results: install and all-files checks repeat the OK-branch logic, and a
            // canceled barcode scan is reported as an empty string.
            if (requestCode == DiagnosticApplicationPlugin.REQUEST_INSTALL_PACKAGES) {
                if (Build.VERSION.SDK_INT >= 26) {
                    boolean canInstall = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();

                    if (canInstall) {
                        applicationContext.getAppDownloadAndInstaller().install(null, false);
                    }
                }

                return;
            } else if (DiagnosticApplicationPlugin.REQUEST_EXTERNAL_CODE == requestCode) {

                if (requestCode == DiagnosticApplicationPlugin.REQUEST_EXTERNAL_CODE) {
                    //判断当前是否是android 11
                    if (Build.VERSION.SDK_INT >= 30) {
                        //判断当前是否android 11 并且没有赋予所有文件访问权限。则关闭app
                        if (!Environment.isExternalStorageManager()) {
                            System.exit(0);
                        } else {
                            //android 11 并且赋予了权限就可以 启动Local Package Manager，进行扫描
                            applicationContext.getLocalPackageManager().start();

                            applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                        }

                    }
                }
            } else if (DiagnosticApplicationPlugin.REQUEST_BARCODE == requestCode) {
                notifyBarcode("");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Empties the method cache and stops the shared context; the context object stays in the
     * static field, so a later initialize restarts it with bootMode 2.
     */
    public void endApplication() {
        executeMap.clear();
        if (applicationContext != null) {
            applicationContext.stop();
        }
    }

    /**
     * 处理页面发来的通用请求，按 type 分发
     */
    private void commonPost(CallbackContext callbackContext, final JSONArray data) {
        // The request is one object {type, data}; data is a string handed as is to the code for
        // that type, or parsed again as JSON where a type needs fields.
        ParseUtils parse = ParseUtils.getInstance();
        final JSONObject jsonObject = parse.safeJSONArray2JSONObject(data, 0);
        final String type = parse.safeJSONObject2String(jsonObject, "type");
        final String content = parse.safeJSONObject2String(jsonObject, "data");
        // These three types reply on the request's own callback; every other type ends the request
        // at once with NO_RESULT and answers, if at all, on the event channel.
        String[] exception = {"openGuide", "checkApp", "clearActive"};
        currentCallback = eventCallbackContext;
        if (Arrays.asList(exception).contains(type)) {
            currentCallback = callbackContext;
        } else {
            returnNoResult(callbackContext);
        }
        // The pooled task keeps this request's callback, as the field changes with the next request.
        final CallbackContext replyCallback = currentCallback;
        Log.i(TAG, "execute action:>>>>>> commonPost()." + type);
        // Each type runs on the pool; a type not listed below does nothing and the page gets no
        // event.
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Object> event = new JavascriptEvent<>();
            if (type.equals("SendPhoneCheckCode")) {
                final String serviceURL = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
                NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(serviceURL);
                PhoneCheckCodeParameter parameter = new PhoneCheckCodeParameter();
                // The check-code and contact-way types need a current session whose Result is a
                // LoginServiceResult, since the session ID is read straight from it.
                parameter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                parameter.Phone = content;
                // Only the Result part of the service reply goes to the page here, while the email
                // type below sends the whole OperatingResult.
                event.setData(netPadCloudAuthService.SendPhoneCheckCode(parameter).Result);
                event.setCode("COMMON_POST");
                event.setFrom(type);
                retResult(replyCallback, event.toString(), true);
            } else if (type.equals("SendEmailCheckCode")) {
                final String serviceURL = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
                NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(serviceURL);
                EmailCheckParmeter parmeter = new EmailCheckParmeter();
                parmeter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                parmeter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                parmeter.Email = content;
                event.setData(netPadCloudAuthService.SendEmailCheckCode(parmeter));
                event.setCode("COMMON_POST");
                event.setFrom(type);
                retResult(replyCallback, event.toString(), true);
            } else if (type.equals("ValidateContactWay")) {
                final String serviceURL = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
                NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(serviceURL);
                ValidateContactWayParameter parameter = new ValidateContactWayParameter();
                parameter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                // For this type content is itself a JSON string holding Email and Phone; the
                // client ID comes from the user profile.
                parameter.Email = parse.safeString2JSONObject(content, "Email");
                parameter.Phone = parse.safeString2JSONObject(content, "Phone");
                parameter.ClientID = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getDeviceID();
                OperatingResult result = netPadCloudAuthService.ValidateContactWay(parameter);
                // A successful contact check (ErrorCode 0) forces a fresh login before the result
                // is posted.
                if (result.ErrorCode == 0) {
                    applicationContext.getSessionManager().forceLogin();
                }
                event.setData(result);
                event.setCode("COMMON_POST");
                event.setFrom(type);
                retResult(replyCallback, event.toString(), true);
            } else if (type.equals("openGuide")) {
                openGuide(replyCallback);
            } else if (type.equals("checkApp")) {
                AppUpdateHelper.checkApp(replyCallback, myCordova.getActivity());
            } else if (type.equals("activateAccount")) {
                // content is an ActivateParameter in JSON; activateAccount posts
                // ACCOUNT_ACTIVATE_RESULT on the event channel.
                ActivateParameter activateParameter = JSON.parseObject(content, ActivateParameter.class);
                activateAccount(activateParameter);
            } else if (type.equals("clearActive")) {
                clearActive(replyCallback);
            } else if (type.equals("getLocation")) {
                getLocation();
            } else if (type.equals("getSessionInfo")) {
                getSessionInfo();
            } else if (type.equals("startBatteryMonitor")) {
                // Registers this plugin for battery readings, which arrive in onCallBackBattery,
                // and then starts the monitor.
                applicationContext.getElectricQuantityManager().addEventListener(this);
                applicationContext.getElectricQuantityManager().start();
            } else if (type.equals("downloadingVolume")) {
                keepAwakeWhileDownloading(content);
            }
        });
    }

    /**
     * 防止系统进入睡眠
     */
    private void keepAwakeWhileDownloading(String content) {
        // content is a number and any positive value keeps the device up; for example "2" gives
        // true, while "0", "" or "abc" give false, the last after the parse error is printed.
        int value = 0;
        if (!TextUtils.isEmpty(content)) {
            try {
                value = Integer.parseInt(content);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        applicationContext.getApplicationDevice().isStayUp(value > 0);
    }

    /**
     * Ends the request without a value and does nothing else.
     */
    private void sendData(CallbackContext callbackContext, JSONArray data) {
        returnNoResult(callbackContext);
    }

    /**
     * Sends a SEND_DATA failure with the exception message and flag 20001 to the callback that
     * initJavascriptContext stored in DiagnosticApplication.
     */
    private void responseException(Exception e) {
        try {
            JSONObject result = new JSONObject();
            result.put("code", "SEND_DATA");
            result.put("data", e.getMessage());
            result.put("flag", 20001);
            final String value = result.toString();
            retResult(DiagnosticApplication.callbackContext, value, true);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * Dispatches by reflection: action must be the exact name of a method of this class taking
     * (CallbackContext, JSONArray). Unknown actions and exceptions from the handler are printed
     * and swallowed, and true is still returned, so the page only gets what the handler itself
     * sent.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // 等待权限请求结束
        while (this.isPermissionRequesting.get()) {
        }

        // Without write access to external storage the app stops: a short toast, finish() on the
        // activity, then System.exit(0).
        boolean isStorgeGranted = this.advancePermissionManager.isGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (!isStorgeGranted) {
            Toast.makeText(this.myCordova.getActivity(), "no WRITE permission", Toast.LENGTH_SHORT).show();

            this.myCordova.getActivity().finish();

            System.exit(0);

            return false;
        }

        if (!TextUtils.isEmpty(action)) {
            Log.i(TAG, "execute action:>>>>>> " + action + "");
            try {
                Method m = null;
                if (executeMap.containsKey(action)) {
                    m = executeMap.get(action);
                } else {
                    // getDeclaredMethod finds private methods declared in this class, and
                    // setAccessible lets invoke call them; a method with the same name but other
                    // parameter types throws NoSuchMethodException and is never reached this way.
                    m = getClass().getDeclaredMethod(action, new Class[]{CallbackContext.class, JSONArray.class});
                    m.setAccessible(true);
                    executeMap.put(action, m);
                }
                // invoke wraps a handler's exception in InvocationTargetException, which the catch
                // below prints; the request may then be left without any result.
                if (m != null) m.invoke(this, callbackContext, data);

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        return true;
    }

    /**
     * data[0] is an object with optional booleans isAutoTransfUnit and isStartMonitoring, where a
     * missing or null key counts as false; the speed listener posts EVENT_FLOW_MONITORING and 2000
     * ms is passed as the recycle time.
     */
    private void flowMonitoring(CallbackContext callbackContext, JSONArray data) {
        returnNoResult(callbackContext);
        if (Objects.requireNonNull(data).length() > 0) {
            try {
                JSONObject jsonObject = data.getJSONObject(0);
                applicationContext.getNetworkInterfaceManager()
                        .isAutoTransfUnit(!jsonObject.isNull("isAutoTransfUnit") && jsonObject.getBoolean("isAutoTransfUnit"))
                        .setRecycleTime(2000L)
                        .setNetworkSpeedListener(value -> {
                            final JavascriptEvent<Object> jsEventData = new JavascriptEvent<Object>();
                            final String msg = jsEventData.setCodeAndFrom("EVENT_FLOW_MONITORING").setData(value).toString();
                            retResult(msg, true);
                        })
                        .isStartMonitoring(!jsonObject.isNull("isStartMonitoring") && jsonObject.getBoolean("isStartMonitoring"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the event channel: NO_RESULT with keepCallback true keeps this callback alive for
     * every later event. The same callback is stored in DiagnosticApplication for
     * responseException, and a second call replaces the previous channel.
     */
    private void initJavascriptContext(CallbackContext callbackContext, JSONArray json) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        this.eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(result);
        DiagnosticApplication.callbackContext = callbackContext;
    }

  // 检查ui包
  private void checkUIPackage(final CallbackContext callbackContext, final JSONArray args) {
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        // Replies with a UI directory to load at once, or "" to let the update check decide: with
        // no local UI the embedded one is installed; offline, it is installed when settings hold
        // no UI version or numericVersionCompare(embedded, recorded) is positive; online the reply
        // is "".
        String localUI = getLocalNewestUI();
        if (TextUtils.isEmpty(localUI)) {
          localUI = installEmbededUI();
        } else if (myApplication.getEnvironment().isNetworkAvailable() == false) {
          UIPackage uiPackage = applicationContext.getEnvironmentBuilder()
              .getEnvironment().getSettings().getUIPackage();
          if (uiPackage == null ||
              TextUtils.isEmpty(uiPackage.getVersionName()) ||
              MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(), uiPackage.getVersionName()) > 0) {
            localUI = installEmbededUI();
          }
        } else {
          // 有网络互不干扰
          localUI = "";
        }

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(localUI) ? "" : localUI);
        callbackContext.sendPluginResult(pluginResult);
      }
    });
  }

  /**
   * Releases the embedded UI package to a file synchronously, installs it, and returns the newest
   * UI directory afterwards, or "" when the installer reports failure.
   */
  private String installEmbededUI() {
    String uiFile = applicationContext.getEmbededUIManager().releaseEmbededUISync();
    if (applicationContext.getUiPackageInstaller().install(uiFile)) {
      return getLocalNewestUI();
    } else {
      return "";
    }
  }


  // 查看本地UI版本
  private String getLocalNewestUI() {
    String localUI = "";

    // Any exception while finding the directory yields "", the same answer as having no UI
    // installed.
    try {
      localUI = UIPackageFileManager.getNewestUIDir(myCordova.getContext());
    } catch (Exception e) {
      e.printStackTrace();
      Log.d("PluginCore", "check local ui failed:" + e.getMessage());
    }

    return localUI;
  }

  private void getApplicationProfile(final CallbackContext callbackContext, final JSONArray args) {
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        ApplicationProfile profile = myApplication.getEnvironment().getSettings().getApplicationProfile(false);
        // vciIntegrated is computed once from the device and then kept in the profile, so later
        // calls skip the device check.
        if (profile.getModelProfile().getVciIntegrated() == null) {
          profile.getModelProfile().setVciIntegrated(DeviceCompat.isVCIIntegrated(applicationContext.getContext()));
        }
        // Bluetooth handling is skipped for devices with a built-in VCI and when the Bluetooth
        // adapter is off.
        if (!profile.getModelProfile().getVciIntegrated() && BluetoothManager.isBluetoothAdapterEnabled()) {
          if (BluetoothManager.enableBluetoothAdapterIfNecessary()) {
            // Every bonded device is added to the favourites, with its MAC used as name when the
            // device name is empty.
            ArrayList<BluetoothDevice> bluetoothDevices = BluetoothManager.findAllBoundDevices();
            if (bluetoothDevices != null && bluetoothDevices.size() > 0) {
              for(int i = 0;i < bluetoothDevices.size();i++) {
                BluetoothDevice device = bluetoothDevices.get(i);
                UserProfile.FavouriteBluetoothDevice newDevice = new UserProfile.FavouriteBluetoothDevice();
                newDevice.setMac(device.getAddress());
                newDevice.setName(device.getName());
                if (TextUtils.isEmpty(newDevice.getName())) {
                  newDevice.setName(newDevice.getMac());
                }
                profile.getUserProfile().addFavouriteBluetoothDevice(newDevice);
              }

              // With no last device stored yet, the bonded device named after this unit's serial
              // number is chosen, else the first bonded device; settings are then persisted.
              if (profile.getUserProfile().getLastBluetoothDevice() == null) {
                BluetoothDevice found = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));
                String defaultMac = bluetoothDevices.get(0).getAddress();
                String mac = found != null ? found.getAddress() : defaultMac;
                profile.getUserProfile().setLastBluetoothDeviceByMac(mac);
              }

              myApplication.getEnvironment().getSettings().persist();
            }
            if (bluetoothDevices != null) {
              bluetoothDevices.clear();
            }
          }

          UserProfile.FavouriteBluetoothDevice[] favouriteBluetoothDevices = profile.getUserProfile()
              .getFavouriteBluetoothDevices();

          UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = new UserProfile.FavouriteBluetoothDevice();
          // A stored last device is kept only if it is still found: by MAC as a remote device for
          // BLE VCIs, otherwise among bonded devices. If not found, the first favourite replaces
          // it; with no favourites the stored name and MAC are written back unchanged.
          if (profile.getUserProfile().getLastBluetoothDevice() != null) {
            String name = profile.getUserProfile().getLastBluetoothDevice().getName();
            String mac = profile.getUserProfile().getLastBluetoothDevice().getMac();

            BluetoothDevice lastDevice = null;
            if (profile.getModelProfile().getBleVCI()) {
              lastDevice = BluetoothManager.getRemoteDevice(mac);
            } else {
              lastDevice = BluetoothManager.findBoundDeviceByMac(mac);
            }

            if (lastDevice == null) {
              if (favouriteBluetoothDevices != null && favouriteBluetoothDevices.length > 0) {
                name = favouriteBluetoothDevices[0].getName();
                mac = favouriteBluetoothDevices[0].getMac();
              }
            }

            lastBluetoothDevice.setName(name);
            lastBluetoothDevice.setMac(mac);

            profile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
          } else {
            // No stored last device: the first favourite is used, unless the bonded device named
            // after the serial number exists; with no favourites at all the last device is
            // cleared, even when that serial-named device was found.
            BluetoothDevice found = BluetoothManager.findBoundDeviceByName(DeviceCompat.getSerialNo(myCordova.getActivity()));

            if (favouriteBluetoothDevices != null && favouriteBluetoothDevices.length > 0) {
              String name = favouriteBluetoothDevices[0].getName();
              String mac = favouriteBluetoothDevices[0].getMac();

              if (found != null) {
                name = found.getName();
                mac = found.getAddress();
              }

              lastBluetoothDevice.setName(name);
              lastBluetoothDevice.setMac(mac);

              profile.getUserProfile().setLastBluetoothDevice(lastBluetoothDevice);
            } else {
              profile.getUserProfile().setLastBluetoothDevice(null);
            }
          }
        }

        // App version and model are filled on every call from the running app rather than taken
        // from stored settings.
        profile.setAppVersionCode(AppUtils.getVersionCode(applicationContext.getContext()));
        profile.setAppVersionName(AppUtils.getVerName(applicationContext.getContext()));

        profile.setAppModel(DeviceCompat.getApplicationModel(applicationContext.getContext()));
        // WriteMapNullValue keeps null fields in the JSON, so the page sees them as null instead
        // of missing.
        String message = JSON.toJSONString(profile, SerializerFeature.WriteMapNullValue);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, TextUtils.isEmpty(message) ? "" : message);
        callbackContext.sendPluginResult(pluginResult);
      }
    });
  }

  private void setApplicationProfile(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // args[0] is the whole application profile as a JSON string. The reply is "1" after the
    // profile is applied and persisted, "0" for empty or unparsable JSON, no user profile, or JSON
    // equal to the stored profile's.
    final String json = ParseUtils.getInstance().safeJSONArray2String(args, 0);

    myCordova.getThreadPool().submit(() -> {
      if (TextUtils.isEmpty(json)) {
        sendPluginResult(callbackContext, "0");
        return;
      }

      ApplicationProfile applicationProfile = null;
      UserProfile myUserProfile = null;

      try {
        applicationProfile = JSON.parseObject(json, ApplicationProfile.class);
        // preCulture is taken from the stored profile whenever parsing succeeds, so the page
        // cannot change it.
        String preCulture = myApplication.getEnvironment().getSettings().getUserProfile().getPreCulture();
        applicationProfile.getUserProfile().setPreCulture(preCulture);
      } catch (Exception ex) {
        ex.printStackTrace();
      }

      if ((applicationProfile == null) || (applicationProfile.getUserProfile() == null)) {
        sendPluginResult(callbackContext, "0");
        return;
      }

      UserProfile newUserProfile = applicationProfile.getUserProfile();

      try {
        // The old user profile is read before it is replaced below, so its MAC, VCI serial and
        // culture can be compared with the new values.
        myUserProfile = myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile();
      } catch (Exception e) {
        e.printStackTrace();
      }


      try {
        // The comparison is on serialized text, so any difference in field order or formatting
        // between the page's JSON and the stored profile counts as a change.
        String myJson = JSON.toJSONString(myApplication.getEnvironment().getSettings().getApplicationProfile(false));
        if (TextUtils.equals(myJson, json)) {
          sendPluginResult(callbackContext, "0");
          return;
        }
      } catch (Exception ex) {
        ex.printStackTrace();
      }


      myApplication.getEnvironment().getSettings().getApplicationProfile(false).setUserProfile(newUserProfile);

      UserProfile.FavouriteBluetoothDevice lastBluetoothDevice = newUserProfile.getLastBluetoothDevice();

      // A new last device with a MAC is set by that MAC; when it differs from the previous last
      // device's MAC, VCI detection restarts at once.
      if (lastBluetoothDevice != null && !TextUtils.isEmpty(lastBluetoothDevice.getMac())) {
        myApplication.getEnvironment().getSettings().getApplicationProfile(false).getUserProfile()
            .setLastBluetoothDeviceByMac(lastBluetoothDevice.getMac());

        if (myUserProfile != null) {
          UserProfile.FavouriteBluetoothDevice oldLastBluetoothDevice = myUserProfile.getLastBluetoothDevice();
          if (oldLastBluetoothDevice != null &&
              !TextUtils.equals(oldLastBluetoothDevice.getMac(), lastBluetoothDevice.getMac())) {

            // 切换了车咖
            applicationContext.getLegacyVCIDetector().startDetectImmediately();
          }
        }
      }

      // An empty VCI serial number from the page keeps the one the old profile had.
      if (TextUtils.isEmpty(newUserProfile.getVciSerialNo()) && myUserProfile != null &&
          !TextUtils.isEmpty(myUserProfile.getVciSerialNo())) {
        newUserProfile.setVciSerialNo(myUserProfile.getVciSerialNo());
      }

      // A culture change goes through changeLanguage, which reloads package data and forces a new
      // login.
      if (myUserProfile != null && !(newUserProfile.getCulture()).equals(myUserProfile.getCulture())) {
        // 切换语言
        changeLanguage(newUserProfile.getCulture());
      }

      myApplication.getEnvironment().getSettings().persist();

      sendPluginResult(callbackContext, "1");
    });
  }

  /**
   * Order: give the package manager and the package cache the new culture, rebuild the cache
   * object, reset the updater, then force a new login.
   */
  private void changeLanguage(String culture) {
    applicationContext.getDiagnosticPackageManager().setCulture(culture);
    applicationContext.getLocalPackageCache().cultureChanged(culture);
    applicationContext.getLocalPackageCache().getCacheObject();
    applicationContext.getDiagnosticPackageUpdaterManager().reset(true);
    applicationContext.getSessionManager().forceLogin();
  }

  /**
   * Ends the request with an OK string; keepCallback stays at Cordova's default.
   */
  private void sendPluginResult(CallbackContext callbackContext, String result) {
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
    callbackContext.sendPluginResult(pluginResult);
  }


  /**
   * Event-channel form of retResult; a null channel drops the message without error.
   */
  final void retResult(String result, boolean keepCallBack) {
    this.retResult(this.eventCallbackContext, result, keepCallBack);
  }

  /**
   * Does nothing when the callback is null; keepCallBack true leaves the callback open for more
   * results.
   */
  private void retResult(CallbackContext callbackContext, String result, boolean keepCallBack) {
    if (callbackContext != null) {
      PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
      pluginResult.setKeepCallback(keepCallBack);
      callbackContext.sendPluginResult(pluginResult);
    }
  }

  // 下载安装UI包
  private void downloadAndInstallUI(final CallbackContext callbackContext, final JSONArray args) {
    // Starts the UI package update check and ends the request; no event is sent from this method.
    returnNoResult(callbackContext);
    applicationContext.getUiPackageUpdater().checkNewVersion();
  }

  // 下载安装全部车型诊断包
  private void downloadAndInstallAllPackages(final CallbackContext callbackContext, final JSONArray args) {
    // The whole batch runs in one pooled task; no event is sent from this method.
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstallAll();
      }
    });
  }

  // 下载安装单个车型诊断包
  private void downloadAndInstallPackage(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // args[0] is the package id; it is read on the calling thread before the task is queued.
    final String id = ParseUtils.getInstance().safeJSONArray2String(args, 0);
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstall(id);
      }
    });
  }

  /**
   * Runs on the calling thread and posts the cancel outcome on the event channel under the
   * PREPARE_LOCAL_UI_PACKAGE_COMPLETED code with from set to downloadCancel, so the page tells the
   * two apart by from.
   */
  private void downloadCancel(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    String id = ParseUtils.getInstance().safeJSONArray2String(args, 0);
    returnNoResult(callbackContext);
    boolean success = applicationContext.getDiagnosticPackageUpdaterManager().downloadCancel(id);
    JavascriptEvent<Boolean> event = new JavascriptEvent();
    event.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
    event.setData(success);
    event.setFrom("downloadCancel");
    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event.toString());
    pluginResult.setKeepCallback(true);
    if (eventCallbackContext != null) {
      eventCallbackContext.sendPluginResult(pluginResult);
    }
  }

  private void runDiagnosticPackage(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {

    returnNoResult(callbackContext);

    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        // args[0] is the package GUID, read inside the pooled task.
        String guid = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        applicationContext.getDiagnosticPackageRunner().run(guid);
      }
    });
  }

  private void activateThird(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {

    returnNoResult(callbackContext);

    final ThirdActivateAccountParameter parameter = new ThirdActivateAccountParameter();
    JSONObject jobj = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);

    // Fields come from args[0] on the calling thread; the cloud call then runs on the pool and
    // answers with EVENT_THIRD_ACTIVATE on the event channel.
    parameter.AType = ParseUtils.getInstance().safeJSONObject2String(jobj, "AType");
    parameter.SerialNo = ParseUtils.getInstance().safeJSONObject2String(jobj, "SerialNo");
    parameter.ThirdCode = ParseUtils.getInstance().safeJSONObject2String(jobj, "ThirdCode");
    parameter.Station = ParseUtils.getInstance().safeJSONObject2String(jobj, "Station");
    parameter.StationName = ParseUtils.getInstance().safeJSONObject2String(jobj, "StationName");
    parameter.CultureInfo = ParseUtils.getInstance().safeJSONObject2String(jobj, "CultureInfo");

    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        OperatingResult result =
            applicationContext.getThirdServiceManager().activateThird(parameter);
        JavascriptEvent<OperatingResult> event = new JavascriptEvent();
        event.setCode("EVENT_THIRD_ACTIVATE");
        event.setFrom("activateThird");

        // A null result becomes ErrorCode 10001; the settings are saved only when ErrorCode is 0
        // and the service reply says IsOK.
        if (result == null) {
          result = new OperatingResult<ThirdActivateAccountServiceResult>();
          result.ErrorCode = 10001;
        } else {
          if (result.ErrorCode == 0) {
            if (result.Result != null && ((ThirdActivateAccountServiceResult) result.Result).IsOK) {
              applicationContext.getThirdServiceManager().saveThirdActivateCfg(parameter);
            }
          }
        }

        event.setData(result);
        retResult(event.toString(), true);
      }
    });
  }

  private void isActivateThird(final CallbackContext callbackContext, final JSONArray args) {
    // Answers on the request callback and closes it, unlike the many handlers that answer on the
    // event channel.
    boolean isActivate = applicationContext.getThirdServiceManager().isActivateThird();
    JavascriptEvent<Boolean> event = new JavascriptEvent();
    event.setCode("EVENT_GET_THIRD_ACTIVATE_STATUS");
    event.setData(new Boolean(isActivate));
    event.setFrom("isActivateThird");
    retResult(callbackContext, event.toString(), false);
  }

  private void isExternalStorageManager(final CallbackContext callbackContext, final JSONArray args) {
    // Before Android 11 (API 30) there is no all-files permission, so true is reported.
    boolean isStorageManager = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      isStorageManager = Environment.isExternalStorageManager();
    }

    JavascriptEvent<Boolean> event = new JavascriptEvent();
    event.setCode("EVENT_GET_EXTERNAL_STATUS");
    event.setData(new Boolean(isStorageManager));
    event.setFrom("isExternalStorageManager");
    retResult(callbackContext, event.toString(), false);
  }

  private void requestStoragePermission(final CallbackContext callbackContext, final JSONArray args) {
    // Nothing happens when all-files access is already granted or the platform is older than
    // Android 11.
    returnNoResult(callbackContext);
    // onActivityResult handles the answer under REQUEST_EXTERNAL_CODE.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
      startActivityForResult(new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
          Uri.parse("package:" + myCordova.getActivity().getPackageName())), REQUEST_EXTERNAL_CODE);
    }
  }

  private void diagnosticBack(final CallbackContext callbackContext, final JSONArray args) {
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        // Back navigation in the running diagnosis runs on the pool; no event is sent here.
        applicationContext.getDiagnosticPackageRunner().back();
      }
    });
  }

  private void diagnosticBackEx(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // args[0] is the pt type as a number; a missing or non-numeric value throws before the request
    // is ended, and execute prints it.
    int ptType = args.getInt(0);
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().backEx(ptType);
      }
    });
  }

  private void forceStop(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {

    returnNoResult(callbackContext);
    // forceStop runs on the calling thread and its return value is ignored here, unlike
    // stopScanVin.
    applicationContext.getDiagnosticPackageRunner().forceStop();
  }

  private void diagnosticSelect(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // args[0] is {key, params[]}; both are parsed on the calling thread so the pooled task only
    // forwards them.
    JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "key");
    final int[] params = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObject, "params");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().select(key, params);
      }
    });
  }

  private void diagnosticSelectEx(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // Same as diagnosticSelect with the added pt field.
    JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int ptType = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "pt");
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "key");
    final int[] params = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObject, "params");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().selectEx(ptType, key, params);
      }
    });
  }

  private void diagnosticInput(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "key");
    final String[] params = ParseUtils.getInstance().safeJSONObject2ArrString(jsonObject, "params");
    // Only a non-empty params array is forwarded; otherwise no result is sent and input is not
    // called.
    if (params.length != 0) {
      returnNoResult(callbackContext);
      myCordova.getThreadPool().submit(new Runnable() {
        @Override
        public void run() {
          applicationContext.getDiagnosticPackageRunner().input(key, params);
        }
      });
    }
  }


  private void diagnosticInputEx(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // Unlike diagnosticInput, an empty params array is still forwarded to inputEx.
    JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int ptType = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "pt");
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "key");
    final String[] params = ParseUtils.getInstance().safeJSONObject2ArrString(jsonObject, "params");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().inputEx(ptType, key, params);
      }
    });
  }

  private void diagnosticSelectList(final CallbackContext callbackContext, final JSONArray args)
      throws JSONException {
    // args[0] is {key, selectedCount, items[]}, parsed on the calling thread.
    JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
    final int key = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "key");
    final int selectedCount = ParseUtils.getInstance().safeJSONObject2Int(jsonObject, "selectedCount");
    final int[] items = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObject, "items");
    returnNoResult(callbackContext);
    myCordova.getThreadPool().submit(new Runnable() {
      @Override
      public void run() {
        applicationContext.getDiagnosticPackageRunner().selectList(key, selectedCount, items);
      }
    });
  }

    //诊断通用流程
    private void diagnosticSelectListEx(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args[0] is {pt, key, selectedCount, items[]}, parsed on the calling thread.
        final JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
        final int ptType = ParseUtils.getInstance().safeJSONObject2Int(jsonObject,"pt");
        final int key = ParseUtils.getInstance().safeJSONObject2Int(jsonObject,"key");
        final int selectedCount = ParseUtils.getInstance().safeJSONObject2Int(jsonObject,"selectedCount");
        final int[] items = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObject, "items");

        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getDiagnosticPackageRunner().selectListEx(ptType,key,selectedCount, items);
            }
        });
    }

    private void prepareLocalUIPackage(CallbackContext callbackContext, JSONArray args) {
        // Prepares the UI package on the pool; with an event channel,
        // PREPARE_LOCAL_UI_PACKAGE_COMPLETED with true follows, whatever prepareUIPackage did.
        returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getUiPackageInstaller().prepareUIPackage();

                if (eventCallbackContext == null) {
                    return;
                }


                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("PREPARE_LOCAL_UI_PACKAGE_COMPLETED");
                javascriptEvent.setData(true);
                javascriptEvent.setFrom("UiPackageInstaller");

                retResult(javascriptEvent.toString(), true);
            }
        });

    }

    private void getLocalPackages(CallbackContext callbackContext, JSONArray args) {
        // Ends the request at once; the cached package list is then posted as LOCAL_PACKAGE_LIST
        // when non-empty, while an empty cache posts nothing here.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // check cache.
                String cacheJson = applicationContext.getLocalPackageCache().getCacheJson();
                if (!TextUtils.isEmpty(cacheJson)) {
                    postLocalPackageCacheUpdated(cacheJson);
                }
            }
        });
    }

    private void enterMainApplication(CallbackContext callbackContext, JSONArray args) {
        // Switches the web view to index.html in the newest UI directory, then runs the startup
        // work on the pool and pauses the background animation after 1500 ms; the request gets no
        // reply.
        String uiDir = UIPackageFileManager.getNewestUIDir(this.myCordova.getContext());
        String uiFile = uiDir + "/index.html";
        ((CordovaActivity)this.myCordova.getActivity()).loadUrl("file://" + uiFile);

        // start to scan legacy packages.
        this.myCordova.getThreadPool().submit(new Runnable() {

            @Override
            public void run() {

                // 1. Kill 3rd applications
                // 2. Do version check for vin database and car database.
                ApkVirtualDiagnosisPackageManager.killExclusiveApps(applicationContext.getContext());

                // The vehicle database copy runs before the network check, so it happens offline
                // too; only the two upgrades need the network.
                applicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory();
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    // Step at 2.
                    Log.d("PluginCore", "start to check new version of vin database remote.");
                    applicationContext.getVinDatabaseUpgrader().upgradeIfNecessary();


                    Log.d("PluginCore", "start to check new version of vehicle database remote.");
                    applicationContext.getVehicleDatabaseUpgrader().upgradeIfNecessary();
                }

                try {
                    // Waits 2000 ms between startup steps; an interrupt only ends the wait early.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // Legacy packages are scanned before Android 11 always, and on Android 11 and
                // later only with all-files access; onActivityResult scans once access is granted
                // later.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                }
                else if (Environment.isExternalStorageManager()) {
                    applicationContext.getLocalPackageManager().scanLegacyAppInstalledPackagesIfNecessary();
                }


                Log.d("PluginCore", "start to scan legacy packages.");

                //清除pdf目录
                PdfFileManager.clearPdfDir(myCordova.getActivity());

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // VCI detection starts only when detectBt returns null.
                if(applicationContext.getLegacyVCIDetector().detectBt()==null){
                    applicationContext.getLegacyVCIDetector().startDetect();
                }
            }
        });

        Message message = mainThreadHandler.obtainMessage(MainThreadHandler.PAUSE_BACKGROUND_ANIMATION);
        mainThreadHandler.sendMessageDelayed(message, 1500);

    }

    private void installLocalPackage(CallbackContext callbackContext, JSONArray args) {
        // Counts local packages with checkout and reports LOCAL_PACKAGE_NUM; when the count is
        // positive it waits 5000 ms and installs them into the external root in debug builds or
        // the internal root otherwise.
        final LocalPackageInstaller localPackageInstaller = new LocalPackageInstaller();

        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                int count = localPackageInstaller.checkout();

                if (eventCallbackContext != null) {
                    JavascriptEvent javascriptEvent = new JavascriptEvent();
                    javascriptEvent.setCode("LOCAL_PACKAGE_NUM");
                    javascriptEvent.setData(count);
                    javascriptEvent.setFrom("LocalPackageInstaller");

                    retResult(javascriptEvent.toString(), true);
                }

                if (count > 0) {
                    String installRoot;
                    if (myApplication.getEnvironment().isDebug()) {
                        installRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(myCordova.getContext());
                    }
                    else {
                        installRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
                    }

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // start to install packages.
                    localPackageInstaller.install(applicationContext, installRoot);
                }


            }
        });

    }

    private void coolMethod(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Echoes args[0] back on the request callback and also sends a fixed JSON test message on
        // the event channel; an empty string gets an error reply instead.
        String message = args.getString(0);
        if (message != null && message.length() > 0) {
            callbackContext.success(message);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "{\"msg\":\"wowowo\"}");
            pluginResult.setKeepCallback(true);
            if (this.eventCallbackContext != null) {
                this.eventCallbackContext.sendPluginResult(pluginResult);
            }

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void installPackages(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Every argument is a package id; they are downloaded and installed one after another in a
        // single pooled task.
        int length = args.length();

        final String[] packages = new String[length];
        for (int i = 0 ; i < length ; i ++) {
            String pkg = args.getString(i);
            packages[i] = pkg;
        }

        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                for (String id : packages) {
                    applicationContext.getDiagnosticPackageUpdaterManager().downloadAndInstall(id);
                }
            }
        });
    }

    private void uninstallPackage(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Runs on the calling thread; after the uninstall the id is added to the upgrade cache.
        String pkg = args.getString(0);
        returnNoResult(callbackContext);

        this.applicationContext.getDiagnosticPackageManager().uninstall(pkg);
        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(pkg);
    }

    private void checkActivated(CallbackContext callbackContext, JSONArray args) {
        // Replies "1" or "0" on the request callback.
        boolean isActivated = DeviceCompat.isActivated(this.myCordova.getActivity());

        callbackContext.success(isActivated ? "1" : "0");
    }

    private void login(CallbackContext callbackContext, JSONArray args) {
        // The reply "" is sent right after login is started, so the login outcome is not part of
        // it; a delayed app install check runs on the pool.
        applicationContext.getSessionManager().login();
        callbackContext.success("");

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getAppDownloadAndInstaller().checkDelayInstall();
            }
        });

        // The background reset reaches the main thread 2000 ms later; unmapped trace logs are
        // uploaded only when the network is available.
        Message message = mainThreadHandler.obtainMessage(MainThreadHandler.RESET_BACKGROUND);
        mainThreadHandler.sendMessageDelayed(message, 2000);

        boolean netOK = this.applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
        if (netOK) {
            this.applicationContext.getReportDataUploader().uploadUnmappedTraceLogs();
        }
    }

    private void checkDiagnosticPackage(CallbackContext callbackContext, JSONArray args){
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {

                boolean isNetworkAvailable = applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable();
                // A running updater with network only re-sends its current state list as
                // UPGRADE_LIST_PREPARED.
                if (applicationContext.getDiagnosticPackageUpdaterManager().isWorking() && isNetworkAvailable) {
                    updaterStateListPrepared(applicationContext.getDiagnosticPackageUpdaterManager().getRemotePackageStates());
                }
                else if (!isNetworkAvailable && !NetworkUtils.CheckNetwork(applicationContext.getContext())) {
                    // Offline needs both checks to fail, the environment flag and CheckNetwork;
                    // then 20001 with ERR_CLOUD_CONNECTION_LOST is posted.
                    Log.i("PluginCore", "checkDiagnosticPackage 4 ;");
                    JavascriptEvent<OperatingResult<ArrayList<String>>> javascriptEvent = new JavascriptEvent<>();
                    javascriptEvent.setFrom("checkDiagnosticPackage");
                    javascriptEvent.setCode("LOAD_DIAGNOSIS_PACKAGE_RESULT");

                    OperatingResult<ArrayList<String>> result = new OperatingResult<>();
                    result.ErrorCode = 20001;
                    result.Message = "ERR_CLOUD_CONNECTION_LOST";

                    javascriptEvent.setData(result);

                    retResult(javascriptEvent.toString(), true);
                }
                else {
                    // Signal listening is turned on here and off again in
                    // checkDiagnosticCompleted.
                    applicationContext.getNetworkInterfaceManager()
                            .setNetworkStrengthListener(networkStrengthListener)
                            .isStartSignalListion(true);

                    OperatingResult session = applicationContext.getSessionManager().getCurrentSession();


                    // A session counts as valid when it has a Result and ErrorCode is zero or
                    // below; otherwise a login is started instead of the version check.
                    if (session != null && session.Result != null && session.ErrorCode <= 0) {
                        applicationContext.getDiagnosticPackageUpdater().checkNewVersion();
                    }
                    else {
                        applicationContext.getSessionManager().login();
                    }
                }

            }
        });
    }

    private void getBoundBluetooth(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args[0].name is a text searched for in device names. A connected client whose device
        // name contains it is reported alone; otherwise a 15000 ms scan runs and the first
        // matching device is reported, and no match is only logged.
        String deviceNameKeyword = args.getJSONObject(0).getString("name");

        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            BlueClient bluetoothClient = BlueClient.getInstance();

            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("BLUETOOTH_LIST");


            UserProfile userProfile = applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile();
            List<UserProfile.FavouriteBluetoothDevice> favouriteDevices = new ArrayList<>();
            BluetoothDevice btDevice = bluetoothClient.getBluetoothDevice();
            if (btDevice != null && btDevice.getName().contains(deviceNameKeyword) && bluetoothClient.isConnected()) {
                UserProfile.FavouriteBluetoothDevice target = new UserProfile.FavouriteBluetoothDevice();
                target.setMac(btDevice.getAddress());
                target.setName(btDevice.getName());
                favouriteDevices.add(target);

                javascriptEvent.setData(favouriteDevices);
                javascriptEvent.setFrom("BluetoothManager");

                retResult(javascriptEvent.toString(), true);

                // The stored last device is replaced and persisted only when one exists and its
                // MAC differs from the connected device.
                if(userProfile.getLastBluetoothDevice()!=null && !userProfile.getLastBluetoothDevice().getMac().equals(btDevice.getAddress())) {
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(target);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setChanged(true);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();
                }
            }
            else {
                bluetoothClient.scan(15 * 1000, new BlueClient.IScanResult(){//等待15秒
                    @Override
                    public void got(List<BluetoothDevice> results) {
                        List<UserProfile.FavouriteBluetoothDevice> favouriteDevices = new ArrayList<>();

                        boolean vciFound = false;
                        for (int i = 0; i < results.size(); i ++) {
                            BluetoothDevice device = results.get(i);
                            String deviceName = device.getName();
                            Log.i("PluginCore", "deviceName: " + deviceName);
                            if (deviceName.contains(deviceNameKeyword)) {
                                vciFound = true;
                                String deviceString = deviceName + " " + device.getAddress();
                                Log.d("PluginCore", "Got vci in BT list, state: available." + deviceString);
                                UserProfile.FavouriteBluetoothDevice target = new UserProfile.FavouriteBluetoothDevice();
                                target.setMac(device.getAddress());
                                target.setName(device.getName());
                                favouriteDevices.add(target);
                                break;
                            }
                        }

                        if (vciFound) {
                            javascriptEvent.setData(favouriteDevices);
                            javascriptEvent.setFrom("BluetoothManager");

                            retResult(javascriptEvent.toString(), true);
                        }
                        else {
                            Log.e("PluginCore", "Cannot find vci in BT list.");
                        }
                    }
                });
            }


        });

    }

    private void getBoundBluetoothAsyn(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Reports every bonded device, with no name filter and no scan.
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                List<BluetoothDevice> deviceList = BluetoothManager.findAllBoundDevices();
                List<UserProfile.FavouriteBluetoothDevice> favouriteDevices = new ArrayList<>();

                for (int i = 0 ; i < deviceList.size() ; i ++) {
                    UserProfile.FavouriteBluetoothDevice target = new UserProfile.FavouriteBluetoothDevice();
                    target.setName(deviceList.get(i).getName());
                    target.setMac(deviceList.get(i).getAddress());
                    favouriteDevices.add(target);
                }



                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("BLUETOOTH_LIST");
                javascriptEvent.setData(favouriteDevices);
                javascriptEvent.setFrom("BluetoothManager");

                retResult(javascriptEvent.toString(), true);

                // The lists are cleared after toString has already serialized them.
                deviceList.clear();
                favouriteDevices.clear();
            }
        });
    }

    private void getDiagReports(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args are [condition, pageIndex, pageSize]; the summary page comes back as
        // DIAGNOSTIC_REPORT_SET.
        final String condition = args.getString(0);
        final int pageIndex = args.getInt(1);
        final int pageSize = args.getInt(2);

        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                SearchResult<DiagnosticReportModel> resultSet = applicationContext.getDiagnosticPackageRunner()
                        .getReportManager().getReportsSummary(condition, pageIndex, pageSize, true);

                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("DIAGNOSTIC_REPORT_SET");
                javascriptEvent.setData(resultSet);
                javascriptEvent.setFrom("ReportManager");

                retResult(javascriptEvent.toString(), true);
            }
        });
    }

    private void getDiagReportDetail(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args[0] is the report id; the detail comes back as DIAGNOSTIC_REPORT_DETAIL.
        final int reportId = args.getInt(0);
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                ReportDetailRecord resultSet = applicationContext.getDiagnosticPackageRunner()
                        .getReportManager().getReportDetail(reportId, false);

                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("DIAGNOSTIC_REPORT_DETAIL");
                javascriptEvent.setData(resultSet);
                javascriptEvent.setFrom("ReportManager");

                retResult(javascriptEvent.toString(), true);
            }
        });
    }

    private void removeDiagReport(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Runs on the calling thread and replies "1" or "0" directly.
        int reportId = args.getInt(0);

        boolean result = applicationContext.getDiagnosticPackageRunner().getReportManager().removeReportDeep(reportId);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void updateDiagReport(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args[0] is a DiagnosticReportModel as JSON; its customer and attachment fields are added
        // to the report with that reportId, and a null model reports false.
        String modelJsonText = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                DiagnosticReportModel model = JSON.parseObject(modelJsonText, DiagnosticReportModel.class);
                boolean result = false;
                if (model != null) {
                    result = applicationContext.getDiagnosticPackageRunner().getReportManager().addAdditionInformation(
                            model.reportId,
                            model.bill_order,
                            model.cust_name,
                            model.cust_email,
                            model.cust_tel,
                            model.cust_addr,
                            model.att_file1,
                            model.att_file2,
                            model.att_file3,
                            model.remarks
                    );
                }

                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("DIAGNOSTIC_REPORT_UPDATE_RESULT");
                javascriptEvent.setData(result);
                javascriptEvent.setFrom("ReportManager");

                retResult(javascriptEvent.toString(), true);
            }
        });
    }

    private void getDiagPath(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Only asks the runner for the path; no value is sent from here.
        returnNoResult(callbackContext);
        applicationContext.getDiagnosticPackageRunner().getDiagnosticPath();
    }


    private void openWifiSystem(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Each call makes a new WifiManager and scanner and replaces the fields. The earlier
                // scanner is stopped first, as closeWifiSystem stops only the latest scanner.
                if (scanner != null) {
                    scanner.stopScan();
                }
                // WIFI_STATE is then reported with 3 when Wi-Fi is enabled and 1 otherwise; the
                // scanner gets this plugin as its notification target.
                wifiManager = new WifiManager(applicationContext.getContext());
                scanner = wifiManager.getScanner();
                scanner.setNotification(DiagnosticApplicationPlugin.this);
                scanner.startScan();


                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("WIFI_STATE");


                if (wifiManager.isWifiEnabled()) {
                    javascriptEvent.setData(3);
                }
                else {
                    javascriptEvent.setData(1);
                }

                javascriptEvent.setFrom("WifiManager");

                retResult(javascriptEvent.toString(), true);
            }
        });
    }

    private void connectWifi(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args are [ssid, password].
        final String ssid = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        final String pwd = ParseUtils.getInstance().safeJSONArray2String(args, 1);

        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                wifiManager = new WifiManager(applicationContext.getContext());
                // The local reference pins this call's manager, so clearing its listener below
                // hits the right instance even if a later call has replaced the field.
                final WifiManager connecting = wifiManager;
                connecting.setOnConnectState(new WifiManager.IWifiConnectState() {
                    @Override
                    public void Callback(WifiManager.WifiConnectState wifiConnectState) {

                        JavascriptEvent javascriptEvent = new JavascriptEvent();
                        javascriptEvent.setCode("WIFI_CONNECT_STATE");

                        // CONNECTED gives 0, CONNECTFAIL 1, PASSERROR 2; any other state leaves
                        // the data unset.
                        if (wifiConnectState == WifiManager.WifiConnectState.CONNECTED) {
                            javascriptEvent.setData(0);
                        }
                        else if (wifiConnectState == WifiManager.WifiConnectState.CONNECTFAIL) {
                            javascriptEvent.setData(1);
                        }
                        else if (wifiConnectState == WifiManager.WifiConnectState.PASSERROR) {
                            javascriptEvent.setData(2);
                        }


                        javascriptEvent.setFrom("WifiManager");

                        retResult(javascriptEvent.toString(), true);
                        // Removing the listener after the first report gives one
                        // WIFI_CONNECT_STATE per connect call.
                        connecting.setOnConnectState(null);
                    }
                });

                connecting.WifiConnect(ssid, pwd);
            }
        });

    }


    private void closeWifiSystem(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        // Stops the latest scanner only; the manager stays, so setWifiState still works
        // afterwards.
        if (scanner == null) {
            return;
        }
        scanner.stopScan();
    }

	private void setWifiState(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		// args[0] "1" turns Wi-Fi on; any other value, including empty, turns it off.
		String state = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		boolean enable = TextUtils.equals(state, "1");
		returnNoResult(callbackContext);

		if (wifiManager == null) {
			return;
		}

		wifiManager.enableWifi(enable);

	}

	private void launchMainActivity(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		// args[0] is a class name; the reply is "1" when the launch succeeded, else "0".
		String clsName = ParseUtils.getInstance().safeJSONArray2String(args, 0);
		boolean ret = AppUtils.launchMainActivity(clsName, myCordova.getActivity());
		PluginResult result = new PluginResult(PluginResult.Status.OK,
				ret ? "1" : "0");
		result.setKeepCallback(false);
		callbackContext.sendPluginResult(result);

	}

	private void openMediaSystem(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		// The camera manager is created once and kept; capturePhoto and openAlbum need it, and
		// MEDIA_STATE 1 is reported.
		if (cameraManager == null) {
			cameraManager = new CameraManager(myCordova.getActivity(),
					DiagnosticApplicationPlugin.this);
		}

		JavascriptEvent<Integer> info = new JavascriptEvent<Integer>();
		info.setCode("MEDIA_STATE");
		info.setData(1);
		info.setFrom("MediaManager");
		retResult(info.toString(), true);

	}

	private void closeMediaSystem(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		// Dropping the manager makes later capturePhoto and openAlbum calls do nothing.
		if (cameraManager != null) {
			cameraManager = null;
		}

		JavascriptEvent<Integer> info = new JavascriptEvent<Integer>();
		info.setCode("MEDIA_STATE");
		info.setData(0);
		info.setFrom("MediaManager");
		retResult(info.toString(), true);

	}

	private void capturePhoto(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		if (cameraManager == null) {
			return;
		}

		// The photo comes back through onActivityResult under REQUEST_CAMERA.
		cameraManager.capturePhoto(REQUEST_CAMERA);

	}

	private void openAlbum(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		if (cameraManager == null) {
			return;
		}

		// The picked image comes back through onActivityResult under REQUEST_ALBUM.
		cameraManager.openAlbum(REQUEST_ALBUM);

	}

	private void notifyMediaPath(final String path) {

		// Reports a media path as MEDIA_RESULT; "" means the pick or capture failed.
		JavascriptEvent<String> info = new JavascriptEvent<String>();
		info.setCode("MEDIA_RESULT");
		info.setData(path);
		info.setFrom("MediaManager");
		retResult(info.toString(), true);

	}

	private void startScanVin(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				// Only a started scan posts VIN_SCAN_BEGIN_STATE with 1; a failed start posts
				// nothing.
				int ret = applicationContext.getDiagnosticPackageRunner()
						.runVinScan() ? 1 : 0;
				if (ret != 0) {
					JavascriptEvent<Integer> info = new JavascriptEvent<Integer>();
					info.setCode("VIN_SCAN_BEGIN_STATE");
					info.setData(ret);
					info.setFrom("DAVMService");
					retResult(info.toString(), true);
				}
			}
		});

	}

	private void stopScanVin(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		// Stops the runner on the calling thread and replies "1" or "0".
		int stopped = applicationContext.getDiagnosticPackageRunner()
				.forceStop() ? 1 : 0;
		PluginResult result = new PluginResult(PluginResult.Status.OK,
				stopped != 0 ? "1" : "0");
		callbackContext.sendPluginResult(result);

	}

	private void scanBarcode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		// args are [width, height], passed as SCAN_WIDTH and SCAN_HEIGHT; the scanned text returns
		// through onActivityResult and notifyBarcode.
		int width = args.getInt(0);
		int height = args.getInt(1);

		returnNoResult(callbackContext);

		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.putExtra("SCAN_WIDTH", width);
		intent.putExtra("SCAN_HEIGHT", height);
		startActivityForResult(intent, REQUEST_BARCODE);

	}

	private void notifyBarcode(final String barcode) {

		// An empty string means the scan was canceled or failed.
		JavascriptEvent<String> info = new JavascriptEvent<String>();
		info.setCode("BARCODE_RESULT");
		info.setData(barcode);
		info.setFrom("BarcodeScanner");
		retResult(info.toString(), true);

	}

	private void getUserMaintainStorages(
			final CallbackContext callbackContext, final JSONArray args)
			throws JSONException {
		// Every argument is a repository name. The reply goes once on the request callback with a
		// JSON array of storage paths, "[]" when there are none; no NO_RESULT is sent first.
		final int repositoryCount = args.length();
		final String[] repositories = new String[repositoryCount];
		for (int i = 0; i < repositoryCount; i++) {
			repositories[i] = ParseUtils.getInstance().safeJSONArray2String(
					args, i);
		}
		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {

				String[] storages = UserMaintainFileStorage
						.getUserMaintainStorages(repositories, myCordova
								.getActivity(), myApplication.getEnvironment()
								.isDebug());
				String value = "[]";
				if (storages != null && storages.length > 0) {
					value = JSON.toJSONString(storages);
				}

				PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, value);
				pluginResult.setKeepCallback(false);
				callbackContext.sendPluginResult(pluginResult);

			}

		});

	}

	private void addStorageNode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		final String path = args.getString(0);
		final boolean isFile = args.getBoolean(1);

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "ADD_NODE";
				result.fromPath = path;
				boolean success = false;
				try {
					FileSystem fileSystem = new FileSystem(new File(path)
							.getParent());
					success = fileSystem.createNode(path, isFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = success;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				retResult(info.toString(), true);
			}
		});

	}

	private void removeStorageNode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		final String path = ParseUtils.getInstance().safeJSONArray2String(
				args, 0);
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "DEL_NODE";
				result.fromPath = path;
				boolean success = false;
				try {
					// An empty or missing path fails without touching the disk.
					if (TextUtils.isEmpty(path)) {
						success = false;
					} else {
						File f = new File(path);
						if (f.exists()) {
							String packageZipRoot = DiagnosticPackageFileManager
									.getInstalledPackageInternalRoot(applicationContext
											.getContext());
							FileSystem fileSystem = new FileSystem(
									f.getParent());
							// Package ids under the path are collected before deletion, as they
							// cannot be found once the files are gone; each is marked uninstalled
							// only if removal succeeded.
							List<String> packNames = fileSystem
									.findPackageIds(packageZipRoot,
											path);
							success = fileSystem.removeNode(path);

							if (success == true) {
								for (int i = 0; i < packNames.size(); i++) {
									Log.i("PluginCore", "remove storage pack size : "+ packNames.size()+","+i);
									applicationContext
											.getLocalPackageCache()
											.packageUninstalled(
													packNames.get(i));
								}
							}
						} else {
							success = false;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = success;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				// The cache is refreshed on success and failure alike, before the result goes out.
				applicationContext.getLocalPackageCache().refresh();
				retResult(info.toString(), true);

			}
		});

	}

	private void copyStorageNode(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		// args are [from, to]; package ids found under the source are marked installed in the
		// cache when the copy succeeds.
		final String pathFrom = ParseUtils.getInstance()
				.safeJSONArray2String(args, 0);
		final String pathTo = ParseUtils.getInstance().safeJSONArray2String(
				args, 1);

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {
			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "COPY_NODE";
				result.fromPath = pathFrom;
				result.toPath = pathTo;
				boolean success = false;
				try {

					String packageZipRoot = DiagnosticPackageFileManager
							.getInstalledPackageInternalRoot(applicationContext
									.getContext());
					FileSystem fileSystem = new FileSystem(
							new File(pathFrom).getParent());
					List<String> packNames = fileSystem
							.findPackageIds(packageZipRoot, pathFrom);
					success = fileSystem.copyNode(pathFrom, pathTo);

					if (success == true) {
						for (int i = 0; i < packNames.size(); i++) {
							Log.i("PluginCore", "remove storage pack size : "+ packNames.size()+","+i);
							applicationContext.getLocalPackageCache()
									.packageInstalled(packNames.get(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = success;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				retResult(info.toString(), true);
			}
		});

	}

	private void listStorageNodes(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		// args are [path, includeHidden]; nodes are sorted with iNodeSorter, and a null listing
		// becomes an empty array that still counts as success.
		final String path = args.getString(0);
		final boolean containsHide = args.getBoolean(1);
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				final JavascriptEvent.StorageOperationResult result = new JavascriptEvent.StorageOperationResult();
				result.optCode = "LIST_NODE";
				result.fromPath = path;
				boolean success = false;
				try {
					FileSystem fileSystem = new FileSystem(result.fromPath);
					iNode[] listNodes = fileSystem.listNodes(containsHide);
					if (listNodes != null) {
						listNodes = FileSystem.iNodeSorter.sort(listNodes);
						result.list = listNodes;
					} else {
						result.list = new iNode[0];
					}
					success = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				result.state = success;

				JavascriptEvent<JavascriptEvent.StorageOperationResult> info = new JavascriptEvent<JavascriptEvent.StorageOperationResult>();
				info.setFrom("FileSystem");
				info.setData(result);
				info.setCode("STORAGE_OPERATION_RESULT");
				retResult(info.toString(), true);
			}

		});

	}

	private void startDataStreamRecord(final CallbackContext callbackContext,
			final JSONArray args) {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				// Reports DATA_STREAM_RECORDER_STATE START with the runner's result.
				boolean success = applicationContext.getDiagnosticPackageRunner()
						.startDataStreamRecord();

				JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
				state.optCode = "START";
				state.state = success;

				JavascriptEvent<JavascriptEvent.DataStreamRecorderState> info = new JavascriptEvent<JavascriptEvent.DataStreamRecorderState>();
				info.setFrom("DataStreamRecorder");
				info.setData(state);
				info.setCode("DATA_STREAM_RECORDER_STATE");
				retResult(info.toString(), true);
			}

		});
	}

	private void stopDataStreamRecord(final CallbackContext callbackContext,
			final JSONArray args) {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				// STOP is reported as successful in every case, since stopDataStreamRecord gives
				// nothing to check.
				boolean success = true;
				applicationContext.getDiagnosticPackageRunner().stopDataStreamRecord();

				JavascriptEvent.DataStreamRecorderState state = new JavascriptEvent.DataStreamRecorderState();
				state.optCode = "STOP";
				state.state = success;

				JavascriptEvent<JavascriptEvent.DataStreamRecorderState> info = new JavascriptEvent<JavascriptEvent.DataStreamRecorderState>();
				info.setFrom("DataStreamRecorder");
				info.setData(state);
				info.setCode("DATA_STREAM_RECORDER_STATE");
				retResult(info.toString(), true);
			}

		});
	}

	private void startDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		// args[0] is the recording path; a player still present is stopped and replaced first.
		String path = ParseUtils.getInstance()
				.safeJSONArray2String(args, 0);
		returnNoResult(callbackContext);

		if (dataStreamPlayer != null) {
			dataStreamPlayer.stop();
			dataStreamPlayer = null;
		}

		dataStreamPlayer = new DataStreamPlayer(path, this);
		// The task starts this local player, so a later call replacing the field cannot make it
		// start a different one.
		final DataStreamPlayer player = dataStreamPlayer;

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				player.start();
			}

		});
	}

	private void stopDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				// Without a player, STOP false is posted at once; with one, stop is called and no
				// event is built here.
				if (dataStreamPlayer == null) {
					JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
					state.optCode = "STOP";
					state.state = false;

					JavascriptEvent<JavascriptEvent.DataStreamPlayerState> info = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
					info.setFrom("DataStreamPlayer");
					info.setData(state);
					info.setCode("DATA_STREAM_PLAYER_STATE");
					retResult(info.toString(), true);
				} else {
					dataStreamPlayer.stop();
				}
			}

		});
	}

	private void pauseDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
				state.optCode = "PAUSE";
				// PAUSE true when a player exists, false otherwise.
				if (dataStreamPlayer == null) {
					state.state = false;
				} else {
					dataStreamPlayer.pause();
					state.state = true;
				}

				JavascriptEvent<JavascriptEvent.DataStreamPlayerState> info = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
				info.setFrom("DataStreamPlayer");
				info.setData(state);
				info.setCode("DATA_STREAM_PLAYER_STATE");
				retResult(info.toString(), true);
			}

		});
	}

	private void resumeDataStreamPlay(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {
		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				JavascriptEvent.DataStreamPlayerState state = new JavascriptEvent.DataStreamPlayerState();
				state.optCode = "RESUME";
				if (dataStreamPlayer == null) {
					state.state = false;
				} else {
					// consume resumes the paused player; RESUME true when one exists.
					dataStreamPlayer.consume();
					state.state = true;
				}

				JavascriptEvent<JavascriptEvent.DataStreamPlayerState> info = new JavascriptEvent<JavascriptEvent.DataStreamPlayerState>();
				info.setFrom("DataStreamPlayer");
				info.setData(state);
				info.setCode("DATA_STREAM_PLAYER_STATE");
				retResult(info.toString(), true);
			}
		});
	}

	private void installEmbededVinDatabase(
			final CallbackContext callbackContext, final JSONArray args)
			throws JSONException {

		returnNoResult(callbackContext);

		myCordova.getThreadPool().submit(new Runnable() {

			@Override
			public void run() {
				VINDatabaseManager manager = applicationContext.getVinDatabaseManager();
				// An empty source path means nothing to install: INSTALL END true. Otherwise this
				// plugin becomes the installer's listener if none is set, the install starts, and
				// BEGIN true or END false is posted; onVINDatabaseInstalled reports the finish.
				String sourcePath = manager
						.installDatabaseIfNecessary(myApplication
								.getApplicationContext());

				JavascriptEvent.VINDatabaseState state = new JavascriptEvent.VINDatabaseState();
				state.optCode = "INSTALL";
				if (TextUtils.isEmpty(sourcePath)) {
					state.optStat = "END";
					state.state = true;
				} else {
					boolean success = false;
					final VINDatabaseInstaller installer = manager
							.getInstaller();
					if (installer.getListener() == null) {
						installer
								.setListener(DiagnosticApplicationPlugin.this);
					}
					installer.start();
					success = installer.install(sourcePath, "1.1.0");

					if (success) {
						state.optStat = "BEGIN";
						state.state = true;
					} else {
						state.optStat = "END";
						state.state = false;
					}
				}

				JavascriptEvent<JavascriptEvent.VINDatabaseState> info = new JavascriptEvent<JavascriptEvent.VINDatabaseState>();
				info.setFrom("VINDatabase");
				info.setData(state);
				info.setCode("VIN_DATABASE_STATE");
				retResult(info.toString(), true);

			}
		});

	}

	private void findVehicleByVin(final CallbackContext callbackContext,
			final JSONArray args) throws JSONException {

		// Runs on the calling thread. The VIN database returns matching vehicles as one
		// comma-separated string; each is looked up in the vehicle database and returned with
		// package code, category and a name in the user's culture.
		String vin = ParseUtils.getInstance().safeJSONArray2String(args, 0);

		UserProfile localUserProfile = applicationContext
				.getEnvironmentBuilder().getEnvironment().getSettings()
				.getUserProfile();

		VINDatabaseManager vinDatabaseManager = applicationContext
				.getVinDatabaseManager();
		VINDatabase localDatabase = vinDatabaseManager.getNewestDatabase();
		String result = localDatabase.getSeacher()
				.findVehicle(vin);

		JavascriptEvent.VinVehicleInfo info = new JavascriptEvent.VinVehicleInfo();
		info.vin = vin;
		info.items = null;

		if (!TextUtils.isEmpty(result)) {
			String[] vehicles = result.split(",");
			List<VehicleModel> vehicleModels = applicationContext
					.getVehicleDatabaseManager().getSearcher()
					.queryCodeNosByVehicles(vehicles);
			if (vehicleModels != null && vehicleModels.size() > 0) {

				info.items = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem[vehicleModels
						.size()];
				String model = DeviceCompat
						.getApplicationModel(myCordova.getActivity());
				for (int i = 0; i < vehicleModels.size(); i++) {
					JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem item = new JavascriptEvent.VinVehicleInfo.VinVehicleInfoItem();
					// For these three app models a code starting with PS_ gets the DG_ prefix
					// instead, so PS_ABC becomes DG_ABC; other models keep the code.
					if (model.toLowerCase().equals("asd60") ||
							model.toLowerCase().equals("anyscan") ||
							model.toLowerCase().equals("h6dphone")) {
						if (vehicleModels.get(i).codeNo.startsWith("PS_")) {
							item.packageCode = vehicleModels.get(i).codeNo.replaceFirst("PS_", "DG_");
						} else {
							item.packageCode = vehicleModels.get(i).codeNo;
						}
					} else {
						item.packageCode = vehicleModels.get(i).codeNo;
					}
					item.category = vehicleModels.get(i).categoryName;
					item.vehicleName = vehicleModels.get(i)
							.getVehicleName(localUserProfile.getCulture());
					info.items[i] = item;
				}

			}
		}

		// The reply goes out before the unknown-VIN check, so the caller does not wait for it.
		PluginResult pluginResult = new PluginResult(PluginResult.Status.OK,
				info.toString());
		callbackContext.sendPluginResult(pluginResult);

		// No match registers the VIN as unknown, but only for a non-empty VIN and a local database
		// that has a version.
		if (info.items == null || info.items.length == 0) {
			if (TextUtils.isEmpty(vin)) {
				return;
			}

			if (TextUtils.isEmpty(localDatabase.getVersion())) {
				return;
			}

			applicationContext.getReportDataUploader().registerUnknownVin(
					vin);
		}
	}

    private void runDiagnosticPackageEx(final CallbackContext callbackContext, final JSONArray data) {
        try {
            // args are [appId, mode, extra...]; mode arrives as text and the rest become
            // parameters, so ["X", "2", "a", "b"] gives mode 2 and {"a", "b"}. A non-numeric mode
            // is caught here and the request is never ended.
            String appId = ParseUtils.getInstance().safeJSONArray2String(data, 0);
            int mode = Integer.parseInt(ParseUtils.getInstance().safeJSONArray2String(data, 1));

            List<String> parameters = new ArrayList<String>();
            for (int i = 2; i < data.length(); ++i) {
                parameters.add(data.getString(i));
            }
            String[] parameter = new String[parameters.size()];
            parameters.toArray(parameter);
            parameters.clear();
            runDiagnosticPackageExImpl(callbackContext,appId,null,mode,parameter);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void runDiagnosticLinkPackageEX(final CallbackContext callbackContext, final JSONArray data) {
        try {
            // args are [appId, linkAppId, mode, extra...]; parameters start at index 3.
            String appId = data.getString(0);
            String linkAppId = data.getString(1);
            int mode = Integer.valueOf(data.getString(2));
            List<String> parameters = new ArrayList<String>();
            for (int i = 3; i < data.length(); ++i) {
                parameters.add(data.getString(i));
            }
            String[] parameter = new String[parameters.size()];
            parameters.toArray(parameter);
            parameters.clear();
            runDiagnosticPackageExImpl(callbackContext,appId,linkAppId,mode,parameter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void runDiagnosticPackageExImpl(final CallbackContext callbackContext, final String appId,final String linkAppId, final int mode, final String[] ps){
        // APK-backed virtual packages are launched directly instead of through the runner; others
        // run with runEx, or with runLinkEx when a link app id is given.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if(ApkVirtualDiagnosisPackageManager.isApkVirtualDiagnosisPackage(appId)){
                        boolean result = ApkVirtualDiagnosisPackageManager.runVirtualPackage(applicationContext.getContext(),appId);
                        // An end message with reportId -1 is built and passed to
                        // onDiagnosticMessageArrived, so the page and the screen handling see the
                        // same end as for a normal run.
                        DiagnosticMessage.EndMessage m = new DiagnosticMessage.EndMessage();
                        m.errorCode = 0;
                        m.errorText = "R.text.DIAGNOSEEND";
                        m.reportId = -1;
                        DiagnosticMessage message = new DiagnosticMessage();
                        message.setAppId(appId);
                        message.setBody(JSON.toJSONString(m));
                        message.setCode(ProcessorContext.PT_END);
                        onDiagnosticMessageArrived(message);
                        // A failed launch tells the page which app is missing and where to get it,
                        // as EXT_APP_MISSED.
                        if(!result){
                            JavascriptEvent.ExternalApp e = new JavascriptEvent.ExternalApp();
                            JavascriptEvent<JavascriptEvent.ExternalApp> t = new JavascriptEvent<>();
                            e.appId = appId;
                            e.packageName = ApkVirtualDiagnosisPackageManager.getVirtualPackageName(appId);
                            e.url = ApkVirtualDiagnosisPackageManager.getVirtualPackageDownloadUrl(applicationContext,appId);
                            t.setCode("EXT_APP_MISSED");
                            t.setData(e);
                            t.setFrom("runEx");
                            retResult(JSON.toJSONString(t),true);
                        }else if(appId.equals("LXH_VIR_OBDPREVIEW")){
                            // A successful launch of this one package closes this app 500 ms
                            // later.
                            Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);
                            mainThreadHandler.sendMessageDelayed(msg, 500);
                            return;
                        }

                        return;
                    }
                    if(TextUtils.isEmpty(linkAppId)) {
                        applicationContext.getDiagnosticPackageRunner().runEx(appId, mode, ps);
                    }else{
                        applicationContext.getDiagnosticPackageRunner().runLinkEx(appId, linkAppId, mode, ps);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }


    private void printPdf(CallbackContext callbackContext, JSONArray data) throws JSONException {
        // args are [path, pages, printImg?]; printImg stays true unless a third value is given.
        // The main-thread handler prints, and the result returns through onPrintSuccess or
        // onPrintFailed.
        boolean printImg = true;
        if(data.length()>=3){
            printImg = data.getBoolean(2);
        }
        String path = data.getString(0);
        int pages = data.getInt(1);
        returnNoResult(callbackContext);
        Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.PRINT_PDF);
        Bundle b = new Bundle();
        b.putString("path",path);
        b.putBoolean("printImg",printImg);
        b.putInt("pages", pages);
        msg.setData(b);
        mainThreadHandler.sendMessage(msg);
    }
    private void sendEmail(CallbackContext callbackContext, JSONArray data) throws JSONException {

        // args are [subject, to, content, attachment...]; attachments are taken from index 3 on
        // when that entry is non-empty, so ["s", "t", "c", "a.pdf", "b.pdf"] gives two.
        String[] attachments = null;
        if(!TextUtils.isEmpty(ParseUtils.getInstance().safeJSONArray2String(data, 3)) && data.length()>=4){
            attachments = new String[data.length()-3];
            for(int idx = 3; idx < data.length(); ++idx){
                attachments[idx-3] = data.getString(idx);
            }
        }

        final String[] attachFileNames = attachments;
        final String subject = ParseUtils.getInstance().safeJSONArray2String(data, 0);
        final String to = ParseUtils.getInstance().safeJSONArray2String(data,1);
        final String content = ParseUtils.getInstance().safeJSONArray2String(data,2);
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JavascriptEvent.SendMailResult r = new JavascriptEvent.SendMailResult();
                try {
                    // Sender account, host, port and password come from the model profile; no
                    // network gives 20001, and a failed send or any exception gives 10101.
                    if(NetworkUtils.CheckNetwork(applicationContext.getContext())) {
                        MailSendInformation info = new MailSendInformation();
                        info.setAttachFileNames(attachFileNames);
                        info.setContent(content);
                        ModelProfile modelProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile();
                        info.setFromAddress(modelProfile.getMailAccount());

                        String culture = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                        String mailServer = modelProfile.getMailHost();
                        // Outside the zh-CN culture, one specific configured host is swapped for
                        // an alternate host name.
                        if (!culture.equals("zh-CN") && "smtp.263.net".equals(mailServer)) {
                            mailServer = "smtpw.263.net";
                        }

                        info.setMailServerHost(mailServer);
                        info.setMailServerPort(String.valueOf(modelProfile.getMailPort().intValue()));
                        info.setPassword(modelProfile.getMailPassword());
                        info.setSubject(subject);
                        info.setToAddress(to);
                        info.setUserName(modelProfile.getMailAccount());
                        info.setValidate(true);
                        // r.state takes the send result inside the condition, and errorCode 0 or
                        // 10101 follows from it.
                        if ((r.state = MailSender.sendMail(info))) {
                            r.errorCode = 0;
                        }else{
                            r.errorCode = 10101;
                        }
                    }else{
                        r.state = false;
                        r.errorCode = 20001;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                    r.state = false;
                    r.errorCode = 10101;
                    r.errorText = e.getMessage();
                }
                JavascriptEvent<JavascriptEvent.SendMailResult> t = new JavascriptEvent<>();
                t.setFrom("MailSender");
                t.setData(r);
                t.setCode("SEND_MAIL_RESULT");
                retResult(t.toString(),true);
            }
        });

    }

    private void download(final CallbackContext callbackContext, final JSONArray data) {
        // Every argument is a URL; files go to the app's external Downloads folder. Only failures
        // to start are reported here, as USER_DOWNLOAD_STATE TASK_END: 30101 no URLs, 30102 task
        // rejected, 30103 any other error.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                int errorCode = 0;
                try {
                    List<String> urls = new ArrayList<String>();
                    for(int i =0 ;i <data.length();++i){
                        urls.add(data.getString(i));
                    }
                    if(urls.size() == 0){
                        errorCode = 30101;
                        throw new Exception("no urls.");
                    }
                    String[] urlArray = new String[urls.size()];
                    urls.toArray(urlArray);
                    urls.clear();

                    // Lazy creation is synchronized on the plugin, so two pooled requests cannot
                    // each build a manager; the manager gets this plugin, whose onDownload methods
                    // report progress and the end.
                    synchronized (DiagnosticApplicationPlugin.this) {
                        if(downloadTaskManager == null){
                            downloadTaskManager = new DownloadTaskManager(DiagnosticApplicationPlugin.this);
                        }
                    }
                    DownloadParameter parameters = new DownloadParameter();
                    parameters.setServiceName("UserDefined");
                    parameters.setShowProgress(true);
                    parameters.setTargetDir(applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                    parameters.setUrls(urlArray);
                    if(!downloadTaskManager.addTask(parameters)){
                        errorCode = 30102;
                        throw new Exception("add download task failed.");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    if(errorCode == 0)  errorCode = 30103;

                    JavascriptEvent.UserDownloadState s = new JavascriptEvent.UserDownloadState();
                    s.canceled = false;
                    s.canceledNum = 0;
                    s.currentSize = 0;
                    s.errorCode = errorCode;
                    s.errorText = e.getMessage();
                    s.failedNum = 0;
                    s.hasError = true;
                    s.state = "TASK_END";
                    s.successNum = 0;
                    s.totalSize = 0;
                    s.url = null;

                    JavascriptEvent<JavascriptEvent.UserDownloadState> t = new JavascriptEvent<>();
                    t.setFrom("UserDefinedDownload");
                    t.setData(s);
                    t.setCode("USER_DOWNLOAD_STATE");
                    retResult(t.toString(),true);
                }

            }
        });
    }


    private void uploadVin(CallbackContext callbackContext, JSONArray data) {
        // args[0] is a ReportVINServiceParameter as JSON. Errors: 10001 offline, 20107 empty,
        // unparsable or exception, 20004 no session ID, 10102 upload refused. Only failures post
        // UPLOAD_VIN_RESULT here; success is left to onVINUploaderStateChanged.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JavascriptEvent.UploadVinResult r = new JavascriptEvent.UploadVinResult();
                try {
                    if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                        String vin = ParseUtils.getInstance().safeJSONArray2String(data, 0);
                        if (TextUtils.isEmpty(vin)) {
                            r.errorCode = 20107;
                            r.errorText = "";
                            r.state = false;
                        }else{

                            ReportVINServiceParameter parameter = JSON.parseObject(vin,ReportVINServiceParameter.class);
                            if(parameter == null){
                                r.errorCode = 20107;
                                r.errorText = "";
                                r.state = false;
                            }else {
                                OperatingResult<LoginServiceResult> session = applicationContext.getSessionManager().getCurrentSession();
                                if (session != null && session.Result != null && !TextUtils.isEmpty(session.Result.SessionID)) {
                                    // The uploader is built with the session ID of its first use;
                                    // each upload also carries the current session ID in the
                                    // parameter.
                                    if(vinUploader == null){
                                        vinUploader = new VINUploader(applicationContext.getEnvironmentBuilder(), session.Result.SessionID,DiagnosticApplicationPlugin.this);
                                    }
                                    parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                                    parameter.SessionID =session.Result.SessionID;
                                    r.state = vinUploader.upload(parameter);
                                    if(!r.state){
                                        r.errorCode = 10102;
                                    }

                                } else {
                                    r.errorCode = 20004;
                                    r.errorText = "";
                                    r.state = false;
                                }
                            }
                        }
                    } else {
                        r.errorCode = 10001;
                        r.state = false;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    r.errorCode = 20107;
                    r.errorText = e.getMessage();
                    r.state = false;
                }
                if(!r.state ) {
                    JavascriptEvent<JavascriptEvent.UploadVinResult> t = new JavascriptEvent<>();
                    t.setFrom("VINUploader");
                    t.setData(r);
                    t.setCode("UPLOAD_VIN_RESULT");
                    retResult(t.toString(), true);
                }
            }
        });
    }

    private void openUrl(CallbackContext callbackContext, JSONArray data) throws JSONException {
        String uri = ParseUtils.getInstance().safeJSONArray2String(data, 0);
        String mimeType = ParseUtils.getInstance().safeJSONArray2String(data, 1);
        boolean result = false;
        if(TextUtils.isEmpty(uri)==false) {
            if(uri.toLowerCase().endsWith(".pdf")){
                if(uri.startsWith("file://")){
                    uri = uri.replace("file://","");
                }
                String targetFile =  PdfFileManager.newPdfTempFileFullPath(this.cordova.getActivity());
                if(!TextUtils.isEmpty(targetFile)){
                    FileUtils.copyFile(uri, targetFile);
                    File f = new File(targetFile);
                    if(f.exists()){
                        uri = targetFile;
                    }
                }
            }
            result = AppUtils.openUri(uri, mimeType, this.cordova.getActivity());
        }else{
            result = false;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result?"1":"0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);

    }

    private void getMaintainDoc(CallbackContext callbackContext, JSONArray data) throws JSONException {
        // Online without a session only starts a login and sends nothing; online with one asks the
        // manager, whose result arrives in onMaintainDocPrepared; offline posts
        // MAINTAIN_DOC_DETAIL with 20001.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                if(applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    if(applicationContext.getSessionManager().getCurrentSession() == null){
                        applicationContext.getSessionManager().login();
                    }else {
                        applicationContext.getMaintainDocManager().getMaintainDoc();
                    }
                }else{
                    JavascriptEvent<MaintainDocManager.MaintainDocEventArguments> event = new JavascriptEvent<>();
                    MaintainDocManager.MaintainDocEventArguments e = new MaintainDocManager.MaintainDocEventArguments();
                    e.setErrorCode(20001);
                    event.setFrom("MaintainDocManager");
                    event.setData(e);
                    event.setCode("MAINTAIN_DOC_DETAIL");
                    retResult(event.toString(),true);
                }
            }
        });
    }

    private void restAPI(CallbackContext callbackContext, JSONArray data) throws JSONException {
        // args are [url, method, token]. Offline answers at once with 10001; otherwise the request
        // runs on the pool and REST_API_RESULT carries the body, or 20002 with the I/O error text.
        final String url = ParseUtils.getInstance().safeJSONArray2String(data, 0);
        String method = ParseUtils.getInstance().safeJSONArray2String(data, 1);
        String token = ParseUtils.getInstance().safeJSONArray2String(data, 2);
        returnNoResult(callbackContext);

        if(!applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()){
            JavascriptEvent.RestApiResult result = new JavascriptEvent.RestApiResult();
            result.data = null;
            result.errorCode = 10001;
            result.url = url;
            result.errorText =  "R.text.NETWORKLOST";

            JavascriptEvent<JavascriptEvent.RestApiResult> t = new JavascriptEvent<>();
            t.setFrom("RestSystem");
            t.setData(result);
            t.setCode("REST_API_RESULT");
            retResult(t.toString(),true);
            return;
        }
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JavascriptEvent.RestApiResult result = new JavascriptEvent.RestApiResult();
                result.data = null;
                result.errorCode = 0;
                result.url = url;
                result.errorText = "";

                try {
                    // POST with no token unless the page gives a method or a token
                    Map<String, String> headers = new HashMap<>();
                    if (!TextUtils.isEmpty(token)) {
                        headers.put("Authorization", token);
                    }
                    result.data = RemoteServiceProxy.httpRequest(url, TextUtils.isEmpty(method) ? "POST" : method, null, headers, 0, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    result.errorCode = 20002;
                    result.errorText = e.getMessage();
                }
                JavascriptEvent<JavascriptEvent.RestApiResult> t = new JavascriptEvent<>();
                t.setFrom("RestSystem");
                t.setData(result);
                t.setCode("REST_API_RESULT");
                retResult(t.toString(),true);
            }
        });

    }

    private void openSystemSettings(CallbackContext callbackContext, JSONArray data) throws JSONException {
        // args[0] is WIFI or BLUETOOTH; anything else replies "0".
        String type = ParseUtils.getInstance().safeJSONArray2String(data,0);
        boolean result=false;
        if(!TextUtils.isEmpty(type)){
            if(type.equals("WIFI")) {
                result = AppUtils.openWifiSetting(myCordova.getActivity());
            }else if(type.equals("BLUETOOTH")){
                result = AppUtils.openBluetoothSetting(myCordova.getActivity());
            }
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result?"1":"0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void openGuide(CallbackContext callbackContext) {
        // Reached only through commonPost, as its parameters do not match what execute looks up;
        // it replies on the request callback.
        boolean result = false;
        // FINISH_APP is posted only on normal devices, after the guide was opened
        boolean postGuideMessage = false;
        if(DeviceCompat.getDeviceType(myCordova.getActivity()) == DeviceCompat.DeviceType.Normal) {
            result = AppUtils.openGuide(myCordova.getActivity());
            postGuideMessage = true;
        }
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result?"1":"0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
        if(postGuideMessage) {
            Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);
            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }


    private void installMasterApp(CallbackContext callbackContext, JSONArray data) throws JSONException {
        // args are [apkPath, rebootAfterInstall]. On Android 8.0 and later without permission to
        // install packages, install gets the path with true and the unknown-sources screen opens;
        // onActivityResult installs once allowed. Otherwise the apk installs with the given reboot
        // flag.
        String apkPath = data.getString(0);
        boolean rebootAfterInstall = data.getBoolean(1);
        returnNoResult(callbackContext);
        if(Build.VERSION.SDK_INT >= 26){
            if(!myCordova.getActivity().getPackageManager().canRequestPackageInstalls()){
                applicationContext.getAppDownloadAndInstaller().install(apkPath,true);
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                startActivityForResult(intent,REQUEST_INSTALL_PACKAGES);
                return;
            }
        }
        applicationContext.getAppDownloadAndInstaller().install(apkPath,rebootAfterInstall);
    }

    private void startSelfTest(CallbackContext callbackContext,JSONArray data){
        // SELF_TEST_STATE reports whether the test started; item results arrive as
        // SELF_TEST_RESULT through option 5 of onDiagnosticUserMessageArrived.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                boolean b = applicationContext.getDiagnosticPackageRunner().runSelfTest();
                JavascriptEvent<Boolean> t = new JavascriptEvent<>();
                t.setCode("SELF_TEST_STATE");
                t.setData(b);
                t.setFrom("DAVMService");
                retResult(t.toString(),true);
            }
        });
    }

    private void stopSelfTest(CallbackContext callbackContext,JSONArray data){
        // Stops the self test on the calling thread; no event.
        returnNoResult(callbackContext);
        applicationContext.getDiagnosticPackageRunner().stopSelfTest();
    }

    private void getTryoutTimes(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Activated devices get -1. Otherwise the result is the allowed count minus the
                // count used for ANY_DIAGNOSIS_PACKAGE, so 10 allowed and 3 used give 7.
                int reserved = -1;
                if (!DeviceCompat.isActivated(applicationContext.getContext())) {
                    int tryoutTimes = applicationContext.getEnvironmentBuilder()
                            .getEnvironment().getSettings().getModelProfile().getTryoutTimes().intValue();
                    int usedTryoutTimes = applicationContext.getDiagnosticPackageRunner()
                            .getTryoutManager().getTryoutTimes("ANY_DIAGNOSIS_PACKAGE");
                    reserved = tryoutTimes - usedTryoutTimes;
                }

                JavascriptEvent<Integer> event = new JavascriptEvent<Integer>();
                event.setCode("RESERVED_TRYOUT_TIMES");
                event.setData(reserved);
                event.setFrom("TryoutManager");
                retResult(event.toString(), true);
            }
        });
    }

    private void clearActive(CallbackContext callbackContext) {
        // Blanks serial number, device ID and phone in settings; the copies kept by DeviceCompat
        // are blanked only when persist succeeds. Replies "true" or "false" on the request
        // callback.
        ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        settings.getUserProfile().setSerialNo("");
        settings.getUserProfile().setDeviceID("");
        settings.getUserProfile().setTel("");

        boolean done = settings.persist();
        if (done) {
            DeviceCompat.setSerialNo(applicationContext.getContext(), "");
            DeviceCompat.setDeviceID(applicationContext.getContext(), "");
        }

        retResult(callbackContext, done + "", false);
    }

    /**
     * 激活设备
     *
     * @param parameter
     */
    private void activateAccount(ActivateParameter parameter) {
        // Calls the cloud pad service from the model profile, in test mode when the environment is
        // a debug one.
        NetPadCloudAuthService service = new NetPadCloudAuthService(applicationContext.getEnvironmentBuilder()
                .getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
        service.setTest(applicationContext.getEnvironmentBuilder()
                .getEnvironment().isDebug());

        OperatingResult<ActivateServiceResult> result = service.activateAccount(parameter);

        int errorCode;
        // A null result gives 10001. Positive cloud codes 2, 16, 19, 8 and 9 map to local codes
        // and any other positive code passes through, so 16 gives 20102 and 5 stays 5. ErrorCode
        // zero or below counts as success.
        if (result == null) {
            errorCode = 10001;
        } else if (result.ErrorCode > 0) {
            // map cloud error codes to local error codes
            switch (result.ErrorCode) {
                case 2:
                    errorCode = 20101;
                    break;
                case 16:
                    errorCode = 20102;
                    break;
                case 19:
                    errorCode = 20113;
                    break;
                case 8:
                    errorCode = 20122;
                    break;
                case 9:
                    errorCode = 20109;
                    break;
                default:
                    errorCode = result.ErrorCode;
                    break;
            }
        } else {
            // On success the serial and the returned ClientID are stored in settings and
            // DeviceCompat, the phone only when given; settings then persist and a login starts.
            ApplicationSettings cfg = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            cfg.getUserProfile().setSerialNo(parameter.SerialNo);
            cfg.getUserProfile().setDeviceID(result.Result.ClientID);
            if (!TextUtils.isEmpty(parameter.Phone)) {
                cfg.getUserProfile().setTel(parameter.Phone);
            }

            DeviceCompat.setSerialNo(applicationContext.getContext(), parameter.SerialNo);
            DeviceCompat.setDeviceID(applicationContext.getContext(), result.Result.ClientID);

            cfg.persist();

            applicationContext.getSessionManager().login();
            errorCode = 0;
        }

        JavascriptEvent.ActivateResult ee = new JavascriptEvent.ActivateResult();
        ee.errorCode = errorCode;
        // errorText is the service message, or "" for a null result.
        ee.errorText = result == null ? "" : result.Message;

        JavascriptEvent<JavascriptEvent.ActivateResult> event = new JavascriptEvent<JavascriptEvent.ActivateResult>();
        event.setCode("ACCOUNT_ACTIVATE_RESULT");
        event.setData(ee);
        event.setFrom("activateAccount");

        retResult(JSON.toJSONString(event), true);
    }

    private void getLocation() {
        // Parses the last reported position; no data or a parse failure posts LOCATION_RESULT with
        // null.
        GeoPosition pos = null;
        String lastPos = applicationContext.getLocationReporter().getLastPositionData();
        if (!TextUtils.isEmpty(lastPos)) {
            try {
                pos = JSON.parseObject(lastPos, GeoPosition.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        JavascriptEvent<GeoPosition> event = new JavascriptEvent<GeoPosition>();
        event.setCode("LOCATION_RESULT");
        event.setData(pos);
        event.setFrom("getLocation");

        retResult(JSON.toJSONString(event), true);
    }

    private void getSessionInfo() {
        // Reuses loginCompleted, so the page gets LOGIN_RESULT for the current session and a null
        // session is reported as 20001.
        loginCompleted(applicationContext.getSessionManager().getCurrentSession());
    }

    private void enterUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        // Pauses VCI detection while the upgrade list is shown; exitUpgradeListView resumes it. No
        // reply is sent.
        applicationContext.getLegacyVCIDetector().pause();
        applicationContext.getDiagnosticPackageUpdaterManager().careUpgradeState();
    }

    private void exitUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().resume();
        applicationContext.getDiagnosticPackageUpdaterManager().donotCareUpgradeState();
    }

    private void enterEcuFileListView() {
        // Pauses VCI detection; exitEcuFileListView resumes it.
        applicationContext.getLegacyVCIDetector().pause();
    }

    private void exitEcuFileListView() {
        applicationContext.getLegacyVCIDetector().resume();
    }

    private void getVoltage(final CallbackContext callbackContext, JSONArray args) {
        // Reads the vehicle voltage from the runner on the pool and posts VEHICLE_VOLTAGE.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent event = new JavascriptEvent<>();
            event.setCode("VEHICLE_VOLTAGE");
            event.setData(applicationContext.getDiagnosticPackageRunner().getVoltage());
            event.setFrom("Voltage");
            retResult(event.toString(), true);
        });
    }

    private void vciFwUpgrade(final CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        VCIFirmwareUpgradeManager vciFwMgr = applicationContext.getVciFirmwareUpgradeManager();
        // Registers for upgrade events before starting; onFirmwareUpgradeResult unregisters, so
        // each upgrade call registers afresh.
        vciFwMgr.addEventListener(this);
        vciFwMgr.firmwareUpgrade();
    }

    private void getVCIInfo(final CallbackContext callbackContext, JSONArray args) {
        // Posts VCI_INFO with whatever the upgrade manager returns.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(() -> {
            VCIInformation vciInfo = applicationContext.getVciFirmwareUpgradeManager().getVCIInfo();
            JavascriptEvent<VCIInformation> event = new JavascriptEvent<VCIInformation>();
            event.setCode("VCI_INFO");
            event.setData(vciInfo);
            event.setFrom("VCIInformation");
            retResult(event.toString(), true);
        });
    }

    private void getAreaAllowInfo(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Runs on the calling thread and replies on the request callback, closing it.
        AreaAllowInfoServiceResult.AllowInfo allowInfo = applicationContext.getAreaAllowInfoMgr().getAreaAllowInfo();
        JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo> event = new JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo>();
        event.setCode("EVENT_GET_AREA_ALLOWINFO");
        event.setData(allowInfo);
        event.setFrom("getAreaAllowInfo");
        this.retResult(callbackContext, event.toString(), false);
    }

    private void getAdasActivationStatus(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        ApplicationSettings settingsProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        // Posts EVENT_GET_ADAS_STATUS only when the model supports ADAS; otherwise nothing follows
        // the NO_RESULT.
        boolean supportAdas = settingsProfile.getModelProfile().getSupportAdas();
        if (supportAdas) {
            AdasProfile adasProfile = applicationContext.getAdasManager().getAdasActivationStatus();
            JavascriptEvent<AdasProfile> event = new JavascriptEvent<AdasProfile>();
            event.setCode("EVENT_GET_ADAS_STATUS");
            event.setData(adasProfile);
            event.setFrom("getAdasActivationStatus");
            retResult(event.toString(), true);
        }
    }

    private void activateAdas(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        // args[0] holds adasSerialNo and activateCode; the pad serial and culture come from the
        // user profile, and without a session an empty SessionID is sent. The call runs on the
        // calling thread.
        JSONObject jsonparams = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
        AdasActivateParameter params = new AdasActivateParameter();
        UserProfile profile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();

        OperatingResult<LoginServiceResult> currentSession = applicationContext.getSessionManager().getCurrentSession();
        OperatingResult<AdasActivateServiceResult> result;
        if (currentSession == null || currentSession.Result == null || TextUtils.isEmpty(currentSession.Result.SessionID)) {
            params.SessionID = "";
        } else {
            params.SessionID = currentSession.Result.SessionID;
        }
        params.CultureInfo = profile.getCulture();
        params.PartSerialNo = ParseUtils.getInstance().safeJSONObject2String(jsonparams, "adasSerialNo");
        params.ActivateCode = ParseUtils.getInstance().safeJSONObject2String(jsonparams, "activateCode");
        params.PadSerialNo = profile.getSerialNo();
        result = applicationContext.getAdasManager().activateAdas(params);

        JavascriptEvent<OperatingResult<AdasActivateServiceResult>> event = new JavascriptEvent<OperatingResult<AdasActivateServiceResult>>();
        event.setCode("EVENT_ADAS_ACTIVATE");
        event.setFrom("activateAdas");

        // A null result gives 10001; ErrorCode 0 stores an activated profile with code, serials
        // and, when returned, the bind time.
        if (result == null) {
            result = new OperatingResult<AdasActivateServiceResult>();
            result.ErrorCode = 10001;
        } else if (result.ErrorCode == 0) {
            AdasProfile adasProfile = new AdasProfile();
            adasProfile.setActivate(true);
            adasProfile.setActivateCode(params.ActivateCode);
            adasProfile.setSerialNo(params.PartSerialNo);
            adasProfile.setDeviceSerialNo(params.PadSerialNo);
            if (null != result.Result) {
                adasProfile.setDatetime(result.Result.BindDateTime);
            }
            applicationContext.getAdasManager().saveAdasCfg(adasProfile);
        }

        event.setData(result);
        retResult(event.toString(), true);
    }

    private void setExpertLoginType(ExpertLoginTypeServiceResult data) {
        // The type is msg as an integer only when data is the text "true"; otherwise, or when msg
        // is not a number, it is 0. For example data "true" and msg "3" give 3.
        boolean isOk = "true".equals(data.data);
        int expertType = 0;
        if (isOk) {
            try {
                expertType = Integer.parseInt(data.msg);
            } catch (Exception e) {
            }
        }

        UserProfile.setExpertTypeTemp(expertType);
    }

    private void getExpertLoginType(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        // args[0] holds pno, loginno, pwd and diag_sno. The service call runs on the calling
        // thread, and the type is stored before the result is posted.
        ExpertLoginTypeParameter params = new ExpertLoginTypeParameter();
        JSONObject jsonparams = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
        params.pno = ParseUtils.getInstance().safeJSONObject2String(jsonparams, "pno");
        params.loginno = ParseUtils.getInstance().safeJSONObject2String(jsonparams, "loginno");
        params.pwd = ParseUtils.getInstance().safeJSONObject2String(jsonparams, "pwd");
        params.diag_sno = ParseUtils.getInstance().safeJSONObject2String(jsonparams, "diag_sno");

        ExpertLoginTypeServiceResult result = MiscService.doPermissionLogin(params);
        JavascriptEvent<ExpertLoginTypeServiceResult> event = new JavascriptEvent<ExpertLoginTypeServiceResult>();
        event.setCode("EVENT_EXPERT_LOGIN_TYPE");
        event.setFrom("getExpertLoginType");
        setExpertLoginType(result);
        event.setData(result);
        retResult(event.toString(), true);
    }

    /**
     * 查询对应的ECUDataListFile
     *
     * @param callbackContext
     * @param args
     * @throws JSONException
     */
    private void listEcuDataFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        ListFileParameter params;
        params = JSON.parseObject(args.getJSONObject(0).toString(), ListFileParameter.class);
        returnNoResult(callbackContext);

        // A refused request is reported at once through onECUDataListFileCompleted with code
        // 20002.
        boolean result = this.applicationContext.getEcuDataManager().listFile(params);
        Log.d("==========", "what are you fucking doing???" + result);
        if (!result) {
            StateResult stateResult = new StateResult();
            stateResult.code = 20002;
            this.onECUDataListFileCompleted(stateResult);
        }
    }

    /**
     * 评分
     *
     * @param callbackContext
     * @param args
     * @throws JSONException
     */
    private void scoreEcuDataFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        UserScoreParameter params;
        params = JSON.parseObject(args.getJSONObject(0).toString(), UserScoreParameter.class);
        returnNoResult(callbackContext);

        // A refused request is reported at once through onECUDataScoreCompleted with code 20002.
        boolean result = applicationContext.getEcuDataManager().scoreFile(params);
        if (result == false) {
            StateResult stateResult = new StateResult();
            stateResult.code = 20002;
            this.onECUDataScoreCompleted(stateResult);
        }
    }

    /**
     * 下载
     *
     * @param callbackContext
     * @param args
     * @throws JSONException
     */
    private void downloadEcuDataFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        // args[0] is the download parameter as JSON; progress is turned on for this download.
        final DownloadOSSFileParameter parameter
                = JSON.parseObject(args.getJSONObject(0).toString(), DownloadOSSFileParameter.class);
        parameter.setShowProgress(true);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                OperatingResult<LoginServiceResult> currentSession = applicationContext.getSessionManager().getCurrentSession();
                // No valid session (null, no Result, or ErrorCode above 0) starts a login and
                // reports END with 20001 for this key.
                if (currentSession == null || currentSession.Result == null || currentSession.ErrorCode > 0) {
                    applicationContext.getSessionManager().login();

                    DownloadNotification downloadNotification = DownloadNotification.newInstance();
                    downloadNotification.setHasError(true);
                    downloadNotification.setProgress(0);
                    downloadNotification.setTargetPath("");
                    downloadNotification.setCurrentSize(0);
                    downloadNotification.setInstall(false);
                    downloadNotification.setIsfinish(true);
                    downloadNotification.setState("END");
                    downloadNotification.setTotalSize(0);
                    downloadNotification.setUrl(parameter.getKey());
                    downloadNotification.setCanceled(false);
                    downloadNotification.setErrorCode(20001);
                    // The downloader is null here, so the show-progress check in
                    // onECUDataFileDownloadStateChanged is skipped and the END state goes to
                    // onDownloadCompleted.
                    onECUDataFileDownloadStateChanged(null, downloadNotification);
                    // The notification comes from newInstance and is handed back with recycle once
                    // reported.
                    downloadNotification.recycle();
                    return;
                }

                int code = 0;
                try {
                    boolean result = applicationContext.getEcuDataManager().downloadFile(parameter);
                    if (!result) {
                        code = 20002;
                        throw new Exception("operation of ECUDataManager.downloadFile failed.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // 20002 when downloadFile refused, 30103 for any other exception.
                    int errCode = code == 0 ? 30103 : code;

                    DownloadNotification downloadNotification = DownloadNotification.newInstance();
                    downloadNotification.setHasError(true);
                    downloadNotification.setProgress(0);
                    downloadNotification.setTargetPath("");
                    downloadNotification.setCurrentSize(0);
                    downloadNotification.setInstall(false);
                    downloadNotification.setIsfinish(true);
                    downloadNotification.setState("END");
                    downloadNotification.setTotalSize(0);
                    downloadNotification.setUrl(parameter.getKey());
                    downloadNotification.setCanceled(false);
                    downloadNotification.setErrorCode(errCode);
                    onECUDataFileDownloadStateChanged(null, downloadNotification);
                    downloadNotification.recycle();
                }

            }
        });
    }

    /**
     * 获取本地下载数据
     *
     * @param callbackContext
     * @param args
     * @throws JSONException
     */
    private void getEcuDataLocalBackups(CallbackContext callbackContext, JSONArray args) throws JSONException {
        JSONObject params = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
        String path = ParseUtils.getInstance().safeJSONObject2String(params, "path");
        String keyword = ParseUtils.getInstance().safeJSONObject2String(params, "keyword");
        // searchSubDir is required; a missing key throws before the request is ended.
        boolean isSearchChild = params.getBoolean("searchSubDir");
        returnNoResult(callbackContext);

        applicationContext.getEcuDataManager().getEcuDataLocalBackups(path, keyword, isSearchChild);
    }

    private void updataEcuDataLocalFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args[0] is the upload request as JSON; nothing is sent from here.
        UploadFileParmeter.ReqUploadFileParmeter parmeter = JSON.parseObject(args.getJSONObject(0).toString(), UploadFileParmeter.ReqUploadFileParmeter.class);
        returnNoResult(callbackContext);

        applicationContext.getEcuDataManager().uploadEcuDataLocalFile(parmeter);
    }

    private void bindSerialNo(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // args[0] is the serial number to bind; nothing is sent from here.
        String serialNo = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        returnNoResult(callbackContext);

        applicationContext.getBoschVdiManager().bindSerialNo(serialNo);
    }

    private void quitApp(CallbackContext callbackContext, JSONArray args) {
        // No reply is sent to the caller. The quit runs on the main thread 200 ms later, through
        // the handler's FINISH_APP.
        Message msg = mainThreadHandler.obtainMessage(MainThreadHandler.FINISH_APP);
        mainThreadHandler.sendMessageDelayed(msg, 200);
    }

    /**
     * 成功与失败事件派发
     *
     * @param result    错误码
     * @param errorText 错误提示消息
     * @param success   成功或失败的bool值
     * @param localPath 安装的目录
     */
    private void processCheckUICompletedResult(int result, String errorText, boolean success, String localPath) {
        // A failure turns into success when a local UI exists: (20006, "download failed", false,
        // "") with UI directory D becomes (0, "ok", true, D).
        if (result > 0) {
            String localUIFile = getLocalNewestUI();
            if (!TextUtils.isEmpty(localUIFile)) {
                result = 0;
                success = true;
                errorText = "ok";
                localPath = localUIFile;
            }
        }

        JavascriptEvent.PackageInstallResult ee = new JavascriptEvent.PackageInstallResult();
        ee.errorText = errorText;
        ee.errorCode = result;
        ee.success = success;
        ee.path = localPath;
        JavascriptEvent<JavascriptEvent.PackageInstallResult> ret = new JavascriptEvent<JavascriptEvent.PackageInstallResult>();
        ret.setFrom("downloadAndInstallUI");
        ret.setData(ee);
        ret.setCode("UI_INSTALL_RESULT");

        retResult(ret.toString(), true);
    }

    /**
     * 下载进度回调
     *
     * @param downloadState 下载状态通知
     */
    private void sendDownloadProgressChangedEvent(DownloadNotification downloadState) {
        // Progress is dropped while there is no event channel.
        if (eventCallbackContext == null) {
            return;
        }

        JavascriptEvent.DownloadProgressResult data = new JavascriptEvent.DownloadProgressResult();
        data.currentSize = downloadState.getCurrentSize();
        // owner is the service name, such as downloadAndInstallUI for UI package downloads.
        data.owner = downloadState.getServiceName();
        data.totalSize = downloadState.getTotalSize();
        data.url = downloadState.getUrl();
        data.progress = downloadState.getProgress();

        JavascriptEvent<JavascriptEvent.DownloadProgressResult> event
                = new JavascriptEvent<JavascriptEvent.DownloadProgressResult>();
        event.setCode("DOWNLOAD_PROGRESS_RESULT");
        event.setData(data);
        event.setFrom("downloader");

        retResult(event.toString(), true);
    }

    private void returnNoResult(CallbackContext callbackContext) {
        // Ends a request without a value; keepCallback false tells Cordova the callback is
        // finished. A null callback is ignored.
        if (callbackContext == null)
            return;

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    private DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode data) {
        // Depth-first search for the first node whose text is Vehicles, checking a node before its
        // children and the children in order; null when none matches.
        if (data == null)
            return null;
        if (data.getText().equals("Vehicles")) {
            return data;
        }
        DiagnosticPackageMenuNode node = null;
        if (data.getChildren() != null && data.getChildren().size() != 0) {
            for (DiagnosticPackageMenuNode child : data.getChildren()) {
                node = child;
                if (child.getText().equals("Vehicles")) {
                    return node;
                } else {
                    node = getVehiclesNode(child);
                }
                if (node != null) {
                    break;
                }
            }
        }
        return node;
    }

    private void fixFunctionPdfFileForVersionLowerThan_V4_0_3(DiagnosticPackageMenuNode node) {
        // Returns for a null node, otherwise runs fixFunctionPdfFile on it.
        if (null == node) {
            return;
        }

        AppUtils.getVersionCode(applicationContext.getContext());

        fixFunctionPdfFile(node);
    }

    private void fixFunctionPdfFile(DiagnosticPackageMenuNode node){
        // Walks the menu tree: type 0 nodes are recursed into; type 1 nodes with SchemaV1 package
        // info and no function PDF path get one found in their install folder for the reversed
        // selected culture.
        if(node == null){
            return;
        }
        if(node.getType() == 0 ){
            if(node.getChildren() == null || node.getChildren().size() == 0){
                return;
            }
            for(DiagnosticPackageMenuNode child : node.getChildren()){
                fixFunctionPdfFile(child);
            }
        }else if(node.getType() == 1){
            if(node.getPackageInfo() == null){
                return;
            }
            if(!node.getPackageInfo().getSchema().equals("SchemaV1")){
                return;
            }
            if(!TextUtils.isEmpty(node.getPackageInfo().getFuncPdfPath())){
                return;
            }
            File pdfFile = DiagnosticPackageParserV1.findOutFunctionPdfFile(new File(node.getPackageInfo().getInstallPath()),
                    MiscUtils.reverseCulture(node.getPackageInfo().getSelectedCulture()));
            if(pdfFile != null){
                node.getPackageInfo().setFuncPdfPath(pdfFile.getAbsolutePath());
            }
        }
    }
    private void processDiagnosticUserMessageForDiagnosticPath(String path){
        // Posts the diagnosis path as DIAGNOSTIC_PATH.
        Log.d("PluginCore","diag path:"+path);
        JavascriptEvent<String> evtResult = new JavascriptEvent<>();
        evtResult.setCode("DIAGNOSTIC_PATH");
        evtResult.setData(path);
        evtResult.setFrom("DAVMService");
        retResult(evtResult.toString(), true);
    }
    private void processDiagnosticUserMessageForScanningVinBegin(){
        Log.d("PluginCore","vin scan begin");
        JavascriptEvent<String> evtResult = new JavascriptEvent<>();
        evtResult.setCode("VIN_SCAN_BEGIN");
        evtResult.setData("");
        evtResult.setFrom("DAVMService");
        retResult(evtResult.toString(), true);
    }
    private void processDiagnosticUserMessageForScanningVinEnd(String vin){
        Log.d("PluginCore","scanned vin:"+ vin);

        JavascriptEvent<String> evtResult = new JavascriptEvent<>();
        evtResult.setCode("VIN_SCAN_END");
        evtResult.setData(vin);
        evtResult.setFrom("DAVMService");
        retResult(evtResult.toString(), true);
    }
    private void processDiagnosticUserMessageForVinDetail(String vinDetail){
        // Empty detail text posts VIN_DETAIL with null data.
        Log.d("PluginCore","vin detail:"+  vinDetail);
        DiagnosticMessage.VinDetailMessage vdm = null;
        if(!TextUtils.isEmpty(vinDetail)){
            vdm = JSON.parseObject(vinDetail, DiagnosticMessage.VinDetailMessage.class);
        }

        JavascriptEvent<DiagnosticMessage.VinDetailMessage> evtResult = new JavascriptEvent<>();
        evtResult.setCode("VIN_DETAIL");
        evtResult.setFrom("DiagnosticPackageRunner");
        evtResult.setData(vdm);
        retResult(evtResult.toString(),true);
    }
    private void processDiagnosticUserMessageForSelfTestResult(int deviceItem, boolean testResult){
        // Posts one self-test item and its pass flag as SELF_TEST_RESULT.
        Log.d("PluginCore","self testing for "+ deviceItem+":"+ ( testResult ? "PASS" : "NOT PASS"));
        JavascriptEvent.SelfTestItemResult selfTestItemResult = new JavascriptEvent.SelfTestItemResult();
        selfTestItemResult.item = deviceItem;
        selfTestItemResult.state = testResult;
        JavascriptEvent<JavascriptEvent.SelfTestItemResult> result = new JavascriptEvent<>();
        result.setCode("SELF_TEST_RESULT");
        result.setFrom("DiagnosticPackageRunner");
        result.setData(selfTestItemResult);
        retResult(result.toString(),true);
    }

    private void delEcuDataLocalBackups(CallbackContext callbackContext,JSONArray args) throws JSONException
    {
        // args[0].path is required; replies "1" or "0" on the request callback.
        JSONObject params = args.getJSONObject(0);
        String path = params.getString("path");
        boolean result = applicationContext.getEcuDataManager().delEcuDataLocalBackups(path);
        PluginResult r = new PluginResult(PluginResult.Status.OK,result?"1":"0");
        r.setKeepCallback(false);
        callbackContext.sendPluginResult(r);
    }
    /**
     * Lets other native code post any event on the page's channel.
     */
    public <TData> void  notifyEventToFrontEndpoint(JavascriptEvent<TData> evt){
        retResult(evt.toString(),true);
    }
    @Override
    public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> result) {
      // Null results are ignored. When no delayed install is pending, a download parameter is
      // built from the version info, with Forced null read as false, and the download starts only
      // when NeedUpgrade is true.
      if(result == null)
          return;
      if(!applicationContext.getAppDownloadAndInstaller().checkDelayInstall()){
          DownloadAndInstallParameter dip = new DownloadAndInstallParameter();
          dip.setInstallNextTime(false);
          dip.setLocalFile("");
          dip.setDescription(result.Result.Description);
          dip.setForced(result.Result.Forced == null ? false: result.Result.Forced.booleanValue());
          dip.setInstallAutomatically(false);
          dip.setMd5(result.Result.MD5);
          dip.setPackageName("");
          dip.setPublishedTime(result.Result.PublishDatetime);
          dip.setUrl(result.Result.URL);
          dip.setVersion(result.Result.NewVersion);
          if(result.Result.NeedUpgrade != null && result.Result.NeedUpgrade.booleanValue()){
              applicationContext.getAppDownloadAndInstaller().download(dip);
          }
      }
    }

    @Override
    public void checkDiagnosticCompleted(OperatingResult<List<UpdateSoftWithSecurity>> result) {
        // Signal listening stops first in every case. Success (ErrorCode 0) or no channel sends
        // nothing. Null becomes 20001 ERR_CLOUD_CONNECTION_LOST; 20009 to 20011 pass through;
        // other positive codes map to 20201 + (code - 5), so 7 gives 20203.
        applicationContext.getNetworkInterfaceManager().isStartSignalListion(false);
        if(eventCallbackContext == null)
            return;
        if(result != null && result.ErrorCode == 0) {
            return;
        }
        JavascriptEvent<OperatingResult<String>> evtResult = new JavascriptEvent<>();
        evtResult.setFrom("updateDiagnosticPackages");
        evtResult.setCode("LOAD_DIAGNOSIS_PACKAGE_RESULT");
        OperatingResult<String> opResult = new OperatingResult<>();
        if(result == null) {
            opResult.ErrorCode = 20001;
            opResult.Message = "ERR_CLOUD_CONNECTION_LOST";
        }else if(result.ErrorCode == 20009 ||
                result.ErrorCode == 20010 ||
                result.ErrorCode == 20011){
            opResult.ErrorCode = result.ErrorCode;
        }else if(result.ErrorCode > 0){
            opResult.ErrorCode = 20201 + (result.ErrorCode - 5);
        }
        evtResult.setData(opResult);
        retResult(evtResult.toString(),true);
    }

    @Override
    public void loginCompleted(OperatingResult<LoginServiceResult> result) {
        // Null becomes 20001 ERR_CLOUD_CONNECTION_LOST. Codes 1 to 20100 get 20100 added, so 5
        // becomes 20105; other codes stay and, if no delayed install is pending, start an app
        // version check. The result object itself is changed before it is posted.
        if(eventCallbackContext == null){
            return;
        }
        JavascriptEvent<OperatingResult<LoginServiceResult>> evtResult = new JavascriptEvent<>();
        evtResult.setFrom("login");
        evtResult.setCode("LOGIN_RESULT");
        if(result == null){
            result = new OperatingResult<>();
            result.ErrorCode = 20001;
            result.Message = "ERR_CLOUD_CONNECTION_LOST";
        }else{
            if(result.ErrorCode>0 && result.ErrorCode < 20101)
                result.ErrorCode = 20100 + result.ErrorCode;
            else if(!applicationContext.getAppDownloadAndInstaller().checkDelayInstall()){
                applicationContext.getApplicationUpdater().checkNewVersion();
            }
        }
        evtResult.setData(result);
        retResult(evtResult.toString(),true);
    }


    @Override
    public void checkUICompleted(final StateResult<UIVersionModel> uiPackage) {
        // A missing or failed check, or one without data, reports 20006;
        // processCheckUICompletedResult turns that into success when a local UI exists.
        if(uiPackage == null || uiPackage.code > 0 || uiPackage.data == null){
            processCheckUICompletedResult(20006,
                    "download failed",
                    false,
                    "");
            UIPackage uiP = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
            // The embedded UI is reinstalled when the check gave nothing, settings hold no UI or
            // no version, or numericVersionCompare(embedded, recorded) is positive.
            if(uiPackage == null || uiP == null || TextUtils.isEmpty(uiP.getVersionName()) || MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(),
                             uiP.getVersionName()) > 0 ){
                installEmbededUI();
            }
            return;
        }
        // A check without a download URL is reported as failure.
        if(TextUtils.isEmpty(uiPackage.data.url)){
            processCheckUICompletedResult(20006,
                    "download failed",
                    false,
                    "");
            return;
        }
        String localNewestUI;
        UIPackage uiP = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
        // Recorded version not older than remote: the embedded UI is installed first when newer
        // than the recorded one; success is reported only with an event channel and a local UI,
        // else control falls through to the download decision.
        if(uiP != null && MiscUtils.numericVersionCompare(uiP.getVersionName(), uiPackage.data.ver)  >= 0 ){
            if(MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(),uiP.getVersionName())> 0){
                installEmbededUI();
            }
            localNewestUI = getLocalNewestUI();
            if(eventCallbackContext != null && !TextUtils.isEmpty(localNewestUI)){
                processCheckUICompletedResult(0,"install ok",true,uiP.getPath());
                return;
            }
        }else if((uiP != null && MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(),uiPackage.data.ver)  >= 0 )){
            // Recorded older but embedded not older than remote: the embedded UI is installed
            // instead of downloading.
            installEmbededUI();
             localNewestUI = getLocalNewestUI();
            if(eventCallbackContext != null && !TextUtils.isEmpty(localNewestUI)){
                processCheckUICompletedResult(0,"install ok",true,uiP.getPath());
                return;
            }
        }

        boolean need_download_and_install = false;
        if(bootMode == 1 ||uiP == null) //必定会下载
            need_download_and_install = true;
        // A download follows when bootMode is 1, no UI is recorded, or the recorded version is
        // older than the remote one; otherwise success is reported with the recorded path.
        if(!(need_download_and_install ||
                (uiP != null &&
                        MiscUtils.numericVersionCompare(uiP.getVersionName(), uiPackage.data.ver) < 0)))
        {
            processCheckUICompletedResult(0,"install ok",true,uiP.getPath());
            return;
        }
        //install ui
        final boolean needInstall = need_download_and_install;
        // Download and install run on the pool; the thread waits for onServiceResult to signal the
        // end of the download.
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                DownloadParameter p = new DownloadParameter();
                p.setShowProgress(true);
                p.setServiceName("downloadAndInstallUI");
                //download ui
                final String url = uiPackage.data.url;
                p.setUrls(new String[]{url});
                p.setTargetDir(UIPackageFileManager.getUIDir(myCordova.getContext()));
                FileUtils.createDir(p.getTargetDir());
                // Waits 1500 ms before the download starts.
                MiscUtils.sleep(1500);
                // made before the download starts, so a download that ends at once still signals it
                downloadUIPackageSyncObject = null;
                downloadUIPackageSyncObject = new SyncObject();
                applicationContext.getDownloadService().download(p);
                //wait for event.

                int error_code = 1;
                try {
                    // Waits up to 5 * 60 * 1000 = 300000 ms. onServiceResult stores the error code
                    // as user state; 0 means success, and no stored state leaves error_code at 1,
                    // a failure.
                    if(downloadUIPackageSyncObject.tryLock()) {
                        downloadUIPackageSyncObject.wait(5 * 60 * 1000);
                        Object errObj = downloadUIPackageSyncObject.getUserState();
                        if (errObj != null)
                            error_code = (Integer) errObj;
                        else
                            error_code = 1;
                        downloadUIPackageSyncObject.unlock();
                    }else{
                        // If the lock cannot be taken, the download is canceled and 10140
                        // reported.
                        applicationContext.getDownloadService().cancel(url);
                        if(eventCallbackContext != null){
                            processCheckUICompletedResult(10140,"lock failed",false,p.getTargetDir());
                        }
                        downloadUIPackageSyncObject = null;
                        return;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                // Any positive code, including a wait that ended with no state stored, reports
                // 20006.
                if(error_code > 0){
                    if(eventCallbackContext != null){
                        processCheckUICompletedResult(20006,
                                "download failed",
                                false,
                                p.getTargetDir());
                    }
                    return;
                }
                // Only the bootMode 1 or no-recorded-UI case installs the file here; the install
                // reports 10141 on failure and success with the target folder otherwise.
                if(needInstall) {
                    try {
                        UIPackageInstaller installer = new UIPackageInstaller(myCordova.getContext(),
                                applicationContext.getEnvironmentBuilder().getEnvironment().getSettings());
                        String uiPackageFile = p.getTargetDir() + "/" + FileUtils.getFileName(url);
                        int fileExistCount = 3;
                        while(fileExistCount > 0 && !FileUtils.fileExists(uiPackageFile)){
                            fileExistCount--; //wait for 0~1500ms
                            try {
                                Thread.sleep(500);
                            } catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                        boolean result = false;
                        if(FileUtils.fileExists(uiPackageFile)){
                            result = installer.install(uiPackageFile);
                        }
                        if(eventCallbackContext != null){
                            if(!result){
                                processCheckUICompletedResult(10141,"install failed",false,p.getTargetDir());
                            }else{
                                processCheckUICompletedResult(0,"install ok",true,p.getTargetDir());
                            }
                        }
                    }catch (Exception ex){
                        ex.printStackTrace();
                        if(eventCallbackContext != null) {
                            processCheckUICompletedResult(10141, "install failed", false, p.getTargetDir());
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onServiceResult(ClientBaseImpl<?, ?> clientBase, ServiceInvokeNotification svcResult) {
         // Only DownloadServiceClient notifications are handled: each becomes
         // DOWNLOAD_PROGRESS_RESULT, and for the UI package download an ending notification also
         // wakes the thread waiting in checkUICompleted.
         switch (clientBase.getName()){
             case "DownloadServiceClient":{
                 DownloadNotification evt = (DownloadNotification)svcResult;
                 sendDownloadProgressChangedEvent(evt);
                 if(svcResult.getServiceName().equals("downloadAndInstallUI") && downloadUIPackageSyncObject != null){
                     // An end is a cancel, an error flag, a non-zero code, or a current size
                     // reaching the total with state END.
                     if(evt.isCanceled() || evt.isHasError() || evt.getErrorCode() != 0 ||
                             (evt.getCurrentSize() >= evt.getTotalSize() && evt.getState().equals("END"))){
                         try {
                             downloadUIPackageSyncObject.tryLock();
                             // A cancel or error flag without a code is stored as 500 so the
                             // waiter sees a failure; otherwise the notification's code, 0 on
                             // success, is stored.
                             if((evt.isCanceled() || evt.isHasError()) && evt.getErrorCode() == 0)
                                downloadUIPackageSyncObject.setUserState(500);
                               else
                                downloadUIPackageSyncObject.setUserState(svcResult.getErrorCode());
                             downloadUIPackageSyncObject.signAll();
                             if(downloadUIPackageSyncObject != null)
                                 downloadUIPackageSyncObject.unlock();
                         }catch (Exception ex){
                             ex.printStackTrace();
                         }
                     }
                 }
                break;
             }
         }
    }

    @Override
    public void onPMGetPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification svcResult) {
         // Forwards package info as LOCAL_PACKAGE_INFO when the event channel exists.
         if(eventCallbackContext == null){
             return;
         }
         JavascriptEvent<DiagnosticPackageInfo> evt = new JavascriptEvent<>();
         evt.setCode("LOCAL_PACKAGE_INFO");
         evt.setData(packageInfo);
         evt.setFrom("PackageManager");
         retResult(evt.toString(), true);
    }

    @Override
    public void onPMGetPackageTree(DiagnosticPackageMenuNode packageRoot, DiagnosticPackageServiceNotification svcResult) {
        // The package tree is only logged.
        Log.d("PluginCore","get package tree.");
    }

    @Override
    public void onLocalPackageCacheUpdated() {
        // Posts the cache's current JSON each time the cache reports an update.
        postLocalPackageCacheUpdated(applicationContext.getLocalPackageCache().getCacheJson());
    }

    private void postLocalPackageCacheUpdated(String packageCacheJson){
        if(eventCallbackContext == null){
            return;
        }
        JavascriptEvent<Integer> evt = new JavascriptEvent<>();
        evt.setCode("LOCAL_PACKAGE_LIST");
        // placeholder data, replaced below by the raw cache JSON
        evt.setData(1234);
        evt.setFrom("PackageManager");
        retResult(evt.toString().replace("1234",packageCacheJson), true);
    }

    @Override
    public void onPMInstallCompleted(String packagePath, boolean state, int error, String message) {
        // The package file is deleted before the channel check, so it goes even when no page
        // listens.
        FileUtils.deleteFile(packagePath);
        if(eventCallbackContext == null){
            return;
        }
        JavascriptEvent<JavascriptEvent.PackageInstallResult> evt = new JavascriptEvent<>();
        evt.setCode("PACKAGE_INSTALL_RESULT");
        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        result.path = packagePath;
        result.success = state;
        result.errorCode = error;
        result.errorText = message;
        evt.setData(result);
        evt.setFrom("PackageManager");
        retResult(evt.toString(), true);

    }

    @Override
    public void onPMUninstallCompleted(String packageId, boolean state, int error, String message) {
        if(eventCallbackContext == null){
            return;
        }
        JavascriptEvent<JavascriptEvent.PackageInstallResult> evt = new JavascriptEvent<>();
        evt.setCode("PACKAGE_UNINSTALL_RESULT");
        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        // path carries the package id for uninstall results.
        result.path = packageId;
        result.success = state;
        result.errorCode = error;
        result.errorText = message;
        evt.setData(result);
        evt.setFrom("PackageManager");
        retResult(evt.toString(), true);
    }

    @Override
    public void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments arguments) {
        // Batch completion is only logged; preparing and progress steps are posted as
        // BATCH_INSTALL_STATE.
        Log.d("PluginCore","batch installation event "+ arguments.getActionStatus()+" for "+arguments.getUri());
    }

    @Override
    public void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments arguments) {
        Log.d("PluginCore","batch installation event "+ arguments.getActionStatus()+" for "+arguments.getUri());
        JavascriptEvent<DiagnosticPackageInstallerEventArguments> evt = new JavascriptEvent<>();
        evt.setFrom("LocalPackageCopy");
        evt.setData(arguments);
        evt.setCode("BATCH_INSTALL_STATE");
        retResult(evt.toString(),true);
    }

    @Override
    public void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments arguments) {
        Log.d("PluginCore","batch installation event "+ arguments.getActionStatus()+" for "+arguments.getUri());
        JavascriptEvent<DiagnosticPackageInstallerEventArguments> evt = new JavascriptEvent<>();
        evt.setFrom("LocalPackageCopy");
        evt.setData(arguments);
        evt.setCode("BATCH_INSTALL_STATE");
        retResult(evt.toString(),true);
    }

    @Override
    public void updaterStateChange(DiagnosticPackageUpdaterManager.RemotePackageState state) {
        if(eventCallbackContext == null){
            return;
        }
        // A null state posts UPGRADE_STATE_CHANGE with null data.
        String jsonText = null;
        if(state != null)
            jsonText = state.toJsonString();
        JavascriptEvent<String> evt = new JavascriptEvent<>();
        evt.setCode("UPGRADE_STATE_CHANGE");
        evt.setData(jsonText);
        evt.setFrom("DiagnosticPackageUpdaterManager");
        retResult(evt.toStringJson(),true);
    }

    @Override
    public void updaterBatchStateChange(List<DiagnosticPackageUpdaterManager.RemotePackageState> appList) {

        if(eventCallbackContext == null) {
            return;
        }

        // The list is turned into one string with toArrayString before posting.
        String stateString = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(appList);

        JavascriptEvent update = new JavascriptEvent();
        update.setCode("UPGRADE_STATES_CHANGE");
        update.setData(stateString);
        update.setFrom("DiagnosticPackageUpdaterManager");

        retResult(update.toStringJson(), true);
    }

    @Override
    public void updaterStateListPrepared(List<DiagnosticPackageUpdaterManager.RemotePackageState> appList) {

        if(eventCallbackContext == null) {
            return;
        }

        // The prepared list is turned into one string with toArrayString before posting.
        String stateString = DiagnosticPackageUpdaterManager.RemotePackageState.toArrayString(appList);

        JavascriptEvent update = new JavascriptEvent();
        update.setCode("UPGRADE_LIST_PREPARED");
        update.setData(stateString);
        update.setFrom("DiagnosticPackageUpdaterManager");

        retResult(update.toStringJson(), true);
    }

    @Override
    public void onDiagnosticMessageArrived(DiagnosticMessage message) {
        // Start and end messages switch the screen keep-on state through the main-thread handler,
        // code 40 passes its body to the manager's URI selection, and every message is then posted
        // as DIAGNOSTIC_DATA.
        switch (message.getCode()) {
            // diagnosis stopped
            case ProcessorContext.PT_END: {
                Log.i("PluginCore", ">> end <<");
                // the screen may turn off again
                Message coreMessage = mainThreadHandler.obtainMessage(MainThreadHandler.SCREEN_OFF);
                mainThreadHandler.sendMessage(coreMessage);
            } break;

            // diagnosis started
            case ProcessorContext.CODE_START: {
                Log.i("PluginCore", ">> start <<");
                // the screen stays on while the diagnosis runs
                Message coreMessage = mainThreadHandler.obtainMessage(MainThreadHandler.SCREEN_ON);
                mainThreadHandler.sendMessage(coreMessage);
            } break;

            // IBM selection
            case 40: {
                String body = message.getBody();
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
        String text;
        // option selects what data holds: 5 is a self-test item with data[0] the item and data[1]
        // equal to 1 for pass; 1, 3 and 4 carry UTF-8 text; 2 carries nothing. Other options are
        // ignored and dataItem is not used.
        switch (option) {
            // self test result
            case 5:

                if (data[1] == 1)
                    processDiagnosticUserMessageForSelfTestResult(data[0], true);
                else
                    processDiagnosticUserMessageForSelfTestResult(data[0], false);

                break;

            // diagnostic path
            case 1:

                text = "";
                try {
                    text = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processDiagnosticUserMessageForDiagnosticPath(text);

                break;

            // VIN scanning started
            case 2:

                processDiagnosticUserMessageForScanningVinBegin();

                break;

            // VIN scanning finished
            case 3:

                // The runner is stopped before the scanned VIN is reported.
                applicationContext.getDiagnosticPackageRunner().forceStop();

                text = "";
                try {
                    text = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processDiagnosticUserMessageForScanningVinEnd(text);

                break;

            // VIN detail
            case 4:

                text = "";
                try {
                    text = new String(data, StandardCharsets.UTF_8);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                processDiagnosticUserMessageForVinDetail(text);

                break;
        }
    }

    @Override
    public void onWifiStateChanged(int newState) {
        // Forwards the new Wi-Fi state number as WIFI_STATE.
        JavascriptEvent update = new JavascriptEvent();

        update.setCode("WIFI_STATE");
        update.setData(newState);
        update.setFrom("WifiManager");

        retResult(update.toString(), true);
    }

    @Override
    public void onWifiScanResult(List<WifiInformation> wifiAccessPoints) {
        // Forwards the scanned access points as WIFI_SCAN_RESULT.
        JavascriptEvent update = new JavascriptEvent();

        update.setCode("WIFI_SCAN_RESULT");
        update.setData(wifiAccessPoints);
        update.setFrom("WifiManager");

        retResult(update.toString(), true);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Routes activity starts through Cordova so the result returns to this plugin's
        // onActivityResult.
        myCordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void onDataStreamPlayNotify(DataStreamPlayerNotification notification) {

        // optCode copies START, STOP or FRAME and stays unset for other states; state is true in
        // each case and the whole notification is attached.
        JavascriptEvent.DataStreamPlayerState dataStreamPlayerState = new JavascriptEvent.DataStreamPlayerState();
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
        // Stops the installer and clears its listener before reporting, so the next
        // installEmbededVinDatabase sets this plugin again; state is true only for errorCode 0.
        applicationContext.getVinDatabaseManager().getInstaller().stop();
        applicationContext.getVinDatabaseManager().getInstaller().setListener(null);


        JavascriptEvent.VINDatabaseState vinDatabaseState = new JavascriptEvent.VINDatabaseState();
        vinDatabaseState.optCode = "INSTALL";
        vinDatabaseState.optStat = "END";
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
    public void onPrintSuccess(String pdfPath) {
        // Success carries the printed file path in PRINT_PDF_RESULT.
        JavascriptEvent.PrintPdfState printPdfState = new JavascriptEvent.PrintPdfState();

        printPdfState.state = true;
        printPdfState.filePath = pdfPath;

        JavascriptEvent event = new JavascriptEvent();
        event.setFrom("PdfPrinter");
        event.setData(printPdfState);
        event.setCode("PRINT_PDF_RESULT");

        retResult(event.toString(), true);
    }

    @Override
    public void onPrintFailed() {
        // Failure carries no file path.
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

        // Summarizes a finished user download task with completed, failed and canceled counts and
        // state TASK_END.
        JavascriptEvent.UserDownloadState downloadState = new JavascriptEvent.UserDownloadState();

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
        // START carries only the URL and the cancel flag; sizes and counts are 0.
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
        // COMPLETED copies the notification's code, text, sizes and flags for one URL.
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

        // A target path is given only when the download was neither canceled nor failed: the file the
        // downloader wrote (ECU downloads go to their backups folder). Without one, the file name is the
        // URL text after the last '/', so a URL ending in /pkg/a.zip gives <downloads dir>/a.zip.
        if(!downloadState.canceled && !downloadState.hasError) {
            downloadState.targetFile = !TextUtils.isEmpty(notification.getTargetPath()) ? notification.getTargetPath()
                    : applicationContext.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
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
        // PROGRESS carries the current and total size for one URL.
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
        // state is true only for errorCode 0.
        JavascriptEvent.UploadVinResult uploadVinResult = new JavascriptEvent.UploadVinResult();

        uploadVinResult.errorCode = notification.errorCode;
        uploadVinResult.errorText = notification.errorText;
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
        // Only the DOWNLOADED state reaches the page, as NEW_APP_PREPARED.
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
        // A COPY_INSTALL_STOP event resets the updater, and any event with errorCode 0 also resets
        // it and invalidates the package cache; the event is then posted as LOCAL_PACKAGE_COPY.
        JavascriptEvent returnEvent = new JavascriptEvent();

        returnEvent.setFrom("LocalPackageCopy");
        returnEvent.setData(event);
        returnEvent.setCode("LOCAL_PACKAGE_COPY");

        Log.d("PluginCore", "copying installation event " + event.getEvent() + " for " + event.getCopySource());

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
        // Forwards the adapter state number as BLUETOOTH_STATE.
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
        // Removes the listener added by vciFwUpgrade, then posts VCI_FW_UPGRADE with the error
        // code.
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
        // A null response becomes 20002; otherwise its code and, when present, the listing fields
        // are copied. The data is attached before the fields are filled, which works as the event
        // holds the same object.
        JavascriptEvent returnEvent = new JavascriptEvent();
        JavascriptEvent.ECUDataListFileResult result = new JavascriptEvent.ECUDataListFileResult();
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
        // The event was already serialized and sent, so clearing the list here only releases it.
        if(result.objectSummaries != null){
            result.objectSummaries = null;
        }


    }

    @Override
    public void onECUDataLocalBackupsCompleted(StateResult<EcuDataLocalModel> feedback) {
        // Expects feedback and feedback.data to be non-null; code, message, parent path, folders
        // and files are copied into ECU_DATA_BACKUPS.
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
        // Posts the code and message of the upload result as ECU_DATA_UPDATA_BACKUPS.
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
        // A null result becomes 20002; score, counts, size, md5 and URL are copied when present.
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
        // Drops null or stateless notifications and those from downloaders that hide progress,
        // then routes START, PROGRESS and END to the user-download handlers; other states are
        // ignored.
        if(notification == null || TextUtils.isEmpty(notification.getState()) || (downloader!=null && !downloader.getParameter().isShowProgress()))
            return;

        if(notification.getState().equals("START")){
            onDownloadStart(downloader, notification);
        }else if(notification.getState().equals("PROGRESS")){
            onDownloadProgressChanged(downloader, notification);
        }else if(notification.getState().equals("END")){
            onDownloadCompleted(downloader, notification);
        }
    }
}
