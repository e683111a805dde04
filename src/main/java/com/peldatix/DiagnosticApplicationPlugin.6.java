package com.peldatix;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.appcore.ecudata.DownloadOSSFileParameter;
import com.draronex.appcore.vci.VCIFirmwareUpgradeManager;
import com.draronex.appcore.vci.VCIInformation;
import com.draronex.dcloud.MiscService;
import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.AdasActivateParameter;
import com.draronex.dcloud.models.AdasActivateServiceResult;
import com.draronex.dcloud.models.AreaAllowInfoServiceResult;
import com.draronex.dcloud.models.ExpertLoginTypeParameter;
import com.draronex.dcloud.models.ExpertLoginTypeServiceResult;
import com.draronex.dcloud.models.ListFileParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UploadFileParmeter;
import com.draronex.dcloud.models.UserScoreParameter;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.settings.AdasProfile;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UserProfile;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin {
    public CordovaInterface myCordova;

    private MainThreadHandler mainThreadHandler;

    /**
     * Static, so every plugin instance and background task shares the same application context.
     */
    public static ApplicationContext applicationContext;

    private CallbackContext eventCallbackContext;

    private void getTryoutTimes(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                int reserved = -1;
                // -1 is reported for an activated device, where the tryout count does not apply;
                // the UI gets this value instead of a count.
                if (!DeviceCompat.isActivated(applicationContext.getContext())) {
                    int tryoutTimes = applicationContext.getEnvironmentBuilder()
                            .getEnvironment().getSettings().getModelProfile().getTryoutTimes().intValue();
                    int usedTryoutTimes = applicationContext.getDiagnosticPackageRunner()
                            .getTryoutManager().getTryoutTimes("ANY_DIAGNOSIS_PACKAGE");
                    // Allowance minus used, e.g. 5 granted and 2 used gives 3. Nothing clamps it,
                    // so it goes negative if usage exceeds the allowance.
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
        ApplicationSettings settings = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        settings.getUserProfile().setSerialNo("");
        settings.getUserProfile().setDeviceID("");
        settings.getUserProfile().setTel("");

        // Clearing DeviceCompat only after a successful persist means a failed save leaves both
        // stores holding the old values. The reply is the string "true" or "false".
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
        NetPadCloudAuthService service = new NetPadCloudAuthService(applicationContext.getEnvironmentBuilder()
                .getEnvironment().getSettings().getModelProfile().getCloudPadServiceUri());
        service.setTest(applicationContext.getEnvironmentBuilder()
                .getEnvironment().isDebug());

        OperatingResult<ActivateServiceResult> result = service.activateAccount(parameter);

        // 10001 means no answer came back from the cloud. Cloud codes without a mapping below pass
        // through unchanged, so the UI must accept both sets of codes.
        int errorCode;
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
            ApplicationSettings cfg = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
            cfg.getUserProfile().setSerialNo(parameter.SerialNo);
            cfg.getUserProfile().setDeviceID(result.Result.ClientID);
            // An empty phone leaves the stored telephone number as it was.
            if (!TextUtils.isEmpty(parameter.Phone)) {
                cfg.getUserProfile().setTel(parameter.Phone);
            }

            DeviceCompat.setSerialNo(applicationContext.getContext(), parameter.SerialNo);
            DeviceCompat.setDeviceID(applicationContext.getContext(), result.Result.ClientID);

            // The persist outcome is not checked. Login starts even if the profile failed to save,
            // because DeviceCompat already holds the new values.
            cfg.persist();

            applicationContext.getSessionManager().login();
            errorCode = 0;
        }

        JavascriptEvent.ActivateResult ee = new JavascriptEvent.ActivateResult();
        ee.errorCode = errorCode;
        // With no cloud answer there is no message, so the text is empty and the UI shows only the
        // code.
        ee.errorText = result == null ? "" : result.Message;

        JavascriptEvent<JavascriptEvent.ActivateResult> event = new JavascriptEvent<JavascriptEvent.ActivateResult>();
        event.setCode("ACCOUNT_ACTIVATE_RESULT");
        event.setData(ee);
        event.setFrom("activateAccount");

        retResult(JSON.toJSONString(event), true);
    }

    private void getLocation() {
        GeoPosition pos = null;
        String lastPos = applicationContext.getLocationReporter().getLastPositionData();
        if (!TextUtils.isEmpty(lastPos)) {
            try {
                // A record that fails to parse leaves pos null. The event is still sent, with null
                // data.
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
        // This reuses the login-completed path, so the UI gets the current session as if a login
        // had just finished, even when it is null.
        loginCompleted(applicationContext.getSessionManager().getCurrentSession());
    }

    private void enterUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        // Pauses VCI detection while the list is shown. exitUpgradeListView must resume it, or
        // detection stays off.
        applicationContext.getLegacyVCIDetector().pause();
        applicationContext.getDiagnosticPackageUpdaterManager().careUpgradeState();
    }

    private void exitUpgradeListView(CallbackContext callbackContext, JSONArray args) {
        applicationContext.getLegacyVCIDetector().resume();
        applicationContext.getDiagnosticPackageUpdaterManager().donotCareUpgradeState();
    }

    private void enterEcuFileListView() {
        applicationContext.getLegacyVCIDetector().pause();
    }

    private void exitEcuFileListView() {
        applicationContext.getLegacyVCIDetector().resume();
    }

    private void getVoltage(final CallbackContext callbackContext, JSONArray args) {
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
        // Registers this plugin before starting the upgrade, so the upgrade's progress and result
        // events come back here.
        vciFwMgr.addEventListener(this);
        vciFwMgr.firmwareUpgrade();
    }

    private void getVCIInfo(final CallbackContext callbackContext, JSONArray args) {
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
        AreaAllowInfoServiceResult.AllowInfo allowInfo = applicationContext.getAreaAllowInfoMgr().getAreaAllowInfo();
        JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo> event = new JavascriptEvent<AreaAllowInfoServiceResult.AllowInfo>();
        event.setCode("EVENT_GET_AREA_ALLOWINFO");
        event.setData(allowInfo);
        event.setFrom("getAreaAllowInfo");
        // Unlike most actions, this one answers synchronously on the plugin callback instead of
        // through the event channel.
        this.retResult(callbackContext, event.toString(), false);
    }

    private void getAdasActivationStatus(CallbackContext callbackContext, JSONArray args) {
        returnNoResult(callbackContext);
        ApplicationSettings settingsProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings();
        boolean supportAdas = settingsProfile.getModelProfile().getSupportAdas();
        // If the model has no ADAS support, no event is sent at all. The caller only ever receives
        // NO_RESULT.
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
        JSONObject jsonparams = ParseUtils.getInstance().safeJSONArray2JSONObject(args, 0);
        AdasActivateParameter params = new AdasActivateParameter();
        UserProfile profile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile();

        OperatingResult<LoginServiceResult> currentSession = applicationContext.getSessionManager().getCurrentSession();
        OperatingResult<AdasActivateServiceResult> result;
        // A missing or empty session is sent as an empty SessionID, not refused here. The ADAS
        // service decides what to do with it.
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

        // A null answer is replaced by a result with ErrorCode 10001 and no Result, so the UI
        // always receives an object with a code.
        if (result == null) {
            result = new OperatingResult<AdasActivateServiceResult>();
            result.ErrorCode = 10001;
        } else if (result.ErrorCode == 0) {
            AdasProfile adasProfile = new AdasProfile();
            adasProfile.setActivate(true);
            adasProfile.setActivateCode(params.ActivateCode);
            adasProfile.setSerialNo(params.PartSerialNo);
            adasProfile.setDeviceSerialNo(params.PadSerialNo);
            // The bind time is stored only when the service returned a body. A successful code
            // alone still marks ADAS as activated.
            if (null != result.Result) {
                adasProfile.setDatetime(result.Result.BindDateTime);
            }
            applicationContext.getAdasManager().saveAdasCfg(adasProfile);
        }

        event.setData(result);
        retResult(event.toString(), true);
    }

    private void setExpertLoginType(ExpertLoginTypeServiceResult data) {
        // The expert type stays 0 unless data is exactly "true" and msg parses as an integer. For
        // example, msg "2" gives 2, and msg "x" gives 0.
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
        // The temporary expert type is stored before the event is sent, so it is already set when
        // the UI reacts.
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
        // Parsing comes before returnNoResult. A missing or malformed argument therefore throws
        // before the callback gets any reply.
        params = JSON.parseObject(args.getJSONObject(0).toString(), ListFileParameter.class);
        returnNoResult(callbackContext);

        boolean result = this.applicationContext.getEcuDataManager().listFile(params);
        Log.d("==========", "what are you fucking doing???" + result);
        // Only failure to start the listing is reported here, as code 20002 through the completion
        // event.
        if (!result) {
            StateResult stateResult = new StateResult();
            stateResult.code = 20002;
            this.onECUDataScoreCompleted(stateResult);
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

        boolean result = applicationContext.getEcuDataManager().scoreFile(params);
        // A scoring call that could not be issued is reported as 20002. Otherwise the result
        // arrives through the manager's own callbacks.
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
        final DownloadOSSFileParameter parameter
                = JSON.parseObject(args.getJSONObject(0).toString(), DownloadOSSFileParameter.class);
        // Progress is forced on whatever the caller passed in.
        parameter.setShowProgress(true);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                OperatingResult<LoginServiceResult> currentSession = applicationContext.getSessionManager().getCurrentSession();
                // With no valid session, a login is started and this download is reported as
                // already ended with error 20001. The caller must retry after login; nothing is
                // queued.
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
                    // The file key is sent as the url so the UI can match the failure to the
                    // download it asked for.
                    downloadNotification.setUrl(parameter.getKey());
                    downloadNotification.setCanceled(false);
                    downloadNotification.setErrorCode(20001);
                    onECUDataFileDownloadStateChanged(null, downloadNotification);
                    // Recycled only after dispatch, because the listener still reads the
                    // notification during the call.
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
                    // 20002 means the manager refused the download. Any other exception becomes
                    // 30103. For example, a false return gives 20002, and a runtime exception
                    // gives 30103.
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
        // getBoolean throws if "searchSubDir" is missing or not boolean. This happens before
        // NO_RESULT, unlike the string fields, which go through the safe helpers.
        boolean isSearchChild = params.getBoolean("searchSubDir");
        returnNoResult(callbackContext);

        applicationContext.getEcuDataManager().getEcuDataLocalBackups(path, keyword, isSearchChild);
    }

    private void updataEcuDataLocalFile(CallbackContext callbackContext, JSONArray args) throws JSONException {
        UploadFileParmeter.ReqUploadFileParmeter parmeter = JSON.parseObject(args.getJSONObject(0).toString(), UploadFileParmeter.ReqUploadFileParmeter.class);
        returnNoResult(callbackContext);

        applicationContext.getEcuDataManager().UpdataEcuDataLocalFile(parmeter);
    }

    private void bindSerialNo(CallbackContext callbackContext, JSONArray args) throws JSONException {
        String serialNo = ParseUtils.getInstance().safeJSONArray2String(args, 0);
        returnNoResult(callbackContext);

        applicationContext.getBoschVdiManager().bindSerialNo(serialNo);
    }

    private void quitApp(CallbackContext callbackContext, JSONArray args) {
        // No reply is sent to the caller. The quit runs on the main thread 200 ms later, through
        // message 3 of the handler.
        Message msg = mainThreadHandler.obtainMessage(3);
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
        // A failed download still counts as success when a local UI is already installed. For
        // example, result 30103 with a local file found is reported as code 0, "ok", pointing at
        // that file.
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
        // Progress is dropped, not queued, while no event callback is registered.
        if (eventCallbackContext == null) {
            return;
        }

        JavascriptEvent.DownloadProgressResult data = new JavascriptEvent.DownloadProgressResult();
        data.currentSize = downloadState.getCurrentSize();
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

    /**
     * A null callback is allowed for internal calls. NO_RESULT without keepCallback closes this
     * call's callback, so the real answer must travel as an event.
     */
    private void returnNoResult(CallbackContext callbackContext) {
        if (callbackContext == null)
            return;

        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(false);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Depth-first, pre-order search for the first node whose text is exactly "Vehicles". It
     * returns null for a null tree, and when no node matches. Every visited node must have
     * non-null text.
     */
    private DiagnosticPackageMenuNode getVehiclesNode(DiagnosticPackageMenuNode data) {
        if (data == null)
            return null;
        if (data.getText().equals("Vehicles")) {
            return data;
        }
        DiagnosticPackageMenuNode node = null;
        if (data.getChildren() != null && data.getChildren().size() != 0) {
            for (DiagnosticPackageMenuNode i : data.getChildren()) {
                node = i;
                if (i.getText().equals("Vehicles")) {
                    return node;
                } else {
                    // The first subtree that yields a match ends the loop. A null result moves on
                    // to the next sibling.
                    node = getVehiclesNode(i);
                }
                if (node != null) {
                    break;
                }
            }
        }
        return node;
    }

    private void fixFunctionPdfFileForVersionLowerThan_V4_0_3(DiagnosticPackageMenuNode node) {
        if (null == node) {
            return;
        }

        AppUtils.getVersionCode(applicationContext.getContext());

        fixFunctionPdfFile(node);
    }
}
