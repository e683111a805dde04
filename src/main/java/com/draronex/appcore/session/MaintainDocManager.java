package com.draronex.appcore.session;

import android.content.Context;

import com.draronex.appcore.AppCloudService;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationEnvironment;

import java.io.Serializable;

/**
 * Fetches the maintenance documents of this device from the pad cloud (method GetMaintainDoc,
 * with the signed-in user's session) and hands them to the listener.
 */
public class MaintainDocManager {
    /** ErrorCode when the cloud gave no answer (the plugin uses it for a lost network too). */
    public static final int ERR_NO_ANSWER = 20001;
    /** ErrorCode when nobody is signed in. */
    public static final int ERR_NO_SESSION = 20004;

    public interface IMaintainDocListener {
        void onMaintainDocPrepared(MaintainDocEventArguments arguments);
    }

    /** The outcome of one fetch: an error code (0 = ok), its text and the documents. */
    public static class MaintainDocEventArguments implements Serializable {
        private int errorCode;
        private String errorText;
        private Object docs;

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorText() {
            return errorText;
        }

        public void setErrorText(String errorText) {
            this.errorText = errorText;
        }

        public Object getDocs() {
            return docs;
        }

        public void setDocs(Object docs) {
            this.docs = docs;
        }
    }

    private final Context context;
    private final ApplicationEnvironment environment;
    private final AppCloudService service;
    private final IMaintainDocListener listener;

    public MaintainDocManager(Context context, ApplicationEnvironment environment, String cloudServiceUri,
                              IMaintainDocListener listener) {
        this.context = context;
        this.environment = environment;
        this.service = new AppCloudService(cloudServiceUri);
        this.listener = listener;
    }

    /** Fetches on the calling thread and reports the outcome to the listener. */
    public void getMaintainDoc() {
        MaintainDocEventArguments arguments = new MaintainDocEventArguments();
        LoginServiceResult user = environment.getUser();
        if (user == null || user.SessionID == null) {
            arguments.setErrorCode(ERR_NO_SESSION);
            arguments.setErrorText("not signed in");
        } else {
            AppCloudService.MaintainDocParameter parameter = new AppCloudService.MaintainDocParameter();
            parameter.SessionID = user.SessionID;
            parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
            parameter.SerialNo = DeviceCompat.getSerialNo(context);
            parameter.Model = DeviceCompat.getModel(context);
            OperatingResult<Object> result = service.getMaintainDoc(parameter);
            if (result == null) {
                arguments.setErrorCode(ERR_NO_ANSWER);
                arguments.setErrorText("ERR_CLOUD_CONNECTION_LOST");
            } else {
                arguments.setErrorCode(result.ErrorCode);
                arguments.setErrorText(result.Message);
                arguments.setDocs(result.ErrorCode == 0 ? result.Result : null);
            }
        }
        if (listener != null) {
            listener.onMaintainDocPrepared(arguments);
        }
    }
}
