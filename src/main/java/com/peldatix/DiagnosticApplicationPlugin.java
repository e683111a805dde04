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

/**
 * 应用插件
 *
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin {
    public static final String TAG = "PluginCore";
    /**
     * Request codes must stay distinct, because onActivityResult routes on them.
     */
    public static final int REQUEST_CAMERA = 1987;
    public static final int REQUEST_ALBUM = 1988;
    public static final int REQUEST_BARCODE = 1989;
    public static final int REQUEST_INSTALL_PACKAGES = 1990;
    public static final int REQUEST_EXTERNAL_CODE = 1991;
    public static ApplicationContext applicationContext;
    public static int bootMode;
    private final Map<String, Method> executeMap = new HashMap<>();
    public CordovaInterface myCordova;
    private DiagnosticApplication myApplication;
    private PrintAdapter printAdapter;
    private DataStreamPlayer dataStreamPlayer;
    private AdvancePermissionManager advancePermissionManager;
    private AtomicBoolean isPermissionRequesting;
    private CallbackContext eventCallbackContext;
    private CallbackContext currentCallback = null;
    private MainThreadHandler mainThreadHandler;
    private CameraManager cameraManager;
    private DownloadTaskManager downloadTaskManager;
    private SyncObject downloadUIPackageSyncObject;
    private WifiScanner scanner;
    private VINUploader vinUploader;
    private WifiManager wifiManager;

    /**
     * Runs once the permission request ends, and releases execute. If any permission is denied,
     * message 3 is posted to the main-thread handler after 500 ms. An empty grant array counts as
     * allowed.
     */
    @Override
    public void onRequestPermissionsResultCompleted(int requestCode, String[] permissions, int[] grantResults) {
        isPermissionRequesting.set(false);

        boolean allowed = true;

        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                allowed = false;
            }
        }

        if (!allowed) {
            Message msg = mainThreadHandler.obtainMessage(3);

            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }

    @Override
    public void doRequestPermissions(Activity activity, String[] permissions, int requestCode) {
        myCordova.requestPermissions(this, requestCode, permissions);
    }

    /**
     * Strong signal is sent as 1 and weak as 0. One event object is reused and overwritten on each
     * call.
     */
    private INetworkStrengthListener listener = new INetworkStrengthListener() {
        final JavascriptEvent<Integer> jsEventData = new JavascriptEvent<Integer>().setCodeAndFrom("EVENT_NET_SIGNAL");

        @Override
        public void isStrongSignal() {
            final String msg = jsEventData.setData(1).toString();

            retResult(msg, true);
        }

        @Override
        public void isWeakSignal() {
            final String msg = jsEventData.setData(0).toString();

            retResult(msg, true);
        }
    };

    /**
     * 诊断通道连接后回调
     */
    @Override
    public void onChannelOpened(final VCIChannelImpl vciChannelImpl) {
        // Maps the channel type to the value sent to the page. Types 1 and 8 give 2, types 2 and 4
        // give 1, type 16 gives 3, and any other type gives 0. Closing a channel always sends 0.
        int tem = 0;
        switch (vciChannelImpl.getChannelType()) {
            case 1:
            case 8:
                tem = 2;
                break;
            case 2:
            case 4:
                tem = 1;
                break;
            case 16:
                tem = 3;
                break;
        }
        JavascriptEvent<Integer> chanelPrototol = new JavascriptEvent<Integer>();
        chanelPrototol.setFrom("EVENT_CHANNEL_PROTOCOL");
        chanelPrototol.setData(tem);
        chanelPrototol.setCode("EVENT_CHANNEL_PROTOCOL");
        final String msg = chanelPrototol.toString();

        Log.i(TAG, "OnChanne: " + msg);
        retResult(msg, true);
    }

    @Override
    public void onChannelClosed(final VCIChannelImpl vciChannelImpl, VCIDevice.ChannelCloseReason channelCloseReason) {
        JavascriptEvent<Integer> chanelPrototol = new JavascriptEvent<Integer>();
        chanelPrototol.setFrom("EVENT_CHANNEL_PROTOCOL");
        chanelPrototol.setData(0);
        chanelPrototol.setCode("EVENT_CHANNEL_PROTOCOL");
        final String msg = chanelPrototol.toString();
        Log.i(TAG, "OnChanne: " + msg);
        retResult(msg, true);
    }


    @Override
    public void onCallBackBattery(BatteryEntity entity) {
        Log.i(TAG, "startBatteryMonitor : " + entity.toString());

        JavascriptEvent<BatteryEntity> batteryStatus = new JavascriptEvent<BatteryEntity>();
        batteryStatus.setCode("DEVICE_BATTERY");
        batteryStatus.setData(entity);
        batteryStatus.setFrom("CallBackBattery");
        retResult(JSON.toJSONString(batteryStatus), true);
    }

    @Override
    public void onCallback(IDMMappingModel ibmMappingModel) {
        IDMModel ibmData = new IDMModel();
        // A null mapping only hides the icon. No session or URL fields are filled.
        if (ibmMappingModel == null) {
            ibmData.isDisplayIcon = false;
        } else {
            OperatingResult currentSession = applicationContext.getSessionManager().getCurrentSession();
            // Without a session with a result, sid stays unset and the URL is built without it.
            if (currentSession != null && currentSession.Result != null) {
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

    @Override
    public void onScreenState(int state) {
        Log.i(TAG, "onScreenState: " + state);
    }


    /**
     * Turns off automatic download and install of new packages. It runs only when this plugin
     * creates the context.
     */
    private void emulate() {
        applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile()
                .setAutoDownloadAndInstallAvailableNewPackages(false);
    }

    /**
     * The host activity must be a MainActivity, or the cast fails. Also reads the plugin's own
     * webView field, so super.initialize must run first.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        myCordova = cordova;

        MainActivity mainActivity = (MainActivity) cordova.getActivity();

        mainActivity.setApplicationPlugin(this);

        mainThreadHandler = mainActivity.getMainThreadHandler_2();

        // Set before the permission request starts so that execute waits for its outcome.
        isPermissionRequesting = new AtomicBoolean(true);

        advancePermissionManager = AdvancePermissionManager.builder()
                .add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .add(Manifest.permission.READ_EXTERNAL_STORAGE)
                .add(Manifest.permission.CHANGE_WIFI_STATE)
                .add(Manifest.permission.ACCESS_COARSE_LOCATION)
                .add(Manifest.permission.ACCESS_FINE_LOCATION)
                .setListener(this).setRequester(this).request(cordova.getActivity());

        // Lifts all StrictMode thread checks on the calling thread, so disk and network access
        // there is not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);

        myApplication = (DiagnosticApplication) cordova.getActivity().getApplication();

        SystemWebViewEngine cordovaEngine = (SystemWebViewEngine) this.webView.getEngine();

        SystemWebView systemWebView = (SystemWebView) cordovaEngine.getView();

        printAdapter = new PrintAdapter(systemWebView, this);

        mainThreadHandler.setPrintAdapter(printAdapter);

        // The context is static and outlives this plugin. The first instance in the process builds
        // and starts it (bootMode 1), registers the package-cache listener and turns off auto
        // install. Later instances only re-attach and restart it (bootMode 2).
        if (applicationContext == null) {
            bootMode = 1;

            applicationContext = new ApplicationContext(myApplication.getEnvironmentBuilder());

            applicationContext.addApplicationContextListener(this);

            applicationContext.start();

            applicationContext.getLocalPackageCache().addEventListener(this);

            emulate();

        } else {
            bootMode = 2;

            applicationContext.addApplicationContextListener(this);

            applicationContext.start();
        }


    }

    @Override
    public void onRequestPermissionResult(int resultCode, String[] permissions, int[] grantResults) throws JSONException {
        advancePermissionManager.onRequestPermissionsResult(resultCode, permissions, grantResults);
    }

    /**
     * Only detaches this listener. The static context keeps running so the next plugin instance
     * can reuse it; endApplication stops it.
     */
    @Override
    public void onDestroy() {
        if (applicationContext != null) {
            applicationContext.removeApplicationContextListener(this);
        }

        super.onDestroy();
    }

    /**
     * Paths that return skip super.onActivityResult. Only unhandled request codes and the non-OK
     * branch reach it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case DiagnosticApplicationPlugin.REQUEST_INSTALL_PACKAGES:
                    // canRequestPackageInstalls exists from API 26. Below that nothing is
                    // installed here.
                    if (Build.VERSION.SDK_INT >= 26) {
                        boolean b = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();

                        if (b) {
                            applicationContext.getAppDownloadAndInstaller().install(null, false);
                        }
                    }
                    return;
                // From API 30 the app needs all-files access. Returning without it ends the
                // process; with it, the local package manager starts and scans.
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
                case DiagnosticApplicationPlugin.REQUEST_BARCODE:
                    try {
                        // Any failure, including a null intent, reports an empty string so the
                        // page always gets an answer.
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
                        // The album path is a plain file path, so the scheme is added. The camera
                        // branch already yields a Uri.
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
            // Install permission is checked again whatever the result code, because returning from
            // that settings screen need not report RESULT_OK.
            if (requestCode == DiagnosticApplicationPlugin.REQUEST_INSTALL_PACKAGES) {
                if (Build.VERSION.SDK_INT >= 26) {
                    boolean b = myCordova.getActivity().getPackageManager().canRequestPackageInstalls();

                    if (b) {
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
                // A cancelled scan still reports an empty barcode so the page is not left waiting.
                notifyBarcode("");
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);

    }

    /**
     * Clears the reflection cache, so later actions are looked up again. Also stops the shared
     * context.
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
        // Only openGuide, checkApp and clearActive answer on the caller's own callback. Every
        // other type is acknowledged at once with no result, and its reply goes to the event
        // callback from initJavascriptContext. The work runs on the Cordova thread pool, so
        // replies are asynchronous. An unknown type does nothing beyond the acknowledgement.
        ParseUtils parse = ParseUtils.getInstance();
        final JSONObject jsonObject = parse.safeJSONArray2JSONObject(data, 0);
        final String type = parse.safeJSONObject2String(jsonObject, "type");
        final String content = parse.safeJSONObject2String(jsonObject, "data");
        String[] exception = {"openGuide", "checkApp", "clearActive"};
        currentCallback = eventCallbackContext;
        if (Arrays.asList(exception).contains(type)) {
            currentCallback = callbackContext;
        } else {
            returnNoResult(callbackContext);
        }
        Log.i(TAG, "execute action:>>>>>> commonPost()." + type);
        myCordova.getThreadPool().submit(() -> {
            JavascriptEvent<Object> event = new JavascriptEvent<>();
            if (type.equals("SendPhoneCheckCode")) {
                final String serviceURL = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
                NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(serviceURL);
                PhoneCheckCodeParameter parameter = new PhoneCheckCodeParameter();
                // Expects a current session whose Result is a LoginServiceResult; the same holds
                // for the two branches below.
                parameter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                parameter.Phone = content;
                event.setData(netPadCloudAuthService.SendPhoneCheckCode(parameter).Result);
                event.setCode("COMMON_POST");
                event.setFrom(type);
                retResult(currentCallback, event.toString(), true);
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
                retResult(currentCallback, event.toString(), true);
            } else if (type.equals("ValidateContactWay")) {
                final String serviceURL = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri();
                NetPadCloudAuthService netPadCloudAuthService = new NetPadCloudAuthService(serviceURL);
                ValidateContactWayParameter parameter = new ValidateContactWayParameter();
                parameter.SessionID = ((LoginServiceResult) applicationContext.getSessionManager().getCurrentSession().Result).SessionID;
                parameter.CultureInfo = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                parameter.Email = parse.safeString2JSONObject(content, "Email");
                parameter.Phone = parse.safeString2JSONObject(content, "Phone");
                parameter.ClientID = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getDeviceID();
                OperatingResult result = netPadCloudAuthService.ValidateContactWay(parameter);
                // An ErrorCode of 0 counts as success and forces a fresh login before the result
                // is returned.
                if (result.ErrorCode == 0) {
                    applicationContext.getSessionManager().forceLogin();
                }
                event.setData(result);
                event.setCode("COMMON_POST");
                event.setFrom(type);
                retResult(currentCallback, event.toString(), true);
            } else if (type.equals("openGuide")) {
                openGuide(currentCallback);
            } else if (type.equals("checkApp")) {
                AppUpdateHelper.checkApp(currentCallback, myCordova.getActivity());
            } else if (type.equals("activateAccount")) {
                ActivateParameter activateParameter = JSON.parseObject(content, ActivateParameter.class);
                activateAccount(activateParameter);
            } else if (type.equals("clearActive")) {
                clearActive(currentCallback);
            } else if (type.equals("getLocation")) {
                getLocation();
            } else if (type.equals("getSessionInfo")) {
                getSessionInfo();
            } else if (type.equals("startBatteryMonitor")) {
                applicationContext.getElectricQuantityManager().addEventListener(this);
                applicationContext.getElectricQuantityManager().start();
            } else if (type.equals("downloadingVolume")) {
                futureSystemDormancy(content);
            }
        });
    }

    /**
     * 防止系统进入睡眠
     */
    private void futureSystemDormancy(String content) {
        // Empty or non-numeric content counts as 0. For example "3" keeps the device awake, while
        // "0", "-1" or "abc" let it sleep.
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

    private void sendData(CallbackContext callbackContext, JSONArray data) {
        returnNoResult(callbackContext);
    }

    /**
     * Errors are reported with flag 20001 on the statically published callback, not on the
     * caller's.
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
     * Dispatches by reflection: the action must name a method declared in this class with the
     * signature (CallbackContext, JSONArray). Inherited methods are not found by
     * getDeclaredMethod. The method found is cached per action name. Lookup and invocation errors
     * are only printed, and true is returned even for an unknown action. The loop above spins
     * until onRequestPermissionsResultCompleted clears the flag that initialize set.
     */
    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // 等待权限请求结束
        while (this.isPermissionRequesting.get()) {
        }

        // Without storage write access the whole process is ended here, so no action reaches
        // dispatch.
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
                    m = getClass().getDeclaredMethod(action, new Class[]{CallbackContext.class, JSONArray.class});
                    m.setAccessible(true);
                    executeMap.put(action, m);
                }
                if (m != null) m.invoke(this, callbackContext, data);

            } catch (Exception e) {
                e.printStackTrace();

            }

        }

        return true;
    }

    /**
     * The caller is acknowledged before any parsing. A null data array throws here; execute
     * catches it. An empty array changes nothing.
     */
    private void flowMonitoring(CallbackContext callbackContext, JSONArray data) {
        returnNoResult(callbackContext);
        if (Objects.requireNonNull(data).length() > 0) {
            try {
                JSONObject jsonObject = data.getJSONObject(0);
                // A missing or null key counts as false for both flags. Speed values are sampled
                // every 2000 ms and pushed as EVENT_FLOW_MONITORING.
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
     * Keeps one JavaScript callback open (NO_RESULT plus keepCallback) so many events can be
     * pushed through it later. It becomes the event channel used by retResult(msg, true) callers
     * and by commonPost. It is also published statically for responseException.
     */
    private void initJavascriptContext(CallbackContext callbackContext, JSONArray json) {
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        this.eventCallbackContext = callbackContext;
        callbackContext.sendPluginResult(result);
        DiagnosticApplication.callbackContext = callbackContext;
    }


}
