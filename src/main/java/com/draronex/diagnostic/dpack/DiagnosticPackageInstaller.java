/*
 * Queues package install and uninstall requests and runs them one at a time on a pool thread,
 * reporting each result to registered listeners. The public install and uninstall calls only check
 * their input and post a Message to the scheduler. On the scheduler thread, handleMessage turns
 * that Message into an InstallerOperation, enqueues it under queueSyncroot and starts a single
 * OperationRunner while isBusy is false. The runner drains the queue through doOperation, clears
 * isBusy and posts MSG_IDLE so that late arrivals get a new runner. Installs either unzip one
 * archive or copy or reuse a folder of version directories; both paths update the culture's
 * package cache, may regenerate a license and link entry assemblies between dependent packages.
 */
package com.draronex.diagnostic.dpack;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.dpack.cache.CompatablePackageCache;
import com.draronex.diagnostic.dpack.cache.IPackageCache;
import com.draronex.diagnostic.dpack.v1.DiagnosticPackageParserV1;
import com.draronex.diagnostic.dpack.v1.PackageTool;
import com.draronex.diagnostic.dpack.v1.ProGuard;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AdvanceQueue;
import com.draronex.diagnostic.fwcom.Configurations;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.ICultureObject;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.ThreadPoolUtil;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DiagnosticPackageInstaller extends ScheduleMachine implements ICultureObject {
    /**
     * The single shared instance, created lazily by getInstance.
     */
    private static DiagnosticPackageInstaller instance;

    /**
     * Creates the instance on the first call and afterwards only passes the culture on to
     * setCulture. Because the method is synchronized, two first callers cannot build two machines,
     * each with its own scheduler.
     */
    public static synchronized DiagnosticPackageInstaller getInstance(Context context, String culture) {
        if (instance == null) {
            instance = new DiagnosticPackageInstaller(context, culture);
        } else {
            instance.setCulture(culture);
        }

        return instance;
    }

    private static final String TAG = "Installer";

    /**
     * Message codes read by handleMessage; MSG_IDLE is posted by OperationRunner after it has
     * drained the queue.
     */
    private static final int MSG_INSTALL = 0, MSG_UNINSTALL = 1, MSG_IDLE = 2;

    /**
     * For a plain path, install picks the schema from this extension, comparing in lower case.
     */
    private static final String ARCHIVE_EXTENSION_V1 = ".zip";
    private static final String ARCHIVE_EXTENSION_V2 = ".dpp";

    private static final String INSTALL_CATEGORY_COPY = "copyInstall";
    private static final String INSTALL_CATEGORY_INSTALL = "install";

    private Context context;

    /**
     * The cache is rebuilt by setCulture whenever the culture changes, and every install and
     * uninstall reads and writes through it. Queued operations therefore use whatever cache is
     * current when they run, not the one current when they were queued.
     */
    private IPackageCache packageCache;
    private String culture;

    public IPackageCache getPackageCache() {
        return packageCache;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public String getCulture() {
        return culture;
    }

    @Override
    public void setCulture(String culture) {
        // The cache is rebuilt on the first call from the constructor, when culture is still
        // empty, and whenever the culture differs. A repeated getInstance with the same culture
        // keeps the existing cache.
        if (TextUtils.isEmpty(this.culture) || !culture.equals(this.culture)) {
            this.culture = culture;
            this.packageCache = PackageCacheFactory.buildCompatablePackageCache(culture, context);
        }
    }

    /**
     * FIFO of pending operations. It is filled on the scheduler thread and drained on a pool
     * thread, so both sides lock queueSyncroot.
     */
    private AdvanceQueue<InstallerOperation> operations = new AdvanceQueue<>();
    private Object queueSyncroot = new Object();
    /**
     * This flag is true while an OperationRunner is active, so that at most one drains the queue
     * at a time.
     */
    private AtomicBoolean isBusy = new AtomicBoolean(false);

    /**
     * Guarded by synchronized(this) in add, remove and triggerEvent.
     */
    private ArrayList<IDiagnosticPackageInstallerListener> listeners;

    /**
     * The context is assigned before setCulture because the cache factory needs it. start() comes
     * last, once context, listeners and cache are all set.
     */
    DiagnosticPackageInstaller(Context context, String culture) {
        super("PackIns$1");

        this.context = context;
        listeners = new ArrayList<>();
        this.setCulture(culture);

        this.start();
    }

    /**
     * Null and already registered listeners are ignored, so each listener is notified at most once
     * per event.
     */
    public synchronized void addEventListener(IDiagnosticPackageInstallerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeEventListener(IDiagnosticPackageInstallerListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * The listener list is copied under the lock and the listeners are called outside it. A
     * listener may therefore add or remove listeners during dispatch, and one that throws does not
     * stop the rest. Only the action "Install" goes to onPackageInstallCompleted; this includes
     * the PREPARING and PROGRESS events. "Uninstall" and "UninstallBatch" go to the uninstall
     * callback.
     */
    private void triggerEvent(DiagnosticPackageInstallerEventArguments args) {
        ArrayList<IDiagnosticPackageInstallerListener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (IDiagnosticPackageInstallerListener listener : current) {
            try {
                if (args.getAction().equals("Install")) {
                    listener.onPackageInstallCompleted(args);
                } else {
                    listener.onPackageUninstallCompleted(args);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public boolean install(String archiveFile, String installRoot, String userData, boolean forced) {
        if (TextUtils.isEmpty(archiveFile)) {
            return false;
        }

        Log.d(TAG, "install request for " + archiveFile);

        String schema = "SchemaV1";
        String category = INSTALL_CATEGORY_COPY;
        // The prefixes are tested before the extensions, so a prefixed path ending in ".zip" is
        // still handled as a copy install.
        if (archiveFile.startsWith("SchemaV1")) {
            archiveFile = archiveFile.replace("SchemaV1://", "");
        } else if (archiveFile.startsWith("SchemaV2")) {
            archiveFile = archiveFile.replace("SchemaV2://", "");
            schema = "SchemaV2";
        } else if (archiveFile.toLowerCase().endsWith(ARCHIVE_EXTENSION_V1)) {
            category = INSTALL_CATEGORY_INSTALL;
        } else if (archiveFile.toLowerCase().endsWith(ARCHIVE_EXTENSION_V2)) {
            schema = "SchemaV2";
            category = INSTALL_CATEGORY_INSTALL;
        } else {
            return false;
        }

        Message msg = Message.obtain();
        msg.what = MSG_INSTALL;
        // handleMessage reads these same bundle keys back, so a renamed key must be renamed in
        // both places.
        Bundle bundle = new Bundle();
        bundle.putString("archiveFile", archiveFile);
        bundle.putString("schema", schema);
        bundle.putString("userData", userData);
        bundle.putBoolean("forced", forced);
        bundle.putString("installRoot", installRoot);
        bundle.putString("category", category);
        msg.setData(bundle);
        // If the message cannot be handed to the scheduler, the call reports false and nothing is
        // queued.
        try {
            this.getScheduleHandler().sendMessage(msg);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * The id may be a comma-separated list; doUninstall decides between a single and a batch
     * removal when the operation runs.
     */
    public boolean uninstall(String id, String userData) {
        if (TextUtils.isEmpty(id)) {
            return false;
        }

        Message msg = Message.obtain();
        msg.what = MSG_UNINSTALL;
        Bundle bundle = new Bundle();
        bundle.putString("appId", id);
        bundle.putString("userData", userData);
        msg.setData(bundle);
        try {
            this.getScheduleHandler().sendMessage(msg);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    @Override
    protected void handleMessage(Message message) {
        try {
            Bundle bundle = message.getData();
            switch (message.what) {
                case MSG_INSTALL:
                    InstallerOperation installerOperation = new InstallerOperation();
                    installerOperation.isInstallOperation = true;
                    installerOperation.archiveFile = bundle.getString("archiveFile");
                    installerOperation.installRoot = bundle.getString("installRoot");
                    installerOperation.schema = bundle.getString("schema");
                    installerOperation.userData = bundle.getString("userData");
                    installerOperation.forced = bundle.getBoolean("forced");
                    // The category key is always set by install, so this equals() has a value to
                    // work on for every install message.
                    installerOperation.isCopyInstall = bundle.getString("category").equals(INSTALL_CATEGORY_COPY);
                    installerOperation.category = bundle.getString("category");
                    synchronized (queueSyncroot) {
                        operations.enqueue(installerOperation);
                    }
                    startOperationThreadIfNecessary();
                    break;
                case MSG_UNINSTALL:
                    installerOperation = new InstallerOperation();
                    installerOperation.isInstallOperation = false;
                    installerOperation.userData = bundle.getString("userData");
                    installerOperation.appId = bundle.getString("appId");
                    synchronized (queueSyncroot) {
                        operations.enqueue(installerOperation);
                    }
                    startOperationThreadIfNecessary();
                    break;
                // A request that arrives while the runner is finishing finds isBusy true and is
                // only enqueued. This idle check picks such requests up once the runner has
                // cleared the flag.
                case MSG_IDLE:
                    if (operations.size() > 0) {
                        startOperationThreadIfNecessary();
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only handleMessage calls this method, always on the scheduler thread, so the check and the
     * set are not raced by another starter; OperationRunner clears the flag when it finishes.
     */
    private void startOperationThreadIfNecessary() {
        if (this.isBusy.get()) {
            Log.d(TAG, "busy,current operations has enqueued.");
            return;
        }
        this.isBusy.set(true);
        ThreadPoolUtil.execute(new OperationRunner(this));
    }

    private void doOperation(InstallerOperation operation) {
        if (operation == null) return;
        // The install fields, including the boxed forced and isCopyInstall, are read only for
        // install operations, where handleMessage always fills them.
        if (operation.isInstallOperation) {
            doInstall(operation.archiveFile, operation.installRoot, operation.schema, operation.userData, operation.forced, operation.isCopyInstall);
        } else {
            doUninstall(operation.appId, operation.userData);
        }
    }

    private void doInstall(String archiveFile, String installRoot, String schema, String userData, boolean forced, boolean isCopyInstall) {
        // The global installing flag covers the whole install, and the finally block clears it
        // even when the install throws.
        Configurations.getInstance().setInstalling(true);
        try {
            if (!isCopyInstall) {
                doPackageInstall(archiveFile, installRoot, schema, userData, forced);
            } else {
                doCopyInstall(archiveFile, installRoot, schema, userData, forced);
            }
        } finally {
            Configurations.getInstance().setInstalling(false);
        }
    }

    public void doUninstall(String packageId, String userData) {
        // A comma after the first character marks a batch: "a,b" goes to doBatchUninstall, while
        // ",a" has its comma at index 0 and is removed as the single id ",a".
        boolean isBatch = packageId.indexOf(',') > 0;
        if (!isBatch) {
            doSingleUninstall(packageId, userData);
        } else {
            doBatchUninstall(packageId, userData);
        }
    }

    /**
     * The entry is removed from the cache before its directory is deleted. An event fires even for
     * an unknown id, with a null path and the id used as text. Its counts always report one item
     * and one success.
     */
    public void doSingleUninstall(String packageId, String userData) {
        DiagnosticPackageInfo diagnosticPackageInfo = packageCache.remove(packageId);
        DiagnosticPackageInstallerEventArguments itemCompletedEventArgs = new DiagnosticPackageInstallerEventArguments(
                "Uninstall",
                "uninstall",
                diagnosticPackageInfo == null ? null : diagnosticPackageInfo.getInstallPath(),
                packageId,
                diagnosticPackageInfo,
                0,
                null,
                userData,
                1,
                diagnosticPackageInfo == null ? packageId : diagnosticPackageInfo.getText(),
                "COMPLETED",
                1,
                0);

        if (diagnosticPackageInfo != null) {
            FileUtils.deleteDirectory(diagnosticPackageInfo.getInstallPath());
        }

        this.triggerEvent(itemCompletedEventArgs);
    }

    /**
     * Each id is removed on its own and unknown ids are skipped without being counted. For
     * example, "a,b,c" with b unknown yields paths "pa,pc", ids "a,c" and a success count of 2.
     * The event reports total equal to successes and zero failures.
     */
    public void doBatchUninstall(String packageIds, String userData) {
        if (TextUtils.isEmpty(packageIds)) {
            return;
        }

        String[] ids = packageIds.split(",");

        int totalItemsSuccessCount = 0;
        String installPaths = "", removedIds = "", texts = "";
        for (String packageId : ids) {
            DiagnosticPackageInfo diagnosticPackageInfo = packageCache.remove(packageId);
            if (diagnosticPackageInfo != null) {
                totalItemsSuccessCount++;
                installPaths += diagnosticPackageInfo.getInstallPath() + ",";
                removedIds += packageId + ",";
                texts += diagnosticPackageInfo.getText() + ",";
                FileUtils.deleteDirectory(diagnosticPackageInfo.getInstallPath());
            }
        }

        // The joined strings carry a trailing comma that the substring calls strip; an empty
        // string becomes null instead.
        DiagnosticPackageInstallerEventArguments updateEventArgs = new DiagnosticPackageInstallerEventArguments(
                "UninstallBatch",
                "uninstall",
                TextUtils.isEmpty(installPaths) ? null : installPaths.substring(0, installPaths.length() - 1),
                TextUtils.isEmpty(removedIds) ? null : removedIds.substring(0, removedIds.length() - 1),
                null,
                0,
                null,
                userData,
                totalItemsSuccessCount,
                TextUtils.isEmpty(texts) ? null : texts.substring(0, texts.length() - 1),
                "COMPLETED",
                totalItemsSuccessCount,
                0);

        this.triggerEvent(updateEventArgs);
    }

    private void doCopyInstall(String archiveFile, String installRoot, String schema, String userData, boolean forced) {
        // The install is legacy when the source folder already is the install root without
        // "/Vehicles", meaning the packages are reused in place rather than copied.
        boolean isLegacyInstall = this.isLegacyInstallCategory(archiveFile, installRoot);
        if (isLegacyInstall) {
            Log.d(TAG, "Reusing legacy packages installation from " + archiveFile + " to " + installRoot);
        } else {
            Log.d(TAG, "Copying external packages installation from " + archiveFile + " to " + installRoot);
        }

        String errorMsg = "";
        int errorCode = 0;
        BatchOperationNumbers batchOperationNumbers = new BatchOperationNumbers();
        try {
            // Only SchemaV1 is handled. A SchemaV2 copy install reaches the final event with zero
            // counts and error code 0.
            if (schema.equals("SchemaV1")) {
                doCopyInstallV1(archiveFile, installRoot, userData, forced, batchOperationNumbers);
            }
        } catch (DependencyNotReadyException dex) {
            // The counts in the final event are whatever doCopyInstallV1 had reached before it
            // threw, because they live in the shared BatchOperationNumbers object.
            errorCode = 10156;
            errorMsg = dex.getMessage();
        } catch (Exception ex) {
            errorCode = 10155;
            errorMsg = ex.getMessage();
        }

        DiagnosticPackageInstallerEventArguments updateEventArgs = new DiagnosticPackageInstallerEventArguments(
                "Install",
                isLegacyInstall ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK",
                archiveFile,
                null,
                null,
                errorCode,
                errorMsg,
                userData,
                batchOperationNumbers.total,
                "",
                "COMPLETED",
                batchOperationNumbers.successNum,
                batchOperationNumbers.failedNum
        );
        this.triggerEvent(updateEventArgs);

        // mark the legacy cache storage with a flag file
        if (isLegacyInstall) {
            // The cast relies on setCulture having built the cache through
            // buildCompatablePackageCache. For example, storage "/x/cache.json" gets the marker
            // "/x/cache.flag".
            CompatablePackageCache compatablePackageCache = (CompatablePackageCache) this.packageCache;
            if (compatablePackageCache != null) {
                String storage = compatablePackageCache.getStorageFileFullPath();
                FileUtils.createFile(storage.replace(".json", ".flag"));
            }
        }
    }

    /**
     * Fires PREPARING, copies the folder unless it is a legacy install, then installs every
     * version directory it finds and fires PROGRESS after each one. Each package is installed
     * forced, so missing dependencies do not reject it. A failing package is counted and the loop
     * goes on.
     */
    private void doCopyInstallV1(String archiveFile, String installRoot, String userData, boolean forced,
                                 BatchOperationNumbers batchOperationNumbers) throws Exception {
        // This computes the same legacy test as isLegacyInstallCategory, which doCopyInstall uses
        // for its own events.
        String targetRoot = installRoot.replace("/Vehicles", "");
        boolean isLegacyInstall = archiveFile.toLowerCase().equals(targetRoot.toLowerCase());

        DiagnosticPackageInstallerEventArguments prepareEventArgs = new DiagnosticPackageInstallerEventArguments(
                "Install",
                isLegacyInstall ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK",
                archiveFile,
                null,
                null,
                0,
                "preparing...",
                userData,
                0,
                "",
                "PREPARING",
                0,
                0
        );
        this.triggerEvent(prepareEventArgs);

        if (isLegacyInstall) {
            Log.d(TAG, "reuse legacy app diagnosis packages.");
        } else {
            Log.d(TAG, "start copying diagnosis packages from " + archiveFile + " to " + targetRoot);
            FileUtils.copyFolder(archiveFile, targetRoot);
            Log.d(TAG, "copying diagnosis packages from " + archiveFile + " to " + targetRoot + " completed.");
        }

        // The directories are listed in the source folder; for a legacy install the source and
        // target are the same folder.
        List<File> dirs = FileUtils.getDirs(archiveFile, null);
        if (dirs == null || dirs.size() == 0) {
            Log.d(TAG, "copying install find 0 dirs.");
            batchOperationNumbers.total = 0;
            batchOperationNumbers.failedNum = 0;
            batchOperationNumbers.successNum = 0;
            return;
        }

        Log.d(TAG, "copying install find " + dirs.size() + " dirs.");
        // version directories are named "v" followed by a number
        List<File> versionDirs = new ArrayList<>();
        for (File dir : dirs) {
            String dirName = dir.getName().toLowerCase();
            // "vehicles" also starts with "v" and is excluded by name. The parse keeps "V10.2" and
            // drops "v" (empty rest) or "vx".
            if (dirName.startsWith("v") && !dirName.equals("vehicles")) {
                try {
                    Float.parseFloat(dir.getName().substring(1));
                } catch (Exception ex) {
                    continue;
                }
                versionDirs.add(dir);
            }
        }

        batchOperationNumbers.total = versionDirs.size();
        Log.d(TAG, "copying install find " + versionDirs.size() + " packages.");
        for (File versionDir : versionDirs) {
            // The source prefix is swapped for the target root. For example, archiveFile
            // "/mnt/usb/dp", target "/data/pk" and "/mnt/usb/dp/X/V10.2" give "/data/pk/X/V10.2".
            // The package installed is its parent, "/data/pk/X".
            String installedVersionPath = versionDir.getPath().replace(archiveFile, targetRoot);
            String vehiclePath = installedVersionPath.substring(0, installedVersionPath.lastIndexOf(File.separator));
            Log.d(TAG, "copying install v1 package " + vehiclePath);

            DiagnosticPackageInfo info = null;
            Exception installException = null;
            try {
                info = doInstallSchemaV1(vehiclePath, true);
                batchOperationNumbers.successNum++;
            } catch (Exception ex) {
                installException = ex;
                batchOperationNumbers.failedNum++;
            }

            // Each failed package reports error code 2 with its exception message, and the running
            // success and failure counts go out with every event.
            DiagnosticPackageInstallerEventArguments progressEventArgs = new DiagnosticPackageInstallerEventArguments(
                    "Install",
                    isLegacyInstall ? "INSTALL_COMPATIBLE" : "INSTALL_UDISK",
                    vehiclePath,
                    info == null ? null : info.getApplicationId(),
                    info,
                    installException == null ? 0 : 2,
                    installException == null ? "" : installException.getMessage(),
                    userData,
                    batchOperationNumbers.total,
                    info == null ? null : info.getText(),
                    "PROGRESS",
                    batchOperationNumbers.successNum,
                    batchOperationNumbers.failedNum
            );
            this.triggerEvent(progressEventArgs);
        }
    }

    /**
     * True when the archive sits directly in the external package root without "/Vehicles". A bare
     * file name has a null parent; the resulting exception is caught and gives false.
     */
    private boolean isLocalInstallCategory(String archiveFile) {
        String expectLocalRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context).replace("/Vehicles", "");
        File file = new File(archiveFile);
        try {
            return (file.getParent().equals(expectLocalRoot));
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * For example, installRoot "/sdcard/pk/Vehicles" and archiveFile "/SDCARD/pk" count as legacy
     * because both sides are lower-cased.
     */
    private boolean isLegacyInstallCategory(String archiveFile, String installRoot) {
        installRoot = installRoot.replace("/Vehicles", "");
        return archiveFile.toLowerCase().equals(installRoot.toLowerCase());
    }

    /**
     * Only SchemaV1 is installed. Exceptions become error codes. Code 1 means unmet dependencies;
     * the message is then the JSON list of missing ids, and the parsed info is still reported.
     * Code 3 is an IOException whose message mentions ENOSPC, and code 2 covers other failures.
     * The event counts one success only when info exists and the code is 0.
     */
    private void doPackageInstall(String archiveFile, String installRoot, String schema, String userData, boolean forced) {
        if (TextUtils.isEmpty(installRoot)) {
            installRoot = DiagnosticPackageFileManager.getInstalledPackageExternalRoot(context);
        }

        DiagnosticPackageInfo diagnosticPackageInfo = null;
        List<String> missDependencies = null;
        String errorMsg = "";
        int errorCode = 0;
        try {
            if (schema.equals("SchemaV1")) {
                diagnosticPackageInfo = doPackageInstallV1(archiveFile, installRoot, forced, userData);
            }
        } catch (DependencyNotReadyException dex) {
            diagnosticPackageInfo = dex.getPackageInfo();
            missDependencies = dex.getNotReadyDependencies();
            errorMsg = JSON.toJSONString(missDependencies);
            errorCode = 1;
        } catch (IOException iex) {
            if (!TextUtils.isEmpty(iex.getMessage()) &&
                    iex.getMessage().indexOf("ENOSPC") > -1) {
                errorCode = 3;
            } else {
                errorCode = 2;
            }

            errorMsg = iex.getMessage();
        } catch (Exception ex) {
            errorCode = 2;
            errorMsg = ex.getMessage();
        }
        if (diagnosticPackageInfo == null && errorCode == 0) errorCode = 2; // refused without an exception, e.g. no Vehicles folder

        DiagnosticPackageInstallerEventArguments updateEventArgs = new DiagnosticPackageInstallerEventArguments(
                "Install",
                isLocalInstallCategory(archiveFile) ? "INSTALL_LOCAL" : "INSTALL_NORMAL",
                archiveFile,
                diagnosticPackageInfo == null ? null : diagnosticPackageInfo.getApplicationId(),
                diagnosticPackageInfo,
                errorCode,
                errorMsg,
                userData,
                1,
                diagnosticPackageInfo == null ? null : diagnosticPackageInfo.getText(),
                "COMPLETED",
                diagnosticPackageInfo == null || errorCode != 0 ? 0 : 1,
                diagnosticPackageInfo == null || errorCode != 0 ? 1 : 0
        );

        this.triggerEvent(updateEventArgs);
    }

    private DiagnosticPackageInfo doPackageInstallV1(String archiveFile, String installRoot, boolean forced, String userData) throws Exception {
        // The install is skipped when userData carries remote info whose CodeNo is cached and
        // valid, the cached path exists, the cached version is not older and the culture matches.
        // In that case the cached info is returned without unzipping.
        InstallerUserState installerUserState = InstallerUserState.fromString(userData);
        if (installerUserState != null
                && installerUserState.getRemotePackageInfo() != null) {
            DiagnosticPackageInfo currentDiagnosticPackageInfoWithSameId = packageCache.get(installerUserState.getRemotePackageInfo().CodeNo);
            if (currentDiagnosticPackageInfoWithSameId != null &&
                    currentDiagnosticPackageInfoWithSameId.isValid()) {
                String currentVersion = currentDiagnosticPackageInfoWithSameId.getVersionName().toLowerCase();
                String requestVersion = installerUserState.getRemotePackageInfo().Version.toLowerCase();
                // A leading "v" is dropped from one side when only one side has it. For example,
                // cached "v2.1" against requested "2.1" compares "2.1" with "2.1"; when both sides
                // have it, both keep it.
                if (currentVersion.startsWith("v")) {
                    if (!requestVersion.startsWith("v")) {
                        currentVersion = currentVersion.substring(1);
                    }
                } else {
                    if (requestVersion.startsWith("v")) {
                        requestVersion = requestVersion.substring(1);
                    }
                }

                if (FileUtils.fileExists(currentDiagnosticPackageInfoWithSameId.getInstallPath()) &&
                        MiscUtils.numericVersionCompare(currentVersion, requestVersion) >= 0 &&
                        currentDiagnosticPackageInfoWithSameId.getSelectedCulture().equals(this.culture)) {
                    Log.d(TAG, "ignore repeat install package " + currentDiagnosticPackageInfoWithSameId.getApplicationId() + ":" + currentDiagnosticPackageInfoWithSameId.getVersionName());
                    return currentDiagnosticPackageInfoWithSameId;
                }
            }
        }

        String installV1Path = "";
        // The archive is extracted into the parent of the Vehicles folder.
        installRoot = installRoot.replace("/Vehicles", "");
        try {
            // find the deepest extracted file
            int maxDepth = 0;
            // The deepest extracted file is taken as the package location, where depth is the
            // number of path segments and ties keep the first file found. For example,
            // "/r/Vehicles/EU/BMW/V1/a.so" wins over "/r/Vehicles/EU/BMW/info.ini".
            for (File file : ZipUtils.unzipFile(new File(archiveFile), new File(installRoot))) {
                if (file.isDirectory()) {
                    continue;
                }

                if (TextUtils.isEmpty(installV1Path)) {
                    installV1Path = file.getPath();
                    maxDepth = installV1Path.split(File.separator).length;
                } else {
                    int currentFileDepth = file.getPath().split(File.separator).length;
                    if (maxDepth < currentFileDepth) {
                        installV1Path = file.getPath();
                        maxDepth = file.getPath().split(File.separator).length;
                    }
                }
            }

            // An archive with no files leaves the path empty, so indexOf returns -1 and the
            // archive is also sent to the non-diagnostic branch.
            if (installV1Path.indexOf("Vehicles") <= 0) {
                // a package without a Vehicles directory is a non-diagnostic package
                return doInstallSchemaV1NonDiagnosis(installV1Path, installRoot, installerUserState);
            } else {
                // Adding 8, the length of "Vehicles", plus 1 steps past the following slash, so
                // areaEnd is the slash after the area and codeEnd the slash after the code. For
                // example, "/r/Vehicles/EU/BMW/V1/a.so" becomes "/r/Vehicles/EU/BMW". A path too
                // shallow for this returns null, which doPackageInstall reports as code 2.
                int areaEnd = installV1Path.indexOf("/", installV1Path.indexOf("Vehicles") + 8 + 1);
                if (areaEnd <= 0) return null;
                int codeEnd = installV1Path.indexOf("/", areaEnd + 1);
                if (codeEnd <= 0) return null;

                installV1Path = installV1Path.substring(0, codeEnd);
                return doInstallSchemaV1(installV1Path, forced);
            }
        } catch (IOException ex) {
            Log.d("install", "unzip file failed:" + archiveFile);
            ex.printStackTrace();
            // The exception is rethrown unchanged so that doPackageInstall can still detect ENOSPC
            // in its message.
            throw ex;
        }
    }

    /**
     * Without a user state this returns null and caches nothing. Otherwise the info comes from the
     * remote metadata. When that gives no existing install path, the path is built from the first
     * segment below the root: root "/r" with file "/r/tools/x/app.bin" gives "/r/tools".
     */
    private DiagnosticPackageInfo doInstallSchemaV1NonDiagnosis(String vehiclePath, String installRoot, InstallerUserState installerUserState) {
        if (installRoot.endsWith("/")) {
            installRoot = installRoot.substring(0, installRoot.length() - 1);
        }

        DiagnosticPackageParserV1 diagnosticPackageParserV1 =
                new DiagnosticPackageParserV1(installRoot, DeviceCompat.getModel(context), culture);

        DiagnosticPackageInfo info = null;

        if (installerUserState != null) {
            info = diagnosticPackageParserV1.getNonDiagnosticPackageInfo(installerUserState.getRemotePackageInfo());
            if (TextUtils.isEmpty(info.getInstallPath()) || !new File(info.getInstallPath()).exists()) {
                String packageRoot = "";
                if (!installRoot.endsWith(File.separator)) {
                    packageRoot = installRoot + File.separator;
                }

                String v1InstallPath = vehiclePath.replace(packageRoot, "");
                v1InstallPath = v1InstallPath.substring(0, v1InstallPath.indexOf(File.separator));
                info.setInstallPath(packageRoot + v1InstallPath);
            }
            Log.d("install", "packageCache add(non-diagnosis) :" + info.getText() + "," + info.getApplicationId());
            packageCache.add(info);
        }

        return info;
    }

    private String[] getPermissions() {
        return new String[]{"diagnostic.permission.WRITE_STORAGE",
                "diagnostic.permission.ACCESS_NETWORK"
        };
    }

    /**
     * The steps run in this order: normalize the .mdb names (a failure there is only logged),
     * generate the license (a failure aborts), parse, reject empty text, handle dependencies and
     * cache. An unforced install with missing dependencies is removed from the cache, its folder
     * is deleted, and the exception carries the parsed info to the caller.
     */
    private DiagnosticPackageInfo doInstallSchemaV1(String vehiclePath, boolean forced) throws Exception {
        try {
            this.fixMdbFileName(vehiclePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (this.isNeedGenerateLicenseFile() && !generateLicenseFileForV1(vehiclePath)) {
            Log.d("install", "generate license file failed:" + vehiclePath);
            throw new Exception("generate license file failed.");
        }

        DiagnosticPackageParserV1 diagnosticPackageParserV1 =
                new DiagnosticPackageParserV1(vehiclePath, DeviceCompat.getModel(context), culture);
        DiagnosticPackageInfo info = diagnosticPackageParserV1.getPackageInfo();
        if (info != null && TextUtils.isEmpty(info.getText())) {
            Log.d(TAG, "package " + info.getApplicationId() + " has no text.");
            throw new Exception("package invalid, text is empty.");
        }

        if (!forced) {
            List<String> dependencyNotExists = checkDependencies(info);
            if (dependencyNotExists != null && dependencyNotExists.size() != 0) {
                packageCache.remove(info.getApplicationId());
                FileUtils.deleteDirectory(vehiclePath);
                throw new DependencyNotReadyException("dependencies not ready",
                        dependencyNotExists,
                        info);
            } else {
                // update packages that depend on this one
                this.updateThemDependenceMe(info);
            }
        } else {
            // update packages that depend on this one
            this.updateThemDependenceMe(info);
            // A forced install may still lack dependencies, so it borrows an entry assembly from
            // whichever dependency is cached.
            fixDependencyIfNecessary(info);
        }

        packageCache.add(info);

        return info;
    }

    /**
     * Fills in a missing entry assembly from the first cached dependency that has one, and never
     * overwrites an existing value. For example, with dependencies ["A","B"], where A is cached
     * without an entry and B is cached with one, the info takes B's entry.
     */
    private void fixDependencyIfNecessary(DiagnosticPackageInfo info) {
        if (info == null) {
            return;
        }
        String[] dependencies = info.getDependencies();
        if (dependencies == null || dependencies.length == 0) {
            return;
        }
        // try to search valid dependence
        DiagnosticPackageInfo dependency = null;
        for (String dependencyId : dependencies) {
            dependency = packageCache.get(dependencyId);
            if (dependency != null && !TextUtils.isEmpty(dependency.getEntryAssembly())) {
                break;
            }
            dependency = null;
        }

        // has no available dependent package, exit directly.
        if (dependency == null) {
            return;
        }

        // this has no entry-ass, we set it by dependent package
        if (TextUtils.isEmpty(info.getEntryAssembly())) {
            info.setEntryAssembly(dependency.getEntryAssembly());
        }
    }

    /**
     * Returns the ids of dependencies that are not in the cache. The list is empty when there are
     * no dependencies, no link info or a JSON link, because those cases are not checked. When
     * every dependency is present and the entry is empty, the entry is copied from the first
     * dependency, which changes the passed info.
     */
    private List<String> checkDependencies(DiagnosticPackageInfo diagnosticPackageInfo) {
        List<String> packageDependenciesNotExists = new ArrayList<>();
        if (diagnosticPackageInfo == null) {
            return packageDependenciesNotExists;
        }

        String[] dependencies = diagnosticPackageInfo.getDependencies();
        if (dependencies == null || dependencies.length == 0) {
            return packageDependenciesNotExists;
        }

        DiagnosticPackageManager.DiagnosticPackageLinkInfo dependencyLinkInfo = DiagnosticPackageManager.getLinkInfo(diagnosticPackageInfo);
        if (dependencyLinkInfo == null || dependencyLinkInfo.linkType == DiagnosticPackageManager.LinkTypes.JSON) {
            return packageDependenciesNotExists;
        }

        boolean hasEntryDependency = true;
        for (String dependency : dependencies) {
            if (packageCache.get(dependency) == null) {
                packageDependenciesNotExists.add(dependency);
                hasEntryDependency = false;
            }
        }
        if (hasEntryDependency && TextUtils.isEmpty(diagnosticPackageInfo.getEntryAssembly())) {
            diagnosticPackageInfo.setEntryAssembly(packageCache.get(dependencies[0]).getEntryAssembly());
        }

        return packageDependenciesNotExists;
    }

    /**
     * After a package with an entry assembly is installed, each cached package of the same culture
     * that lists it as a dependency is relinked. For example, X depending on "BASE" with entry
     * "/p/BASE/v1/lib.so" gets BASE's new entry. Every dependent found is passed to update, even
     * when its entry was left unchanged.
     */
    private void updateThemDependenceMe(DiagnosticPackageInfo diagnosticPackageInfo) {
        Log.d(TAG, "updateThemDependenceMe (" + (diagnosticPackageInfo == null ? null : diagnosticPackageInfo.getApplicationId()) + ")");
        if (diagnosticPackageInfo == null || TextUtils.isEmpty(diagnosticPackageInfo.getEntryAssembly())) {
            return;
        }

        DiagnosticPackageInfo[] diagnosticPackageInfoArray =
                packageCache.filterByCulture(this.culture);
        if (diagnosticPackageInfoArray == null
                || diagnosticPackageInfoArray.length == 0) {
            return;
        }

        DiagnosticPackageInfo currentDiagnosticPackageInfo;
        for (int i = 0, n = diagnosticPackageInfoArray.length; i < n; i++) {
            currentDiagnosticPackageInfo = diagnosticPackageInfoArray[i];
            // skip null version
            if (currentDiagnosticPackageInfo == null) continue;
            // get dependencies
            String[] dependencies = currentDiagnosticPackageInfo.getDependencies();
            if (dependencies == null || dependencies.length == 0) continue;
            // if has dependence-me, update me's so path only
            for (String id : dependencies) {
                if (id.equals(diagnosticPackageInfo.getApplicationId())) {
                    // an entry assembly pointing into this package is re-set to this package's current one
                    if (!TextUtils.isEmpty(currentDiagnosticPackageInfo.getEntryAssembly()) &&
                             currentDiagnosticPackageInfo.getEntryAssembly().indexOf(diagnosticPackageInfo.getApplicationId()) > 0) {
                        Log.d(TAG, "upgrade " + currentDiagnosticPackageInfo.getApplicationId() + " so path.");
                        currentDiagnosticPackageInfo.setEntryAssembly(diagnosticPackageInfo.getEntryAssembly());
                    } else if (TextUtils.isEmpty(currentDiagnosticPackageInfo.getEntryAssembly())) {
                        Log.d(TAG, "set " + currentDiagnosticPackageInfo.getApplicationId() + " so path.");
                        currentDiagnosticPackageInfo.setEntryAssembly(diagnosticPackageInfo.getEntryAssembly());
                    }
                    packageCache.update(currentDiagnosticPackageInfo, false);
                    break;
                }
            }
        }
    }

    /**
     * Uses the highest "v<number>" subfolder. It returns true without doing anything when there is
     * no such folder, no serial number, or no executable files. Otherwise it regenerates
     * license.dat, processes three optional binaries, and reports whether license.dat now exists.
     */
    private boolean generateLicenseFileForV1(String vehiclePath) {
        File[] vFiles = new File(vehiclePath).listFiles();
        String vPath = null;
        String vName = "";
        if (vFiles != null) {
            for (File vFile : vFiles) {
                if (vFile.isFile()) {
                    continue;
                }

                if (vFile.getName().toLowerCase().startsWith("v")) {
                    if (TextUtils.isEmpty(vName)) {
                        vPath = vFile.getAbsolutePath();
                        vName = vFile.getName();
                    } else {
                        // Versions are compared as numbers, not as text: "V10.2" against "V9"
                        // compares 10.2 with 9, so V10.2 is kept.
                        Float currentV = Float.parseFloat(vName.substring(1));
                        Float eachV = Float.parseFloat(vFile.getName().substring(1));
                        if (currentV < eachV) {
                            vPath = vFile.getAbsolutePath();
                            vName = vFile.getName();
                        }
                    }
                }
            }
        }

        if (vPath != null) {
            String deviceSerialNo = DeviceCompat.getSerialNo(context);
            if (TextUtils.isEmpty(deviceSerialNo)) {
                return true;
            }

            if (!isExecutablePackage(vPath)) {
                return true;
            }

            // delete old license file, and re-generate it.
            File licenseFile = new File(vPath + "/license.dat");
            if (licenseFile.exists()) {
                try {
                    licenseFile.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // When the first generation call reports failure it is called once more. Its result is
            // not checked here because the method's return value tests for the file instead.
            if (!licenseFile.exists() && !PackageTool.GenerateLicense(vPath, deviceSerialNo)) {
                PackageTool.GenerateLicense(vPath, deviceSerialNo);
            }

            // libscan.so
            String libScanFullName = vPath + "/libscan.so";
            String libScanNewFullName = vPath + "/libscan_s.so";
            File libScanFile = new File(libScanFullName);
            if (libScanFile.exists()) {
                // Each binary is renamed to an "_s" name, ProGuard.fixPro is given that copy and
                // the original name, and the copy is then deleted, so only the original name
                // remains.
                FileUtils.renameFile(libScanFullName, libScanNewFullName);
                ProGuard.fixPro(libScanNewFullName, libScanFullName);
                FileUtils.deleteFile(libScanNewFullName);
            }

            // libscan_x64.so
            String libScanFullNameX64 = vPath + "/libscan_x64.so";
            String libScanNewFullNameX64 = vPath + "/libscan_x64_s.so";
            File libScanX64File = new File(libScanFullNameX64);
            if (libScanX64File.exists()) {
                FileUtils.renameFile(libScanFullNameX64, libScanNewFullNameX64);
                ProGuard.fixPro(libScanNewFullNameX64, libScanFullNameX64);
                FileUtils.deleteFile(libScanNewFullNameX64);
            }

            // zoo.bin
            String zooFullName = vPath + "/zoo.bin";
            String zooNewFullName = vPath + "/zoo_s.bin";
            File zooFile = new File(zooFullName);
            if (zooFile.exists()) {
                FileUtils.renameFile(zooFullName, zooNewFullName);
                ProGuard.fixPro(zooNewFullName, zooFullName);
                FileUtils.deleteFile(zooNewFullName);
            }

            return licenseFile.exists();
        }

        return true;
    }

    /**
     * A license is needed when the device is activated, or when it is a Normal device whose
     * last-sync setting exists and is less than a week old. For example, a Normal device that
     * synced three days ago generates one.
     */
    private boolean isNeedGenerateLicenseFile() {
        if (DeviceCompat.isActivated(context)) {
            return true;
        }

        // devices other than the Normal type skip license generation
        boolean shouldSkipLicenseGenerate = (DeviceCompat.getDeviceType(context) != DeviceCompat.DeviceType.Normal);
        if (!shouldSkipLicenseGenerate) {
            try {
                Long lastSetTime = Settings.System.getLong(context.getContentResolver(), "draronex_lastsynctime");
                Date d = new Date();
                // skip when the last sync is 7 days old or more
                if ((d.getTime() - lastSetTime) >= 604800000L) {
                    shouldSkipLicenseGenerate = true;
                }
            } catch (Settings.SettingNotFoundException ex) {
                ex.printStackTrace();
                // has no sync time, return not generated
                shouldSkipLicenseGenerate = true;
            }
        }

        return !shouldSkipLicenseGenerate;
    }

    /**
     * True when the folder holds libscan.so, link.txt or link.json in any letter case. A path that
     * is not a readable directory lists as null and gives false.
     */
    private boolean isExecutablePackage(String vPath) {
        File f = new File(vPath);
        String[] files = f.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                if (name.equals("libscan.so")) return true;
                if (name.equals("link.txt")) return true;
                if (name.equals("link.json")) return true;
                return false;
            }
        });

        return files != null && files.length > 0;
    }

    /**
     * Upper-cases the .mdb file names in each immediate subfolder, so "data.mdb" becomes
     * "DATA.MDB". Names that are already upper case are left alone.
     */
    private void fixMdbFileName(final String vehiclePath) {
        if (TextUtils.isEmpty(vehiclePath)) {
            return;
        }

        File[] files = new File(vehiclePath).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        if (files == null || files.length == 0) return;

        for (int i = 0; i < files.length; i++) {
            File[] mdbFiles = files[i].listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.toLowerCase().endsWith(".mdb");
                }
            });
            if (mdbFiles == null || mdbFiles.length == 0) continue;
            for (File mdbFile : mdbFiles) {
                if (!mdbFile.getName().equals(mdbFile.getName().toUpperCase())) {
                    FileUtils.renameFile(mdbFile.getPath(), mdbFile.getParent() + "/" + mdbFile.getName().toUpperCase());
                }
            }
        }
    }

    /**
     * A mutable holder, so counts raised inside doCopyInstallV1 are still visible to doCopyInstall
     * after an exception.
     */
    private static class BatchOperationNumbers {
        public int successNum = 0, failedNum = 0, total = 0;
    }

    /**
     * Uninstall operations set only appId and userData, so their boxed install flags stay null.
     */
    private static class InstallerOperation implements Serializable {
        public boolean isInstallOperation;
        public String archiveFile, userData, installRoot, schema, appId, category;
        public Boolean forced, isCopyInstall;
    }

    private static class OperationRunner implements Runnable {
        private DiagnosticPackageInstaller installer;

        public OperationRunner(DiagnosticPackageInstaller packageInstaller) {
            this.installer = packageInstaller;
        }

        @Override
        public void run() {
            // The loop also ends when the queue is empty, or when the machine stops between
            // operations.
            while (this.installer.isRunning()) {
                InstallerOperation currentOperation = null;
                synchronized (this.installer.queueSyncroot) {
                    currentOperation = this.installer.operations.dequeue();
                }
                if (currentOperation != null) {
                    // an operation that throws ends alone; the queued ones still run
                    try {
                        this.installer.doOperation(currentOperation);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    break;
                }
            }

            // The flag is cleared before MSG_IDLE is posted. Otherwise handleMessage could see
            // busy still set and leave newly queued work waiting.
            this.installer.isBusy.set(false);
            if (this.installer.isRunning()) {
                Message idleMsg = Message.obtain();
                idleMsg.what = MSG_IDLE;
                try {
                    this.installer.getScheduleHandler().sendMessage(idleMsg);
                } catch (Exception ex) {
                }
            }
        }
    }
}
