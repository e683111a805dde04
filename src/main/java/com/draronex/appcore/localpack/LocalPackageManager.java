package com.draronex.appcore.localpack;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.draronex.diagnostic.dpack.cache.CompatablePackageCache;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import java.io.File;

/**
 * Takes over the packages that the legacy app installed on external storage
 * (<ext>/Diagnosis/Vehicles): the package manager registers them where they are (a copy install
 * of the legacy root onto itself), once; the installer marks the legacy cache with a ".flag"
 * file when done. Needs read access to external storage (all-files access from Android 11).
 */
public class LocalPackageManager extends ScheduleMachine {
    private static final int MSG_SCAN = 1;
    /** The installer's code for a copy install that could not run. */
    private static final int ERROR_COPY_INSTALL = 10155;

    public interface ILocalPackageManagerListener {
        void onLocalPackageCopyInstallStateChanged(LocalPackageManageEvent event);
    }

    /** event: "COPY_INSTALL_START" or "COPY_INSTALL_STOP"; errorCode 0 means none. */
    public static class LocalPackageManageEvent {
        private final String event;
        private final String copySource;
        private final int errorCode;

        LocalPackageManageEvent(String event, String copySource, int errorCode) {
            this.event = event;
            this.copySource = copySource;
            this.errorCode = errorCode;
        }

        public String getEvent() {
            return event;
        }

        public String getCopySource() {
            return copySource;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    private final Context context;
    private final DiagnosticPackageManager packageManager;
    private final ILocalPackageManagerListener listener;
    /** The source of the copy install under way, or null. */
    private volatile String pendingSource;
    /** Set once the take-over ran in this process (the installer writes its flag only after the event). */
    private boolean takenOver;

    public LocalPackageManager(Context context, DiagnosticPackageManager packageManager,
                               ILocalPackageManagerListener listener) {
        super("LocalPackMgr");
        this.context = context;
        this.packageManager = packageManager;
        this.listener = listener;
        // registered for good here: the installer must not see its listeners change during an event
        packageManager.addListener(new IDiagnosticPackageInstallerListener() {
            @Override
            public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                String source = pendingSource;
                if (source != null && "COMPLETED".equals(args.getActionStatus()) && source.equals(args.getUri())) {
                    pendingSource = null;
                    notifyEvent("COPY_INSTALL_STOP", source, args.getErrorCode());
                }
            }

            @Override
            public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
            }
        });
    }

    /** Queues the scan on this manager's thread, starting the manager when needed. */
    public void scanLegacyAppInstalledPackagesIfNecessary() {
        start();
        Handler handler = getScheduleHandlerIfAvailable();
        if (handler != null) {
            handler.sendEmptyMessage(MSG_SCAN);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what == MSG_SCAN) {
            scan();
        }
    }

    private void scan() {
        String root = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context);
        String source = root.substring(0, root.length() - "/Vehicles".length());
        String[] legacy = new File(root).list();
        IPackageCache cache = packageManager.getPackageCache();
        File flag = cache instanceof CompatablePackageCache
                ? new File(((CompatablePackageCache) cache).getStorageFileFullPath().replace(".json", ".flag")) : null;
        if (takenOver || legacy == null || legacy.length == 0 || flag == null || flag.exists()) {
            return;
        }
        Log.d(TAG, "taking over legacy packages in " + root);
        takenOver = true;
        pendingSource = source;
        notifyEvent("COPY_INSTALL_START", source, 0);
        if (!packageManager.install("SchemaV1://" + source, root, false, "")) {
            pendingSource = null;
            takenOver = false;
            notifyEvent("COPY_INSTALL_STOP", source, ERROR_COPY_INSTALL);
        }
    }

    private void notifyEvent(String event, String source, int errorCode) {
        listener.onLocalPackageCopyInstallStateChanged(new LocalPackageManageEvent(event, source, errorCode));
    }
}
