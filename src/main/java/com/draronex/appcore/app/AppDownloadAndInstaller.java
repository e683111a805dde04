/*
 * Handles one app update at a time. download() queues a DownloadTaskManager task and records its
 * parameter in downloading. The download callbacks clear that field and either report FAILED or
 * save the parameter, now holding the APK path, to pending.json. install() streams the APK into a
 * PackageInstaller session on a worker thread. The session result returns as a statusAction
 * broadcast to a receiver registered just before commit, which opens the confirmation screen or
 * reports INSTALLED or FAILED. Each step reaches the listener through notifyState, on whichever
 * thread ran that step.
 */
package com.draronex.appcore.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.download.DownloaderBase;
import com.draronex.diagnostic.download.standalone.DownloadTaskManager;
import com.draronex.diagnostic.download.standalone.IDownloadTaskListener;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a new version of this app (MD5-checked) into files/app and hands the APK to the
 * system package installer, which asks the user to confirm. A downloaded APK that is not
 * installed yet is remembered (files/app/pending.json) as a delayed install.
 */
public class AppDownloadAndInstaller implements IDownloadTaskListener {
    private static final String TAG = "AppDownloadAndInstaller";
    private static final String SERVICE_NAME = "AppDownloadAndInstaller";

    public interface IAppDownloadAndInstallerListener {
        void onDownloadAndInstallAppStateChanged(AppDownloadAndInstallState state);
    }

    private final Context context;
    private final IAppDownloadAndInstallerListener listener;
    /**
     * This object is the task manager's listener, so the onDownload methods below are its
     * callbacks.
     */
    private final DownloadTaskManager downloads;
    private final File dir;
    /**
     * An action unique to this package, used both in the session's PendingIntent and in the
     * receiver's filter, so the two always match.
     */
    private final String statusAction;
    /**
     * The parameter of the running download. While it is non-null, download() refuses a second
     * one. It is set and cleared under this object's lock.
     */
    private DownloadAndInstallParameter downloading;
    /**
     * The APK path and reboot flag parked while the install grant is missing, so a later
     * install(null, ...) can resume them.
     */
    private String waitingApk;
    private boolean waitingReboot;
    /**
     * Only one receiver is held; each commit replaces the previous one.
     */
    private BroadcastReceiver statusReceiver;

    public AppDownloadAndInstaller(Context context, IAppDownloadAndInstallerListener listener) {
        this.context = context;
        this.listener = listener;
        this.downloads = new DownloadTaskManager(this);
        this.dir = new File(context.getFilesDir(), "app");
        this.statusAction = context.getPackageName() + ".APP_INSTALL_STATUS";
    }

    /** Starts the download; false when there is no URL or a download is running. */
    public synchronized boolean download(DownloadAndInstallParameter parameter) {
        if (parameter == null || TextUtils.isEmpty(parameter.getUrl()) || downloading != null) {
            return false;
        }
        DownloadParameter p = new DownloadParameter();
        p.setServiceName(SERVICE_NAME);
        p.setTargetDir(dir.getPath());
        p.setUrls(new String[]{parameter.getUrl()});
        p.setShowProgress(true);
        // The checksum is keyed by the URL, which is the task's only URL.
        if (!TextUtils.isEmpty(parameter.getMd5())) {
            p.setMD5(parameter.getUrl(), parameter.getMd5());
        }
        // When the task manager refuses the task, downloading stays null, so a new attempt remains
        // possible.
        if (!downloads.addTask(p)) {
            return false;
        }
        // download() holds the lock here, so onDownloadCompleted cannot clear this field before it
        // is set.
        downloading = parameter;
        notifyState(AppDownloadAndInstallState.DOWNLOADING, 0, 0, null, parameter);
        return true;
    }

    /**
     * True when an APK of a newer version than the running one was downloaded earlier and waits to
     * be installed; the listener then gets its DOWNLOADED state again. A stale record is removed.
     */
    public boolean checkDelayInstall() {
        DownloadAndInstallParameter pending = readPending();
        if (pending == null) {
            return false;
        }
        // A null version never counts as newer. For example, pending version 42 against running
        // version 41 is newer; 41 against 41 is not, and that record is discarded.
        boolean newer = pending.getVersion() != null && pending.getVersion() > AppUtils.getVersionCode(context);
        if (!newer || TextUtils.isEmpty(pending.getLocalFile()) || !new File(pending.getLocalFile()).isFile()) {
            // Both the stale APK and its record are removed, so later calls do not repeat this
            // check.
            if (!TextUtils.isEmpty(pending.getLocalFile())) {
                FileUtils.deleteFile(pending.getLocalFile());
            }
            FileUtils.deleteFile(pendingFile().getPath());
            return false;
        }
        notifyState(AppDownloadAndInstallState.DOWNLOADED, 100, 0, null, pending);
        return true;
    }

    /**
     * Installs the APK through the system installer. A null path installs the APK that waited for
     * the install permission, else the delayed one. Without the permission (API 26+) the APK is
     * kept until it is called again. reboot asks for a device restart once the install succeeded
     * (only a privileged build may do that).
     */
    public synchronized boolean install(String apkPath, boolean reboot) {
        // The fallback order is: first the APK parked for the grant, with its reboot flag OR-ed
        // in, then the path stored in pending.json.
        if (apkPath == null) {
            apkPath = waitingApk;
            reboot = reboot || waitingReboot;
            if (apkPath == null) {
                DownloadAndInstallParameter pending = readPending();
                apkPath = pending == null ? null : pending.getLocalFile();
            }
        }
        if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return false;
        }
        // From API 26 an app needs the install-packages grant. Without it the path is parked, and
        // WAIT_PERMISSION lets the listener obtain the grant and call install again.
        if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
            waitingApk = apkPath;
            waitingReboot = reboot;
            notifyState(AppDownloadAndInstallState.WAIT_PERMISSION, 100, 0, null, stateParameter(apkPath));
            return false;
        }
        // These are cleared before the thread starts, so a repeated install(null) does not pick up
        // this APK again.
        waitingApk = null;
        waitingReboot = false;
        final String apk = apkPath;
        final boolean restart = reboot;
        // Copying into a session can take a while, so it runs off the caller's thread; true only
        // means the install was started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                commitSession(apk, restart);
            }
        }, TAG).start();
        return true;
    }

    /**
     * Streams the APK into a full-install session, registers the status receiver and commits; the
     * system then reports through the statusAction broadcast. Any I/O or runtime failure abandons
     * the session and reports FAILED with code 10141.
     */
    private void commitSession(String apk, boolean reboot) {
        DownloadAndInstallParameter parameter = stateParameter(apk);
        notifyState(AppDownloadAndInstallState.INSTALLING, 100, 0, null, parameter);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.Session session = null;
        try {
            int id = installer.createSession(new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL));
            session = installer.openSession(id);
            File file = new File(apk);
            InputStream in = new FileInputStream(file);
            OutputStream out = session.openWrite("app.apk", 0, file.length());
            try {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                // fsync makes the written bytes durable before the streams close and the session
                // is committed.
                session.fsync(out);
            } finally {
                in.close();
                out.close();
            }
            // The receiver is registered before commit, so the result broadcast cannot arrive
            // while no receiver is listening.
            registerStatusReceiver(parameter, reboot);
            // From API 31 a PendingIntent must declare its mutability. It is mutable here so the
            // installer can add its status extras to the intent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            Intent status = new Intent(statusAction).setPackage(context.getPackageName());
            // The session id serves as the request code, so each session gets its own
            // PendingIntent.
            session.commit(PendingIntent.getBroadcast(context, id, status, flags).getIntentSender());
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot install " + apk, e);
            if (session != null) {
                session.abandon();
            }
            notifyState(AppDownloadAndInstallState.FAILED, 100, 10141, e.getMessage(), parameter);
        } finally {
            // The session handle is closed after both commit and abandon, since neither path needs
            // it afterwards.
            if (session != null) {
                session.close();
            }
        }
    }

    /**
     * Any earlier receiver is replaced, so only the last committed session's result is reported,
     * together with that session's parameter.
     */
    private synchronized void registerStatusReceiver(final DownloadAndInstallParameter parameter, final boolean reboot) {
        if (statusReceiver != null) {
            context.unregisterReceiver(statusReceiver);
        }
        statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // A broadcast without a status counts as a failure.
                int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
                // The installer wants the user to confirm. Its activity is started from a
                // non-activity context, which needs FLAG_ACTIVITY_NEW_TASK, and the final status
                // arrives later as another broadcast.
                if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                    Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (confirm != null) {
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    return;
                }
                if (status == PackageInstaller.STATUS_SUCCESS) {
                    // After a successful install the delayed-install record is no longer needed.
                    FileUtils.deleteFile(pendingFile().getPath());
                    notifyState(AppDownloadAndInstallState.INSTALLED, 100, 0, null, parameter);
                    if (reboot) {
                        reboot();
                    }
                } else {
                    notifyState(AppDownloadAndInstallState.FAILED, 100, 10141,
                            intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE), parameter);
                }
            }
        };
        IntentFilter filter = new IntentFilter(statusAction);
        // API 33 requires an export flag for receivers registered at runtime; this one is not
        // exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(statusReceiver, filter);
        }
    }

    private void reboot() {
        try {
            ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).reboot(null);
        } catch (RuntimeException e) {
            // A refused restart is only logged, because the install has already been reported as
            // INSTALLED.
            Log.w(TAG, "this build may not restart the device: " + e.getMessage());
        }
    }

    @Override
    public void onDownloadStart(DownloaderBase downloader, DownloadNotification notification) {
    }

    @Override
    public void onDownloadProgressChanged(DownloaderBase downloader, DownloadNotification notification) {
        // The field is read without the lock; null means the download has already ended, so late
        // progress is dropped.
        DownloadAndInstallParameter parameter = downloading;
        if (parameter != null) {
            notifyState(AppDownloadAndInstallState.DOWNLOADING, notification.getProgress(), 0, null, parameter);
        }
    }

    @Override
    public void onDownloadCompleted(DownloaderBase downloader, DownloadNotification notification) {
        DownloadAndInstallParameter parameter;
        // The field is taken and cleared under the lock, so only the first of the two completion
        // callbacks reports the end; the other finds null.
        synchronized (this) {
            parameter = downloading;
            downloading = null;
        }
        if (parameter == null) {
            return;
        }
        if (notification.isHasError() || notification.isCanceled()) {
            // A download that failed or was cancelled without its own code reports 20006.
            int code = notification.getErrorCode() != 0 ? notification.getErrorCode() : 20006;
            notifyState(AppDownloadAndInstallState.FAILED, notification.getProgress(), code,
                    notification.getErrorText(), parameter);
            return;
        }
        parameter.setLocalFile(notification.getTargetPath());
        // The APK is still reported as DOWNLOADED when pending.json cannot be written;
        // checkDelayInstall just cannot find it again later.
        if (!writePending(parameter)) {
            Log.w(TAG, "the downloaded app is not remembered for a delayed install");
        }
        notifyState(AppDownloadAndInstallState.DOWNLOADED, 100, 0, null, parameter);
        // Installs at once, without reboot, only when automatic install is asked and not deferred;
        // otherwise the APK waits for install() or checkDelayInstall.
        if (parameter.isInstallAutomatically() && !parameter.isInstallNextTime()) {
            install(parameter.getLocalFile(), false);
        }
    }

    /** A task that ended without reporting its file (it broke off) counts as a failed download. */
    @Override
    public void onDownloadTaskCompleted(DownloaderBase downloader) {
        DownloadAndInstallParameter parameter;
        synchronized (this) {
            parameter = downloading;
            downloading = null;
        }
        if (parameter != null) {
            notifyState(AppDownloadAndInstallState.FAILED, 0, 20006, "download failed", parameter);
        }
    }

    /**
     * Uses the stored record when it describes this APK, so the listener gets its version and URL;
     * otherwise it returns a bare parameter holding only the path.
     */
    private DownloadAndInstallParameter stateParameter(String apk) {
        DownloadAndInstallParameter pending = readPending();
        if (pending == null || !apk.equals(pending.getLocalFile())) {
            pending = new DownloadAndInstallParameter();
            pending.setLocalFile(apk);
        }
        return pending;
    }

    private File pendingFile() {
        return new File(dir, "pending.json");
    }

    private DownloadAndInstallParameter readPending() {
        File file = pendingFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            // JSON that fails to parse with a runtime exception counts as no record.
            return JSON.parseObject(FileUtils.readAllText(file, "utf-8"), DownloadAndInstallParameter.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Overwrites any earlier record; false on an I/O error.
     */
    private boolean writePending(DownloadAndInstallParameter parameter) {
        try {
            FileUtils.createDir(dir.getPath());
            OutputStream out = new java.io.FileOutputStream(pendingFile());
            try {
                out.write(JSON.toJSONString(parameter).getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void notifyState(String state, int progress, int errorCode, String errorText,
                             DownloadAndInstallParameter parameter) {
        // Without a listener the state is dropped; each call otherwise builds a new state object.
        if (listener != null) {
            listener.onDownloadAndInstallAppStateChanged(
                    new AppDownloadAndInstallState(state, progress, errorCode, errorText, parameter));
        }
    }
}
