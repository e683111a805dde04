package com.peldatix;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.ApkVirtualDiagnosisPackageManager;
import com.draronex.appcore.ApplicationContext;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.localvin.VINUploader;
import com.draronex.appcore.session.MaintainDocManager;
import com.draronex.dcloud.RemoteServiceProxy;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.fs.PdfFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.NetworkUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.mail.MailSendInformation;
import com.draronex.diagnostic.fwcom.mail.MailSender;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.settings.ModelProfile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class DiagnosticApplicationPlugin extends CordovaPlugin implements IDiagnosticApplicationPlugin{

    public static  ApplicationContext applicationContext;
    private VINUploader vinUploader;
    private DownloadTaskManager downloadTaskManager;
    public CordovaInterface myCordova;
    private MainThreadHandler mainThreadHandler;

    private void runDiagnosticPackageEx(final CallbackContext callbackContext, final JSONArray data) {
        try {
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
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if(ApkVirtualDiagnosisPackageManager.isApkVirtualDiagnosisPackage(appId)){
                        boolean result = ApkVirtualDiagnosisPackageManager.runVirtualPackage(applicationContext.getContext(),appId);
                        DiagnosticMessage.EndMessage m = new DiagnosticMessage.EndMessage();
                        m.errorCode = 0;
                        m.errorText = "R.text.DIAGNOSEEND";
                        m.reportId = -1;
                        DiagnosticMessage message = new DiagnosticMessage();
                        message.setAppId(appId);
                        message.setBody(JSON.toJSONString(m));
                        message.setCode(14);
                        onDiagnosticMessageArrived(message);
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
                            Message m2 = mainThreadHandler.obtainMessage(3);
                            mainThreadHandler.sendMessageDelayed(m2, 500);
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
        boolean printImg = true;
        if(data.length()>=3){
            printImg = data.getBoolean(2);
        }
        String path = data.getString(0);
        int pages = data.getInt(1);
        returnNoResult(callbackContext);
        Message msg = mainThreadHandler.obtainMessage(0);
        Bundle b = new Bundle();
        b.putString("path",path);
        b.putBoolean("printImg",printImg);
        b.putInt("pages", pages);
        msg.setData(b);
        mainThreadHandler.sendMessage(msg);
    }
    private void sendEmail(CallbackContext callbackContext, JSONArray data) throws JSONException {

        String[] strings = null;
        if(!TextUtils.isEmpty(ParseUtils.getInstance().safeJSONArray2String(data, 3)) && data.length()>=4){
            strings = new String[data.length()-3];
            for(int idx = 3; idx < data.length(); ++idx){
                strings[idx-3] = data.getString(idx);
            }
        }

        final String[] finalStrings = strings;
        final String subject = ParseUtils.getInstance().safeJSONArray2String(data, 0);
        final String to = ParseUtils.getInstance().safeJSONArray2String(data,1);
        final String content = ParseUtils.getInstance().safeJSONArray2String(data,2);
        returnNoResult(callbackContext);
        myCordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                JavascriptEvent.SendMailResult r = new JavascriptEvent.SendMailResult();
                try {
                    if(NetworkUtils.CheckNetwork(applicationContext.getContext())) {
                        MailSendInformation info = new MailSendInformation();
                        info.setAttachFileNames(finalStrings);
                        info.setContent(content);
                        ModelProfile modelProfile = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile();
                        info.setFromAddress(modelProfile.getMailAccount());

                        String culture = applicationContext.getEnvironmentBuilder().getEnvironment().getSettings().getUserProfile().getCulture();
                        String mailServer = modelProfile.getMailHost();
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

                    if(downloadTaskManager == null){
                        downloadTaskManager = new DownloadTaskManager(DiagnosticApplicationPlugin.this);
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
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, result?"1":"0");
        mPlugin.setKeepCallback(false);
        callbackContext.sendPluginResult(mPlugin);

    }

    private void getMaintainDoc(CallbackContext callbackContext, JSONArray data) throws JSONException {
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
                    JavascriptEvent<MaintainDocManager.MaintainDocEventArguments> evnt = new JavascriptEvent<>();
                    MaintainDocManager.MaintainDocEventArguments e = new MaintainDocManager.MaintainDocEventArguments();
                    e.setErrorCode(20001);
                    evnt.setFrom("MaintainDocManager");
                    evnt.setData(e);
                    evnt.setCode("MAINTAIN_DOC_DETAIL");
                    retResult(evnt.toString(),true);
                }
            }
        });
    }

    private void restAPI(CallbackContext callbackContext, JSONArray data) throws JSONException {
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
                    result.data = RemoteServiceProxy.postWebService(url, null, 0, 0);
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
        String type = ParseUtils.getInstance().safeJSONArray2String(data,0);
        boolean result=false;
        if(!TextUtils.isEmpty(type)){
            if(type.equals("WIFI")) {
                result = AppUtils.openWifiSetting(myCordova.getActivity());
            }else if(type.equals("BLUETOOTH")){
                result = AppUtils.openBluetoothSetting(myCordova.getActivity());
            }
        }
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, result?"1":"0");
        mPlugin.setKeepCallback(false);
        callbackContext.sendPluginResult(mPlugin);
    }

    private void openGuide(CallbackContext callbackContext) {
        boolean result = false;
        // message 3 is posted only on normal devices, after the guide was opened
        boolean postGuideMessage = false;
        if(DeviceCompat.getDeviceType(myCordova.getActivity()) == DeviceCompat.DeviceType.Normal) {
            result = AppUtils.openGuide(myCordova.getActivity());
            postGuideMessage = true;
        }
        PluginResult mPlugin = new PluginResult(PluginResult.Status.OK, result?"1":"0");
        mPlugin.setKeepCallback(false);
        callbackContext.sendPluginResult(mPlugin);
        if(postGuideMessage) {
            Message msg = mainThreadHandler.obtainMessage(3);
            mainThreadHandler.sendMessageDelayed(msg, 500);
        }
    }


    private void installMasterApp(CallbackContext callbackContext, JSONArray data) throws JSONException {
        String apkPath = data.getString(0);
        boolean rebootAfterInstall = data.getBoolean(1);
        returnNoResult(callbackContext);
        if(Build.VERSION.SDK_INT >= 26){
            if(!myCordova.getActivity().getPackageManager().canRequestPackageInstalls()){
                applicationContext.getAppDownloadAndInstaller().install(apkPath,true);
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                startActivityForResult(intent,1990);
                return;
            }
        }
        applicationContext.getAppDownloadAndInstaller().install(apkPath,rebootAfterInstall);
    }

    private void startSelfTest(CallbackContext callbackContext,JSONArray data){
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
        returnNoResult(callbackContext);
        applicationContext.getDiagnosticPackageRunner().stopSelfTest();
    }

}
