package com.draronex.appcore;

import android.content.Context;

import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the pad cloud (GetUpdateList, base = the model profile's cloudPadServiceUri) for the newest
 * version of every diagnostic package bound to this device, and hands a successful list to the
 * updater manager, which compares it with the installed packages. One check runs at a time, on its
 * own thread.
 */
public class DiagnosticPackageUpdater {

    public interface IDiagnosticPackageUpdaterListener {
        /** The cloud's answer (ErrorCode 0 on success), or null when there was none. */
        void checkDiagnosticCompleted(OperatingResult<List<UpdateSoftWithSecurity>> result);
    }

    private final Context context;
    private final ApplicationEnvironment environment;
    private final DiagnosticPackageUpdaterManager manager;
    private final IDiagnosticPackageUpdaterListener listener;
    private final AtomicBoolean checking = new AtomicBoolean(false);

    public DiagnosticPackageUpdater(Context context, ApplicationEnvironment environment,
                                    DiagnosticPackageUpdaterManager manager, IDiagnosticPackageUpdaterListener listener) {
        this.context = context;
        this.environment = environment;
        this.manager = manager;
        this.listener = listener;
    }

    /** Starts a check; returns false when one is already running. */
    public boolean checkNewVersion() {
        if (!checking.compareAndSet(false, true)) {
            return false;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                OperatingResult<List<UpdateSoftWithSecurity>> result;
                try {
                    AppCloudService service = new AppCloudService(
                            environment.getSettings().getModelProfile().getCloudPadServiceUri());
                    result = service.getUpdateList(buildParameter());
                } finally {
                    checking.set(false);
                }
                if (listener != null) {
                    listener.checkDiagnosticCompleted(result);
                }
                if (result != null && result.ErrorCode == 0) {
                    manager.prepare(result.Result == null ? new ArrayList<UpdateSoftWithSecurity>() : result.Result);
                }
            }
        }, "DiagnosticPackageUpdater").start();
        return true;
    }

    private GetUpdateListParameter buildParameter() {
        GetUpdateListParameter p = new GetUpdateListParameter();
        LoginServiceResult user = environment.getUser();
        String culture = environment.getSettings().getUserProfile().getCulture();
        p.SessionID = user == null ? null : user.SessionID;
        p.CultureInfo = culture;
        p.LanguageCode = culture;
        p.NumPerCode = 1;
        p.ProductSN = DeviceCompat.getSerialNo(context);
        return p;
    }
}
