/*
 * Sends the pad cloud's sign-in, account activation, contact-check and object-download
 * authorisation calls. Each call goes through the inherited doInvoke with the method name, the
 * parameter object and a TypeReference of the OperatingResult envelope to parse the reply into.
 * All six share one connection and one read timeout. Login, activation and GetAuthInfo hand back
 * doInvoke's result as it is, while the three contact checks pass it through answered first.
 */
package com.draronex.dcloud;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.models.ActivateParameter;
import com.draronex.dcloud.models.ActivateServiceResult;
import com.draronex.dcloud.models.EmailCheckParmeter;
import com.draronex.dcloud.models.GetAuthFileParameter;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OSSBaseModel;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.PhoneCheckCodeParameter;
import com.draronex.dcloud.models.ValidateContactWayParameter;

/**
 * Sign-in, activation, contact checks and object-store authorisation of the pad cloud.
 */
public class NetPadCloudAuthService extends NetPadCloudService {

    /** ErrorCode of a call that got no answer. */
    public static final int ERR_NO_ANSWER = 10001;

    /**
     * Milliseconds, as the 1000 factor shows: 10 s to connect and 30 s to read the reply, used by
     * every call here where several other services pass 0, 0.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public NetPadCloudAuthService(String uri) {
        super(uri);
    }

    /**
     * Not wrapped in answered, so a call that got no answer reaches the caller as null; check for
     * it before reading ErrorCode.
     */
    public OperatingResult<LoginServiceResult> login(LoginServiceParameter parameter) {
        return doInvoke("Login", parameter,
                new TypeReference<OperatingResult<LoginServiceResult>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    public OperatingResult<ActivateServiceResult> activateAccount(ActivateParameter parameter) {
        return doInvoke("ActivateAccount", parameter,
                new TypeReference<OperatingResult<ActivateServiceResult>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    /**
     * Asks for a signed download URL of one object (Result.Data.url).
     */
    public OperatingResult<OSSBaseModel> getAuthInfo(GetAuthFileParameter parameter) {
        return doInvoke("GetAuthInfo", parameter,
                new TypeReference<OperatingResult<OSSBaseModel>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    /**
     * The contact checks never return null: a call without an answer gives ErrorCode
     * ERR_NO_ANSWER, because their callers read the result unchecked.
     */
    public OperatingResult<String> SendPhoneCheckCode(PhoneCheckCodeParameter parameter) {
        return answered(doInvoke("SendPhoneCheckCode", parameter,
                new TypeReference<OperatingResult<String>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT));
    }

    public OperatingResult<String> SendEmailCheckCode(EmailCheckParmeter parameter) {
        return answered(doInvoke("SendEmailCheckCode", parameter,
                new TypeReference<OperatingResult<String>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT));
    }

    public OperatingResult<String> ValidateContactWay(ValidateContactWayParameter parameter) {
        return answered(doInvoke("ValidateContactWay", parameter,
                new TypeReference<OperatingResult<String>>() {
                }, CONNECTION_TIMEOUT, READ_TIMEOUT));
    }

    /**
     * Builds a fresh OperatingResult only when result is null, so a real reply, even one carrying
     * the server's own error code, passes back unchanged; the built one sets only ErrorCode and
     * Message.
     */
    private static <T> OperatingResult<T> answered(OperatingResult<T> result) {
        if (result == null) {
            result = new OperatingResult<>();
            result.ErrorCode = ERR_NO_ANSWER;
            result.Message = "call service failed, please check your network.";
        }
        return result;
    }
}
