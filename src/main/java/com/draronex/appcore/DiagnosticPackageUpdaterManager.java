/*
 * Keeps one RemotePackageState per package id of the cloud's update list and moves it through a
 * small state machine. evaluate sets the resting states from the package cache. A start marks the
 * package WAITING and sends a request to the download service, whose notifications move it to
 * DOWNLOADING and then INSTALLING. The installer's completion event returns it to a resting state
 * or FAILED, and the two service listeners registered in the constructor are the only way those
 * events arrive. The manager's monitor guards the state map and the upgrade cache, each state
 * object locks its own fields, and download, install and listener calls are made after the
 * manager's lock is released.
 */
package com.draronex.appcore;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.dpack.InstallerUserState;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientListener;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.InstallUserData;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadServiceClient;
import com.draronex.settings.ApplicationEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the state of every package of the cloud's update list against the installed packages,
 * and downloads (through the download service) and installs (through the package manager) the
 * ones the user picks. Per-package progress reaches the listener only while the upgrade list is
 * shown (careUpgradeState); changes of state always do.
 */
public class DiagnosticPackageUpdaterManager {
    /**
     * Set on every download request and compared with each notification's service name, so
     * notifications for other users of the shared download service are ignored.
     */
    private static final String SERVICE_NAME = "DiagnosticPackageUpdaterManager";

    /**
     * NOT_INSTALLED, UPGRADABLE and LATEST are the resting states evaluate sets. WAITING,
     * DOWNLOADING and INSTALLING are the active ones that prepare keeps and reset cancels. FAILED
     * is resting but can be started again, like NOT_INSTALLED and UPGRADABLE.
     */
    private static final String NOT_INSTALLED = "NOT_INSTALLED";
    private static final String UPGRADABLE = "UPGRADABLE";
    private static final String LATEST = "LATEST";
    private static final String WAITING = "WAITING";
    private static final String DOWNLOADING = "DOWNLOADING";
    private static final String INSTALLING = "INSTALLING";
    private static final String FAILED = "FAILED";

    /** The download service refused the request (the downloader's own codes are 30000-30004). */
    private static final int ERROR_DOWNLOAD = 30000;
    /** The installer's code for a failed install. */
    private static final int ERROR_INSTALL = 2;

    /**
     * updaterStateChange carries one package from notifyChange. updaterBatchStateChange carries
     * the packages of startAll, reevaluate and careUpgradeState. updaterStateListPrepared carries
     * the whole new list after prepare.
     */
    public interface IDiagnosticPackageUpdaterManagerListener {
        void updaterStateChange(RemotePackageState state);

        void updaterBatchStateChange(List<RemotePackageState> states);

        void updaterStateListPrepared(List<RemotePackageState> states);
    }

    /**
     * One package of the update list: the cloud's entry, the installed version (null when not
     * installed) and where its update stands.
     */
    public static class RemotePackageState {
        /**
         * Fixed for the life of the object; because prepare carries an active object over, a
         * package in mid-update keeps its earlier entry even when the new list has another
         * version.
         */
        private final UpdateSoftWithSecurity soft;
        private String localVersion;
        private String state;
        private int progress;
        private int errorCode;

        RemotePackageState(UpdateSoftWithSecurity soft) {
            this.soft = soft;
        }

        /**
         * The three fields are written together under the object's lock, so toJsonString never
         * pairs a new state with an old progress or error code.
         */
        private synchronized void set(String state, int progress, int errorCode) {
            this.state = state;
            this.progress = progress;
            this.errorCode = errorCode;
        }

        private synchronized boolean is(String value) {
            return value.equals(state);
        }

        private synchronized boolean isActive() {
            return WAITING.equals(state) || DOWNLOADING.equals(state) || INSTALLING.equals(state);
        }

        /**
         * LATEST is neither active nor in need of work, so a package already at the cloud version
         * is skipped by downloadAndInstall and by startAll.
         */
        private synchronized boolean needsWork() {
            return NOT_INSTALLED.equals(state) || UPGRADABLE.equals(state) || FAILED.equals(state);
        }

        /**
         * The entry's path, or nothing when it is null, followed by the file name; the same string
         * goes to download and to cancel, so it names the download both times.
         */
        private String url() {
            return (soft.FilePath == null ? "" : soft.FilePath) + soft.FileName;
        }

        public synchronized String toJsonString() {
            // The ordered JSONObject keeps keys in the order they are put; addTime is the value of
            // getTime(), or null when the entry has none.
            JSONObject o = new JSONObject(true);
            o.put("id", soft.CodeNo);
            o.put("text", soft.SelName);
            o.put("category", soft.CategoryName);
            o.put("version", soft.Version);
            o.put("localVersion", localVersion);
            o.put("state", state);
            o.put("progress", progress);
            o.put("errorCode", errorCode);
            o.put("desc", soft.Desc);
            o.put("addTime", soft.AddTime == null ? null : soft.AddTime.getTime());
            return o.toJSONString();
        }

        /**
         * A null or empty list gives "[]"; otherwise the toJsonString results are joined with
         * commas.
         */
        public static String toArrayString(List<RemotePackageState> states) {
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; states != null && i < states.size(); i++) {
                sb.append(i == 0 ? "" : ",").append(states.get(i).toJsonString());
            }
            return sb.append(']').toString();
        }
    }

    private final Context context;
    private final ApplicationEnvironment environment;
    private final DiagnosticPackageManager packageManager;
    private final DownloadServiceClient downloadService;
    private final IDiagnosticPackageUpdaterManagerListener listener;
    private final String downloadDir;
    /**
     * Keyed by package id; the order follows the cloud list as rebuilt by prepare, and
     * getRemotePackageStates returns that order.
     */
    private final Map<String, RemotePackageState> states = new LinkedHashMap<String, RemotePackageState>();
    /**
     * Ids that evaluate treats as not installed whatever the package cache holds; filled by
     * addPackageToUpgradeCache and cleared per id by a successful install.
     */
    private final Set<String> upgradeCache = new HashSet<String>();
    /**
     * Read by notifyChange without the lock.
     */
    private volatile boolean careState;

    public DiagnosticPackageUpdaterManager(Context context, ApplicationEnvironment environment,
                                           DiagnosticPackageManager packageManager, DownloadServiceClient downloadService,
                                           IDiagnosticPackageUpdaterManagerListener listener) {
        this.context = context;
        this.environment = environment;
        this.packageManager = packageManager;
        this.downloadService = downloadService;
        this.listener = listener;
        this.downloadDir = context.getFilesDir().getPath() + "/dpack_download";
        // Every notification of the download service arrives here; onDownloadNotification drops
        // those not tagged with SERVICE_NAME.
        downloadService.addListener(new IServiceClientListener() {
            @Override
            public void onServiceConnected(ClientBaseImpl<?, ?> client) {
            }

            @Override
            public void onServiceDisconnected(ClientBaseImpl<?, ?> client) {
            }

            @Override
            public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notification) {
                if (notification instanceof DownloadNotification) {
                    onDownloadNotification((DownloadNotification) notification);
                }
            }
        });
        // An uninstall re-reads the affected packages, whose ids may be joined by commas.
        packageManager.addListener(new IDiagnosticPackageInstallerListener() {
            @Override
            public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                onInstallCompleted(args);
            }

            @Override
            public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                reevaluate(args.getId());
            }
        });
    }

    /**
     * Takes a new update list from the cloud. Packages being downloaded or installed keep their
     * state; when the user asked for automatic updates, the installed packages with a newer
     * version start updating.
     */
    void prepare(List<UpdateSoftWithSecurity> softs) {
        List<RemotePackageState> prepared;
        synchronized (this) {
            // A fresh map is built and swapped in, so packages missing from the new list drop out.
            // Null entries, entries without an id and repeats of an earlier id are skipped, so the
            // first entry for an id wins.
            Map<String, RemotePackageState> next = new LinkedHashMap<String, RemotePackageState>();
            for (UpdateSoftWithSecurity soft : softs) {
                if (soft == null || TextUtils.isEmpty(soft.CodeNo) || next.containsKey(soft.CodeNo)) {
                    continue;
                }
                RemotePackageState old = states.get(soft.CodeNo);
                // An active object is carried over so its running download or install still finds
                // it by id; every other package gets a new object evaluated against the installed
                // version.
                RemotePackageState s = old != null && old.isActive() ? old : new RemotePackageState(soft);
                if (s != old) {
                    evaluate(s);
                }
                next.put(soft.CodeNo, s);
            }
            states.clear();
            states.putAll(next);
            prepared = new ArrayList<RemotePackageState>(states.values());
        }
        listener.updaterStateListPrepared(prepared);
        // Automatic updating starts only UPGRADABLE packages; packages that are not installed or
        // have FAILED wait for the user.
        if (environment.getSettings().getUserProfile().getAutoDownloadAndInstallAvailableNewPackages()) {
            startAll(true);
        }
    }

    /** Sets the local version and the resting state of a package that is not being updated. */
    private void evaluate(RemotePackageState s) {
        // An id in the upgrade cache counts as not installed even if the package cache still lists
        // it. Callers hold the manager's lock, which guards that set.
        DiagnosticPackageInfo local = upgradeCache.contains(s.soft.CodeNo) ? null
                : packageManager.getPackageCache().get(s.soft.CodeNo);
        String localVersion = local != null && local.isValid() ? local.getVersionName() : null;
        synchronized (s) {
            s.localVersion = localVersion;
            // Without a valid local package the state is NOT_INSTALLED. Otherwise it is UPGRADABLE
            // when MiscUtils.numericVersionCompare of the cloud version against the local one is
            // positive, and LATEST for zero or negative. Progress and error code are cleared.
            s.set(localVersion == null ? NOT_INSTALLED
                    : MiscUtils.numericVersionCompare(s.soft.Version, localVersion) > 0 ? UPGRADABLE : LATEST, 0, 0);
        }
    }

    public void downloadAndInstallAll() {
        startAll(false);
    }

    private void startAll(boolean upgradesOnly) {
        List<RemotePackageState> started = new ArrayList<RemotePackageState>();
        synchronized (this) {
            for (RemotePackageState s : states.values()) {
                // upgradesOnly picks only UPGRADABLE packages; otherwise every package that
                // needsWork is picked. Marking WAITING under the lock makes a concurrent
                // downloadAndInstall see the package as taken.
                if (upgradesOnly ? s.is(UPGRADABLE) : s.needsWork()) {
                    s.set(WAITING, 0, 0);
                    started.add(s);
                }
            }
        }
        if (started.isEmpty()) {
            return;
        }
        // Downloads are requested after the lock is released, and the batch is reported last, so
        // packages whose request was refused already show FAILED.
        for (RemotePackageState s : started) {
            startDownload(s);
        }
        listener.updaterBatchStateChange(started);
    }

    public void downloadAndInstall(String id) {
        RemotePackageState s;
        synchronized (this) {
            s = id == null ? null : states.get(id);
            if (s == null || !s.needsWork()) {
                return;
            }
            // Setting WAITING inside the lock makes a second call for the same id return at the
            // needsWork check.
            s.set(WAITING, 0, 0);
        }
        startDownload(s);
        notifyChange(s, true);
    }

    private void startDownload(RemotePackageState s) {
        DownloadParameter p = new DownloadParameter();
        p.setServiceName(SERVICE_NAME);
        p.setTargetDir(downloadDir);
        p.setUrls(new String[]{s.url()});
        // The package id travels as the request's user state and comes back on each notification,
        // which is how onDownloadNotification finds the package.
        p.setUserState(s.soft.CodeNo);
        p.setShowProgress(true);
        // A refused request marks the package FAILED with ERROR_DOWNLOAD and progress 0.
        if (!downloadService.download(p)) {
            s.set(FAILED, 0, ERROR_DOWNLOAD);
        }
    }

    /** Stops a waiting or running download; false when the package is not downloading. */
    public boolean downloadCancel(String id) {
        RemotePackageState s;
        synchronized (this) {
            s = id == null ? null : states.get(id);
            if (s == null || !(s.is(WAITING) || s.is(DOWNLOADING))) {
                return false;
            }
            // The state is reset before the cancel is sent, so any notification still coming from
            // this download fails the WAITING/DOWNLOADING check in onDownloadNotification and is
            // dropped.
            evaluate(s);
        }
        downloadService.cancel(s.url());
        notifyChange(s, true);
        return true;
    }

    private void onDownloadNotification(DownloadNotification n) {
        if (!SERVICE_NAME.equals(n.getServiceName())) {
            return;
        }
        RemotePackageState s;
        String archive = null;
        boolean transition = true;
        synchronized (this) {
            s = n.getUserState() == null ? null : states.get(n.getUserState());
            // a cancelled or reset package no longer waits for its download
            if (s == null || !(s.is(WAITING) || s.is(DOWNLOADING))) {
                return;
            }
            // Before END each notification is progress. Only the first one, from WAITING to
            // DOWNLOADING, counts as a transition; later ones reach the listener only while
            // careState is set.
            if (!"END".equals(n.getState())) {
                transition = !s.is(DOWNLOADING);
                s.set(DOWNLOADING, n.getProgress(), 0);
            } else if (n.isCanceled()) {
                evaluate(s);
            } else if (n.isHasError() || n.getErrorCode() != 0) {
                // Keeps the notification's error code, or ERROR_DOWNLOAD when it reports an error
                // with code 0.
                s.set(FAILED, n.getProgress(), n.getErrorCode() != 0 ? n.getErrorCode() : ERROR_DOWNLOAD);
            } else {
                // A finished download moves to INSTALLING at 100; the archive path is kept so the
                // install starts after the lock is released.
                s.set(INSTALLING, 100, 0);
                archive = n.getTargetPath();
            }
        }
        // The cloud entry is passed as the install's user data, and onInstallCompleted reads its
        // CodeNo back to find this package. An archive the installer refuses outright fails with
        // ERROR_INSTALL.
        if (archive != null && !packageManager.install(archive, installRoot(), false, userData(s.soft))) {
            s.set(FAILED, 100, ERROR_INSTALL);
        }
        notifyChange(s, transition);
    }

    private String installRoot() {
        // debug builds keep packages on external storage, like the local package installs
        return environment.isDebug() ? DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context)
                : DiagnosticPackageFileManager.getInstalledPackageRoot(context);
    }

    private static String userData(UpdateSoftWithSecurity soft) {
        InstallUserData data = new InstallUserData();
        data.CodeNo = soft.CodeNo;
        data.Version = soft.Version;
        data.CategoryName = soft.CategoryName;
        data.SelName = soft.SelName;
        InstallerUserState state = new InstallerUserState();
        state.setRemotePackageInfo(data);
        return state.toString();
    }

    private void onInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
        // Events whose status is not COMPLETED are ignored.
        if (!"COMPLETED".equals(args.getActionStatus())) {
            return;
        }
        InstallerUserState user = InstallerUserState.fromString(args.getUserData());
        RemotePackageState s;
        synchronized (this) {
            // Any successful install with an id clears it from the upgrade cache, even an install
            // this manager did not start, so evaluate reads the package cache for it again.
            if (args.getErrorCode() == 0 && args.getId() != null) {
                upgradeCache.remove(args.getId());
            }
            s = user == null || user.getRemotePackageInfo() == null ? null : states.get(user.getRemotePackageInfo().CodeNo);
            // Installs without this manager's user data, or for a package no longer INSTALLING
            // (reset or replaced list), stop here and their file is left in place.
            if (s == null || !s.is(INSTALLING)) {
                return;
            }
            // Success needs a zero error code and the installed package info, and evaluate then
            // reads the new local version. Any other outcome fails with the event's code, or
            // ERROR_INSTALL when that code is 0.
            if (args.getErrorCode() == 0 && args.getPackageInfo() != null) {
                evaluate(s);
            } else {
                s.set(FAILED, 100, args.getErrorCode() != 0 ? args.getErrorCode() : ERROR_INSTALL);
            }
        }
        // The file at the event's URI is deleted once the outcome is recorded, on success and on
        // failure.
        FileUtils.deleteFile(args.getUri());
        notifyChange(s, true);
    }

    /** Re-reads the installed version of idle packages (ids comma-separated). */
    private void reevaluate(String ids) {
        List<RemotePackageState> changed = new ArrayList<RemotePackageState>();
        synchronized (this) {
            // A null id list gives no ids. Active packages are skipped so a running update is not
            // overwritten, and only the packages re-evaluated are reported, in one batch.
            for (String id : ids == null ? new String[0] : ids.split(",")) {
                RemotePackageState s = states.get(id);
                if (s != null && !s.isActive()) {
                    evaluate(s);
                    changed.add(s);
                }
            }
        }
        if (!changed.isEmpty()) {
            listener.updaterBatchStateChange(changed);
        }
    }

    private void notifyChange(RemotePackageState s, boolean transition) {
        // A change of state always reaches the listener; plain progress does so only while the
        // upgrade list is shown.
        if (transition || careState) {
            listener.updaterStateChange(s);
        }
    }

    /**
     * A package was (or is being) removed: the update list offers it as not installed, whatever
     * the package cache still says, until it is installed again.
     */
    public void addPackageToUpgradeCache(String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }
        synchronized (this) {
            upgradeCache.add(id);
        }
        // After the id is added, an idle package in the list is re-evaluated and reported as
        // NOT_INSTALLED at once.
        reevaluate(id);
    }

    /**
     * Drops the held update list, so the next check asks the cloud again. While packages are being
     * updated only a forced reset drops it, cancelling their downloads.
     */
    public void reset(boolean force) {
        List<RemotePackageState> active = new ArrayList<RemotePackageState>();
        synchronized (this) {
            for (RemotePackageState s : states.values()) {
                if (s.isActive()) {
                    active.add(s);
                }
            }
            // Without force, any active package keeps the whole list and nothing is cancelled.
            // With force, the list is cleared first and the downloads cancelled after, so later
            // notifications and install events for those packages find no state and are dropped.
            if (!active.isEmpty() && !force) {
                return;
            }
            states.clear();
        }
        for (RemotePackageState s : active) {
            downloadService.cancel(s.url());
        }
    }

    /** True while a package of the list is waiting, downloading or installing. */
    public synchronized boolean isWorking() {
        for (RemotePackageState s : states.values()) {
            if (s.isActive()) {
                return true;
            }
        }
        return false;
    }

    public synchronized List<RemotePackageState> getRemotePackageStates() {
        // The list is a copy, so callers can iterate it while the map is rebuilt; the state
        // objects inside are shared and keep changing.
        return new ArrayList<RemotePackageState>(states.values());
    }

    /** The upgrade list is shown: it gets every state now, and the progress of each download. */
    public void careUpgradeState() {
        // The flag is set before the batch is sent, so progress arriving in between is already
        // reported.
        careState = true;
        listener.updaterBatchStateChange(getRemotePackageStates());
    }

    public void donotCareUpgradeState() {
        careState = false;
    }
}
