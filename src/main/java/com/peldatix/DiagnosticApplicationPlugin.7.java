package com.peldatix;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.DiagnosticPackageUpdaterManager;
import com.draronex.appcore.app.DownloadAndInstallParameter;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.ui.UIPackageInstaller;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.SyncObject;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;
import com.draronex.settings.UIPackage;

import java.io.File;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin {
    public CordovaInterface myCordova;
    public static int bootMode = 0;
    private CallbackContext eventCallbackContext;
    private SyncObject downloadUIPackageSyncObject;
    public static ApplicationContext applicationContext;
    private void fixFunctionPdfFile(DiagnosticPackageMenuNode node){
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
        JSONObject jsonO = args.getJSONObject(0);
        String path = jsonO.getString("path");
        boolean result = applicationContext.getEcuDataManager().delEcuDataLocalBackups(path);
        PluginResult r = new PluginResult(PluginResult.Status.OK,result?"1":"0");
        r.setKeepCallback(false);
        callbackContext.sendPluginResult(r);
    }
    public <TData> void  notifyEventToFrontEndpoint(JavascriptEvent<TData> evt){
        retResult(evt.toString(),true);
    }
    @Override
    public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> result) {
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
        if(uiPackage == null || uiPackage.code > 0 || uiPackage.data == null){
            processCheckUICompletedResult(20006,
                    "download failed",
                    false,
                    "");
            UIPackage uiP = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
            if(uiPackage == null || uiP == null || TextUtils.isEmpty(uiP.getVersionName()) || MiscUtils.numericVersionCompare(applicationContext.getEmbededUIManager().getUIVserion(),
                             uiP.getVersionName()) > 0 ){
                installEmbededUI();
            }
            return;
        }
        if(TextUtils.isEmpty(uiPackage.data.url)){
            processCheckUICompletedResult(20006,
                    "download failed",
                    false,
                    "");
            return;
        }
        String localNewestUI;
        UIPackage uiP = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUIPackage();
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
        if(!(need_download_and_install ||
                (uiP != null &&
                        MiscUtils.numericVersionCompare(uiP.getVersionName(), uiPackage.data.ver) < 0)))
        {
            processCheckUICompletedResult(0,"install ok",true,uiP.getPath());
            return;
        }
        //install ui
        final boolean needInstall = need_download_and_install;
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
                MiscUtils.sleep(1500);
                applicationContext.getDownloadService().download(p);
                //wait for event.
                downloadUIPackageSyncObject = null;
                downloadUIPackageSyncObject = new SyncObject();

                int error_code = 1;
                try {
                    if(downloadUIPackageSyncObject.tryLock()) {
                        downloadUIPackageSyncObject.wait(5 * 60 * 1000);
                        Object errObj = downloadUIPackageSyncObject.getUserState();
                        if (errObj != null)
                            error_code = (Integer) errObj;
                        else
                            error_code = 1;
                        downloadUIPackageSyncObject.unlock();
                    }else{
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
                if(error_code > 0){
                    if(eventCallbackContext != null){
                        processCheckUICompletedResult(20006,
                                "download failed",
                                false,
                                p.getTargetDir());
                    }
                    return;
                }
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
         switch (clientBase.getName()){
             case "DownloadServiceClient":{
                 DownloadNotification evt = (DownloadNotification)svcResult;
                 sendDownloadProgressChangedEvent(evt);
                 if(svcResult.getServiceName().equals("downloadAndInstallUI") && downloadUIPackageSyncObject != null){
                     if(evt.isCanceled() || evt.isHasError() || evt.getErrorCode() != 0 ||
                             (evt.getCurrentSize() >= evt.getTotalSize() && evt.getState().equals("END"))){
                         try {
                             downloadUIPackageSyncObject.tryLock();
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
         if(eventCallbackContext == null){
             return;
         }
         JavascriptEvent<DiagnosticPackageInfo> evt = new JavascriptEvent<>();
         evt.setCode("LOCAL_PACKAGE_INFO");
         JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
         evt.setData(packageInfo);
         evt.setFrom("PackageManager");
         retResult(evt.toString(), true);
    }

    @Override
    public void onPMGetPackageTree(DiagnosticPackageMenuNode packageRoot, DiagnosticPackageServiceNotification svcResult) {
        Log.d("PluginCore","get package tree.");
    }

    @Override
    public void onLocalPackageCacheUpdated() {
        postLocalPackageCacheUpdated(applicationContext.getLocalPackageCache().getCacheJson());
    }

    private void postLocalPackageCacheUpdated(String packageCacheHtml){
        if(eventCallbackContext == null){
            return;
        }
        JavascriptEvent<Integer> evt = new JavascriptEvent<>();
        evt.setCode("LOCAL_PACKAGE_LIST");
        JavascriptEvent.PackageInstallResult result = new JavascriptEvent.PackageInstallResult();
        // placeholder data, replaced below by the raw cache JSON
        evt.setData(1234);
        evt.setFrom("PackageManager");
        retResult(evt.toString().replace("1234",packageCacheHtml), true);
    }

    @Override
    public void onPMInstallCompleted(String packagePath, boolean state, int error, String message) {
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
        String jsonText = null;
        if(state != null)
            jsonText = state.toJsonString();
        JavascriptEvent<String> evt = new JavascriptEvent<>();
        evt.setCode("UPGRADE_STATE_CHANGE");
        evt.setData(jsonText);
        evt.setFrom("DiagnosticPackageUpdaterManager");
        retResult(evt.toStringJson(),true);
    }

}
