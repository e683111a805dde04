package com.draronex.appcore.localvin;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.draronex.appcore.vsearch.DatabaseFiles;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Installs a VIN database from its SQL text on a worker thread (start() to stop()): builds
 * vin_<version>.db, removes the older versions and reports both to the listener.
 */
public class VINDatabaseInstaller {
    private static final String TAG = "VINDatabase";
    public static final int ERR_OK = 0;
    /** The SQL text could not be read or did not build a VIN database. */
    public static final int ERR_BUILD_FAILED = 1;
    /** An older version could not be removed. */
    public static final int ERR_DELETE_FAILED = 2;

    public interface IVINDatabaseInstallerListener {
        /** filePath and md5 of the installed database; errorCode 0 on success, else ex says why. */
        void onVINDatabaseInstalled(String filePath, String md5, Exception ex, int errorCode);

        /** An older version was removed (errorCode 0) or could not be. */
        void onVINDatabaseUninstalled(String filePath, Exception ex, int errorCode);
    }

    private final VINDatabaseManager manager;
    private volatile IVINDatabaseInstallerListener listener;
    private ExecutorService worker;
    /** One build at a time (the worker's and an upgrader's). */
    private final Object buildLock = new Object();

    VINDatabaseInstaller(VINDatabaseManager manager) {
        this.manager = manager;
    }

    public IVINDatabaseInstallerListener getListener() {
        return listener;
    }

    public void setListener(IVINDatabaseInstallerListener listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
    }

    /** Takes no new installs; one already queued still finishes. */
    public synchronized void stop() {
        if (worker != null) {
            worker.shutdown();
            worker = null;
        }
    }

    /**
     * Queues the install of src (SQL text) as version ver.
     *
     * @return false when the installer is not started, src is no file or ver cannot name one
     */
    public synchronized boolean install(final String src, final String ver) {
        if (worker == null || src == null || !new File(src).isFile() || !DatabaseFiles.isValidVersion(ver)) {
            return false;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                installNow(src, ver);
            }
        });
        return true;
    }

    /** Installs on the calling thread and reports to the listener; returns the error code. */
    int installNow(String src, String ver) {
        synchronized (buildLock) {
            return build(src, ver);
        }
    }

    private int build(String src, String ver) {
        File target = manager.getDatabaseFile(ver);
        try {
            DatabaseFiles.build(new File(src), target, VINDatabaseManager.CHECK_QUERY);
        } catch (IOException e) {
            Log.e(TAG, "cannot install " + src, e);
            IVINDatabaseInstallerListener l = listener;
            if (l != null) {
                l.onVINDatabaseInstalled(target.getPath(), null, e, ERR_BUILD_FAILED);
            }
            return ERR_BUILD_FAILED;
        }
        File[] files = target.getParentFile().listFiles();
        for (File f : files == null ? new File[0] : files) {
            String v = DatabaseFiles.versionOf(f, VINDatabaseManager.PREFIX);
            if (v == null || DatabaseFiles.compareVersions(v, ver) >= 0) {
                continue;
            }
            boolean deleted = SQLiteDatabase.deleteDatabase(f);
            IVINDatabaseInstallerListener l = listener;
            if (l != null) {
                l.onVINDatabaseUninstalled(f.getPath(), deleted ? null : new IOException("cannot delete " + f),
                        deleted ? ERR_OK : ERR_DELETE_FAILED);
            }
        }
        IVINDatabaseInstallerListener l = listener;
        if (l != null) {
            l.onVINDatabaseInstalled(target.getPath(), FileUtils.calculateFileMD5(target, 0), null, ERR_OK);
        }
        return ERR_OK;
    }
}
