package com.draronex.appcore.localvin;

import android.text.TextUtils;

import com.draronex.appcore.report.ReportCloudService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import java.io.Serializable;

/**
 * Reports scanned VINs to the pad cloud (ReportVIN, with the session it was made with), one
 * thread per upload; the listener hears the outcome of each.
 */
public class VINUploader {
    /** ErrorCode when the cloud gave no answer. */
    public static final int ERR_NO_ANSWER = 20001;

    public interface IVINUploaderListener {
        void onVINUploaderStateChanged(VINUploaderState notification);
    }

    /** Outcome of one upload: errorCode 0 when the cloud took the VIN, else the cloud's code. */
    public static class VINUploaderState implements Serializable {
        public int errorCode;
        public String errorText;
    }

    private final ApplicationEnvironmentBuilder builder;
    private final String sessionId;
    private final IVINUploaderListener listener;

    public VINUploader(ApplicationEnvironmentBuilder builder, String sessionId, IVINUploaderListener listener) {
        this.builder = builder;
        this.sessionId = sessionId;
        this.listener = listener;
    }

    /**
     * Starts the upload of parameter.VIN. A parameter without SessionID takes the uploader's.
     *
     * @return false when there is no VIN, no session or no environment; nothing is reported then
     */
    public boolean upload(final ReportVINServiceParameter parameter) {
        final ApplicationEnvironment environment = builder.getEnvironment();
        if (parameter == null || TextUtils.isEmpty(parameter.VIN) || environment == null) {
            return false;
        }
        if (TextUtils.isEmpty(parameter.SessionID)) {
            parameter.SessionID = sessionId;
        }
        if (TextUtils.isEmpty(parameter.SessionID)) {
            return false;
        }
        final ReportCloudService service = new ReportCloudService(environment.getSettings().getModelProfile().getCloudPadServiceUri());
        new Thread(new Runnable() {
            @Override
            public void run() {
                OperatingResult<Object> result = service.reportVIN(parameter);
                VINUploaderState state = new VINUploaderState();
                if (result == null) {
                    state.errorCode = ERR_NO_ANSWER;
                    state.errorText = "ERR_CLOUD_CONNECTION_LOST";
                } else {
                    state.errorCode = result.ErrorCode;
                    state.errorText = result.Message;
                }
                if (listener != null) {
                    listener.onVINUploaderStateChanged(state);
                }
            }
        }, "VINUploader").start();
        return true;
    }
}
