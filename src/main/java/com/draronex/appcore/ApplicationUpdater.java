/*
 * Sends a CheckAppVersion request to the cloud on a new thread, one request at a time.
 * checkNewVersion claims the atomic flag. The worker builds the request from the signed-in
 * session, the culture and the device identity, then calls the service and clears the flag. It
 * hands the filtered result to the listener on that same worker thread.
 */
package com.draronex.appcore;

import android.content.Context;

import com.draronex.dcloud.models.CheckAppVersionServiceResult;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationEnvironment;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the pad cloud (CheckAppVersion) whether a newer version of this app is published. The
 * check runs on its own thread; one runs at a time.
 */
public class ApplicationUpdater {

    public interface IApplicationUpdaterListener {
        /** The cloud's answer, or null when there was none or it carried no version result. */
        void checkApplicationCompleted(OperatingResult<CheckAppVersionServiceResult> result);
    }

    private final Context context;
    private final ApplicationEnvironment environment;
    private final AppCloudService service;
    private final IApplicationUpdaterListener listener;
    private final AtomicBoolean checking = new AtomicBoolean(false);

    public ApplicationUpdater(Context context, ApplicationEnvironment environment, String cloudServiceUri,
                              IApplicationUpdaterListener listener) {
        this.context = context;
        this.environment = environment;
        this.service = new AppCloudService(cloudServiceUri);
        this.listener = listener;
    }

    /** Starts a check; returns false when one is already running. */
    public boolean checkNewVersion() {
        // Only the caller that flips the flag from false to true starts a thread. Concurrent
        // callers get false at once.
        if (!checking.compareAndSet(false, true)) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                OperatingResult<CheckAppVersionServiceResult> result;
                try {
                    // The finally block clears the flag even when building the request or calling
                    // the service throws. In that case the exception ends the thread before the
                    // listener is reached.
                    result = service.checkAppVersion(buildParameter());
                } finally {
                    // The flag is cleared before the listener runs, so the listener may start a
                    // new check from inside its callback.
                    checking.set(false);
                }
                // A result is passed on only when ErrorCode is 0 and Result is set. For example,
                // ErrorCode 5, or ErrorCode 0 with a null Result, both reach the listener as null.
                if (result != null && (result.ErrorCode != 0 || result.Result == null)) {
                    result = null;
                }
                if (listener != null) {
                    listener.checkApplicationCompleted(result);
                }
            }
        }, "ApplicationUpdater").start();
        return true;
    }

    private AppCloudService.CheckAppVersionParameter buildParameter() {
        AppCloudService.CheckAppVersionParameter p = new AppCloudService.CheckAppVersionParameter();
        LoginServiceResult user = environment.getUser();
        // With nobody signed in, the request is sent with a null SessionID rather than skipped.
        p.SessionID = user == null ? null : user.SessionID;
        p.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        p.VersionCode = AppUtils.getVersionCode(context);
        p.PackageName = context.getPackageName();
        p.SerialNo = DeviceCompat.getSerialNo(context);
        p.Model = DeviceCompat.getModel(context);
        return p;
    }
}
