package com.draronex.appcore.session;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.dcloud.NetPadCloudAuthService;
import com.draronex.dcloud.models.LoginServiceParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.UserProfile;

/**
 * The cloud session of this device. A login signs in with the device's serial number, device ID
 * and culture; a successful one becomes the current session and the environment's user. Every
 * login, failed or not, is reported to the listener.
 */
public class SessionManager {

    public interface ISessionManagerListener {
        void loginCompleted(OperatingResult<LoginServiceResult> result);
    }

    /** The login request with the serial number the pad cloud expects beside the client ID. */
    static class LoginParameter extends LoginServiceParameter {
        public String SerialNo;
    }

    private final Context context;
    private final ApplicationEnvironment environment;
    private final NetPadCloudAuthService service;
    private final ISessionManagerListener listener;
    private volatile OperatingResult<LoginServiceResult> currentSession;

    public SessionManager(Context context, ApplicationEnvironment environment, String cloudServiceUri,
                          ISessionManagerListener listener) {
        this.context = context;
        this.environment = environment;
        this.service = new NetPadCloudAuthService(cloudServiceUri);
        this.listener = listener;
    }

    /** The last successful login, or null while there was none. */
    public OperatingResult<LoginServiceResult> getCurrentSession() {
        return currentSession;
    }

    /** Reports the current session again when there is one, else logs in. */
    public void login() {
        OperatingResult<LoginServiceResult> session = currentSession;
        if (session != null) {
            notifyLogin(session);
        } else {
            forceLogin();
        }
    }

    /**
     * Logs in anew (after a culture or contact change). A failed login leaves the previous session
     * in place. Runs on the calling thread.
     */
    public synchronized void forceLogin() {
        UserProfile user = environment.getSettings().getUserProfile();
        LoginParameter parameter = new LoginParameter();
        parameter.SerialNo = firstNonEmpty(DeviceCompat.getSerialNo(context), user.getSerialNo());
        parameter.ClientID = firstNonEmpty(DeviceCompat.getDeviceID(context), user.getDeviceID());
        parameter.CultureInfo = user.getCulture();
        parameter.NetworkTag = "NORMAL";
        OperatingResult<LoginServiceResult> result = service.login(parameter);
        if (result != null && result.ErrorCode == 0 && result.Result != null
                && !TextUtils.isEmpty(result.Result.SessionID)) {
            currentSession = result;
            environment.setUser(result.Result);
        }
        notifyLogin(result);
    }

    private void notifyLogin(OperatingResult<LoginServiceResult> result) {
        if (listener != null) {
            listener.loginCompleted(result);
        }
    }

    private static String firstNonEmpty(String a, String b) {
        return TextUtils.isEmpty(a) ? b : a;
    }
}
