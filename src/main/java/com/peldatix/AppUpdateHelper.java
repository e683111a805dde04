/*
 * Answers the page's request to check for a newer app version. checkApp reads the shared
 * environment from the application and answers at once with an error result when there is no
 * network. Otherwise it starts an ApplicationUpdater whose listener reports the result later. Both
 * paths end in answer, which wraps the OperatingResult in the COMMON_POST event and sends it once
 * on the caller's callback.
 */
package com.peldatix;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.ApplicationUpdater;
import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.settings.ApplicationEnvironment;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;

/**
 * The page's own app-update check (commonPost "checkApp"): asks the cloud whether a newer app
 * exists and answers on the caller's callback with
 * {"code":"COMMON_POST","from":"checkApp","data":OperatingResult<CheckAppVersionServiceResult>}.
 * Nothing is downloaded here.
 */
public class AppUpdateHelper {
    public static final int ERR_NO_NETWORK = 10001;
    public static final int ERR_NO_ANSWER = 20001;

    public static void checkApp(final CallbackContext callbackContext, Activity activity) {
        // Without a callback or an activity it returns silently, so nothing is sent and the page
        // gets no answer.
        if (callbackContext == null || activity == null) {
            return;
        }
        // The cast requires the app's Application to be a DiagnosticApplication.
        ApplicationEnvironment environment = ((DiagnosticApplication) activity.getApplication()).getEnvironment();
        if (!environment.isNetworkAvailable()) {
            answer(callbackContext, failure(ERR_NO_NETWORK, "ERR_NETWORK_NOT_AVAILABLE"));
            return;
        }
        String uri = environment.getSettings().getModelProfile().getCloudPadServiceUri();
        new ApplicationUpdater(activity.getApplicationContext(), environment, uri,
                new ApplicationUpdater.IApplicationUpdaterListener() {
                    @Override
                    public void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> result) {
                        // A null result is turned into ERR_NO_ANSWER, so a completed check still
                        // gives the page an answer it can read.
                        answer(callbackContext, result != null ? result : failure(ERR_NO_ANSWER, "ERR_CLOUD_CONNECTION_LOST"));
                    }
                }).checkNewVersion();
    }

    private static OperatingResult<CheckAppVersionServiceResult> failure(int errorCode, String message) {
        OperatingResult<CheckAppVersionServiceResult> result = new OperatingResult<CheckAppVersionServiceResult>();
        result.ErrorCode = errorCode;
        result.Message = message;
        return result;
    }

    private static void answer(CallbackContext callbackContext, OperatingResult<CheckAppVersionServiceResult> result) {
        JSONObject event = new JSONObject();
        event.put("code", "COMMON_POST");
        event.put("from", "checkApp");
        event.put("data", JSON.toJSON(result));
        // The status is OK even for failures, so the page must read data.ErrorCode. Keep-callback
        // false ends the callback after this single answer.
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, event.toJSONString());
        pluginResult.setKeepCallback(false);
        callbackContext.sendPluginResult(pluginResult);
    }
}
