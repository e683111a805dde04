package com.draronex.appcore;

import android.content.Context;

import com.draronex.dcloud.UICloudService;
import com.draronex.dcloud.models.CheckUIParameter;
import com.draronex.dcloud.models.StateResult;
import com.draronex.dcloud.models.UIVersionModel;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Asks the UI cloud (dev/ui, base = the model profile's vciCheckingVerUri) for the newest web UI
 * package. The check runs on its own thread; one runs at a time.
 */
public class UIPackageUpdater {
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    public interface IUIPackageUpdaterListener {
        /** The cloud's answer ({url, ver}), or null when there was none. */
        void checkUICompleted(StateResult<UIVersionModel> result);
    }

    private final Context context;
    private final ApplicationSettings settings;
    private final UICloudService service;
    private final IUIPackageUpdaterListener listener;
    private final AtomicBoolean checking = new AtomicBoolean(false);

    public UIPackageUpdater(Context context, ApplicationSettings settings, String cloudServiceUri,
                            IUIPackageUpdaterListener listener) {
        this.context = context;
        this.settings = settings;
        this.service = new UICloudService(cloudServiceUri);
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
                CheckUIParameter p = new CheckUIParameter();
                p.sno = DeviceCompat.getSerialNo(context);
                p.model = DeviceCompat.getModel(context);
                p.hwid = DeviceCompat.getDeviceID(context);
                p.osv = DeviceCompat.getProductVersion();
                p.characters = settings.getUserProfile().getCulture();
                StateResult<UIVersionModel> result;
                try {
                    result = service.checkUI(p, CONNECTION_TIMEOUT, READ_TIMEOUT);
                } finally {
                    checking.set(false);
                }
                if (listener != null) {
                    listener.checkUICompleted(result);
                }
            }
        }, "UIPackageUpdater").start();
        return true;
    }
}
