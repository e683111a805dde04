package com.peldatix;
import android.bluetooth.BluetoothDevice;
import android.os.Build;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.report.ReportDetailRecord;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.NetworkUtils;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClient;
import com.draronex.diagnostic.fwcom.wifi.WifiManager;
import com.draronex.diagnostic.fwcom.wifi.WifiScanner;
import com.draronex.settings.UserProfile;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova plugin that forwards UI calls to the diagnostic application. Most calls answer their
 * callback at once with no result and deliver the real answer later as a JavascriptEvent sent
 * through retResult.
 */
public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin{

    /**
     * Static, so every instance of this plugin shares one ApplicationContext.
     */
    public static ApplicationContext applicationContext;

    public CordovaInterface myCordova;
    private DiagnosticApplication myApplication;
    /**
     * Channel for asynchronous events. When it is null, the background tasks that check it skip
     * sending their event.
     */
    private CallbackContext eventCallbackContext;
    private WifiManager wifiManager;
    private WifiScanner scanner;
    private MainThreadHandler mainThreadHandler;

    //诊断通用流程
    private void diagnosticSelectListEx(CallbackContext callbackContext, JSONArray args) throws JSONException {
        // Arguments are read through the ParseUtils safe helpers before the callback is answered.
        final JSONObject jsonObject = ParseUtils.getInstance().safeJSONArray2JSONObject(args);
        final int ptType = ParseUtils.getInstance().safeJSONObject2Int(jsonObject,"pt");
        final int key = ParseUtils.getInstance().safeJSONObject2Int(jsonObject,"key");
        final int selectedCount = ParseUtils.getInstance().safeJSONObject2Int(jsonObject,"selectedCount");
        final int[] items = ParseUtils.getInstance().safeJSONObject2ArrInt(jsonObject, "items");

        // The selection is passed to the runner on the pool thread, so this call never reports the
        // runner's outcome.
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getDiagnosticPackageRunner().selectListEx(ptType,key,selectedCount, items);
            }
        });
    }

    private void prepareLocalUIPackage(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getUiPackageInstaller().prepareUIPackage();

                // Without an event channel there is nowhere to report completion, but the UI
                // package has already been prepared by this point.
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
        // Same immediate no-result reply as returnNoResult. The cache contents arrive later
        // through postLocalPackageCacheUpdated.
        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.NO_RESULT));

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // check cache.
                String cacheJson = applicationContext.getLocalPackageCache().getCacheJson();
                // An empty or null cache sends nothing, so this call produces no event at all in
                // that case.
                if (!TextUtils.isEmpty(cacheJson)) {
                    postLocalPackageCacheUpdated(cacheJson);
                }
            }
        });
    }

    private void enterMainApplication(CallbackContext callbackContext, JSONArray args) {
        // The WebView switches to index.html in the newest UI directory before any background work
        // starts.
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

                // The asset database is copied out before the upgrade checks run. Those checks run
                // only when the environment reports a network.
                applicationContext.getVehicleDatabaseManager().copyAssetDatabaseFileToReadableDirectory();
                if (applicationContext.getEnvironmentBuilder().getEnvironment().isNetworkAvailable()) {
                    // Step at 2.
                    Log.d("PluginCore", "start to check new version of vin database remote.");
                    applicationContext.getVinDatabaseUpgrader().upgradeIfNecessary();


                    Log.d("PluginCore", "start to check new version of vehicle database remote.");
                    applicationContext.getVehicleDatabaseUpgrader().upgradeIfNecessary();
                }

                try {
                    // Fixed two-second pause between the database work and the legacy package
                    // scan. An interrupt only logs the trace and continues.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }


                // Below Android R the legacy scan always runs. From R on it needs all-files
                // access, so it is skipped unless the app is the external storage manager.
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
                // Bluetooth detection starts only when detectBt finds nothing. If one is already
                // found, the detector is not restarted.
                if(applicationContext.getLegacyVCIDetector().detectBt()==null){
                    applicationContext.getLegacyVCIDetector().startDetect();
                }
            }
        });

        // Posted from the calling thread, so it is handled 1.5 s later whatever stage the
        // background task has reached.
        Message message = mainThreadHandler.obtainMessage(7);
        mainThreadHandler.sendMessageDelayed(message, 1500);

    }

    private void installLocalPackage(CallbackContext callbackContext, JSONArray args) {
        final LocalPackageInstaller localPackageInstaller = new LocalPackageInstaller();

        PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        // The callback is closed here. The package count comes back only as a LOCAL_PACKAGE_NUM
        // event.
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                int count = localPackageInstaller.checkout();

                // The count is reported even when it is zero.
                if (eventCallbackContext != null) {
                    JavascriptEvent javascriptEvent = new JavascriptEvent();
                    javascriptEvent.setCode("LOCAL_PACKAGE_NUM");
                    javascriptEvent.setData(count);
                    javascriptEvent.setFrom("LocalPackageInstaller");

                    retResult(javascriptEvent.toString(), true);
                }

                // Installation runs only when checkout found packages. Debug builds install under
                // the external root and other builds under the internal root.
                if (count > 0) {
                    String uiDir;
                    if (myApplication.getEnvironment().isDebug()) {
                        uiDir = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(myCordova.getContext());
                    }
                    else {
                        uiDir = DiagnosticPackageFileManager.getInstalledPackageRoot(applicationContext.getContext());
                    }

                    try {
                        // Five-second pause before installing. An interrupt only logs the trace
                        // and continues.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // start to install packages.
                    localPackageInstaller.install(applicationContext, uiDir);
                }


            }
        });

    }

    private void coolMethod(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String message = args.getString(0);
        // A null or empty first argument is answered with an error. Otherwise the string is echoed
        // back, and a fixed OK message is also sent on the event channel.
        if (message != null && message.length() > 0) {
            callbackContext.success(message);

            PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, "{\"msg\":\"wowowo\"}");
            this.eventCallbackContext.sendPluginResult(pluginResult);

        } else {
            callbackContext.error("Expected one non-empty string argument.");
        }
    }

    private void installPackages(CallbackContext callbackContext, JSONArray args) throws JSONException {
        int length = args.length();

        final String[] packages = new String[length];
        for (int i = 0 ; i < length ; i ++) {
            String pkg = args.getString(i);
            packages[i] = pkg;
        }

    }

    private void uninstallPackage(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String pkg = args.getString(0);

        // After uninstalling, the package is added to the upgrade cache. Both steps run on the
        // calling thread.
        this.applicationContext.getDiagnosticPackageManager().uninstall(pkg);
        applicationContext.getDiagnosticPackageUpdaterManager().addPackageToUpgradeCache(pkg);
    }

    private void checkActivated(CallbackContext callbackContext, JSONArray args) {
        boolean isActivated = DeviceCompat.isActivated(this.myCordova.getActivity());

        // Activation is returned as the string "1" or "0", not as a boolean.
        callbackContext.success(isActivated ? "1" : "0");
    }

    private void login(CallbackContext callbackContext, JSONArray args) {
        // The session login runs on the calling thread before success is returned. The
        // delayed-install check then runs on the pool.
        applicationContext.getSessionManager().login();
        callbackContext.success("");

        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                applicationContext.getAppDownloadAndInstaller().checkDelayInstall();
            }
        });

        // The handler receives this message two seconds after login.
        Message message = mainThreadHandler.obtainMessage(2);
        mainThreadHandler.sendMessageDelayed(message, 2000);

        // Unmapped trace logs are uploaded only when the environment reports a network, and the
        // upload runs on the calling thread.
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
                // If an update check is already running and the network is up, the remote states
                // it already holds are reported instead of starting a new check.
                if (applicationContext.getDiagnosticPackageUpdaterManager().isWorking() && isNetworkAvailable) {
                    updaterStateListPrepared(applicationContext.getDiagnosticPackageUpdaterManager().getRemotePackageStates());
                }
                else if (!isNetworkAvailable && !NetworkUtils.CheckNetwork(applicationContext.getContext())) {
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
                    // Starts the signal-strength listener before contacting the cloud.
                    applicationContext.getNetworkInterfaceManager()
                            .setNetworkStrengthListener(listener)
                            .isStartSignalListion(true);

                    OperatingResult accessToken = applicationContext.getSessionManager().getCurrentSession();


                    // A session counts as valid only with a non-null Result and an ErrorCode of
                    // zero or less. Otherwise the code logs in again instead of checking versions.
                    if (accessToken != null && accessToken.Result != null && accessToken.ErrorCode <= 0) {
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
        // The first argument must be an object with a "name" keyword. A missing key throws before
        // the callback is answered.
        String deviceNameKeyword = args.getJSONObject(0).getString("name");

        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(() -> {
            BlueClient bluetoothClient = BlueClient.getInstance();

            JavascriptEvent javascriptEvent = new JavascriptEvent();
            javascriptEvent.setCode("BLUETOOTH_LIST");


            UserProfile userProfile = applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile();
            List<UserProfile.FavouriteBluetoothDevice> deviceStringList = new ArrayList<>();
            BluetoothDevice btDevice = bluetoothClient.getBluetoothDevice();
            // A BLE device that is already connected and whose name contains the keyword is
            // reported at once, with no scan.
            if (btDevice != null && btDevice.getName().contains(deviceNameKeyword) && bluetoothClient.isConnected()) {
                UserProfile.FavouriteBluetoothDevice target = new UserProfile.FavouriteBluetoothDevice();
                target.setMac(btDevice.getAddress());
                target.setName(btDevice.getName());
                deviceStringList.add(target);

                javascriptEvent.setData(deviceStringList);
                javascriptEvent.setFrom("BluetoothManager");

                retResult(javascriptEvent.toString(), true);

                // The last device is replaced only when one is already stored and its MAC differs.
                // If none is stored, nothing is persisted.
                if(userProfile.getLastBluetoothDevice()!=null && !userProfile.getLastBluetoothDevice().getMac().equals(btDevice.getAddress())) {
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setLastBluetoothDevice(target);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().getUserProfile().setChanged(true);
                    applicationContext.getEnvironmentBuilder().buildEnvironment().getSettings().persist();
                }
            }
            else {
                // Otherwise scans for 15 s. Only the first device whose name contains the keyword
                // is reported.
                bluetoothClient.scan(15 * 1000, new BlueClient.IScanResult(){//等待15秒
                    @Override
                    public void got(List<BluetoothDevice> results) {
                        List<UserProfile.FavouriteBluetoothDevice> deviceStringList = new ArrayList<>();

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
                                deviceStringList.add(target);
                                break;
                            }
                        }

                        if (vciFound) {
                            javascriptEvent.setData(deviceStringList);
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
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Unlike getBoundBluetooth, this reports every bonded device with no name filter.
                // An empty list is still sent.
                List<BluetoothDevice> deviceList = BluetoothManager.findAllBoundDevices();
                List<UserProfile.FavouriteBluetoothDevice> deviceStringList = new ArrayList<>();

                for (int i = 0 ; i < deviceList.size() ; i ++) {
                    UserProfile.FavouriteBluetoothDevice target = new UserProfile.FavouriteBluetoothDevice();
                    target.setName(deviceList.get(i).getName());
                    target.setMac(deviceList.get(i).getAddress());
                    deviceStringList.add(target);
                }



                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("BLUETOOTH_LIST");
                javascriptEvent.setData(deviceStringList);
                javascriptEvent.setFrom("BluetoothManager");

                retResult(javascriptEvent.toString(), true);

                // The lists are cleared only after toString has already serialized the event, so
                // the sent payload is unaffected.
                deviceList.clear();
                deviceStringList.clear();
            }
        });
    }

    private void getDiagReports(CallbackContext callbackContext, JSONArray args) throws JSONException {
        final String condition = args.getString(0);
        // Arguments are positional: condition, page index, page size.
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
        int reportId = args.getInt(0);

        // Removal runs on the calling thread, and the answer is "1" or "0" on the original
        // callback.
        boolean result = applicationContext.getDiagnosticPackageRunner().getReportManager().removeReportDeep(reportId);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result ? "1" : "0");
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }

    private void updateDiagReport(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String modelJsonText = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                DiagnosticReportModel model = JSON.parseObject(modelJsonText, DiagnosticReportModel.class);
                boolean result = false;
                // A body that parses to null skips the update, but a false result is still
                // reported.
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
        returnNoResult(callbackContext);
        applicationContext.getDiagnosticPackageRunner().getDiagnosticPath();
    }


    private void openWifiSystem(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                // Each call makes a new WifiManager and scanner and replaces the fields, so
                // closeWifiSystem stops only the latest scanner.
                wifiManager = new WifiManager(applicationContext.getContext());
                scanner = wifiManager.getScanner();
                // Scan results come back to this plugin through the notification interface it
                // implements.
                scanner.setNotification(DiagnosticApplicationPlugin.this);
                scanner.startScan();


                JavascriptEvent javascriptEvent = new JavascriptEvent();
                javascriptEvent.setCode("WIFI_STATE");


                // The UI receives 3 when Wi-Fi is enabled and 1 otherwise.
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
        final String ssid = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        final String pwd = ParseUtils.getInstance().safeJSONArray2String(args, 1);

        returnNoResult(callbackContext);
        this.myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                wifiManager = new WifiManager(applicationContext.getContext());
                wifiManager.setOnConnectState(new WifiManager.IWifiConnectState() {
                    @Override
                    public void Callback(WifiManager.WifiConnectState wifiConnectState) {

                        JavascriptEvent javascriptEvent = new JavascriptEvent();
                        javascriptEvent.setCode("WIFI_CONNECT_STATE");

                        // Codes sent to the UI: 0 connected, 1 connect failed, 2 wrong password.
                        // Any other state leaves the data unset.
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
                        // The listener is removed after the first state, so each connect attempt
                        // reports at most one event.
                        wifiManager.setOnConnectState(null);
                    }
                });

                wifiManager.WifiConnect(ssid, pwd);
            }
        });

    }


    private void closeWifiSystem(CallbackContext callbackContext, JSONArray args) throws JSONException {
        returnNoResult(callbackContext);
        // Scanner stays null until an openWifiSystem task has run. Calling this earlier does
        // nothing.
        if (scanner == null) {
            return;
        }
        scanner.stopScan();
    }

}
