package com.draronex.appcore.localvin;

import android.content.Context;
import android.util.Log;

import com.draronex.appcore.vsearch.DatabaseFiles;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

/**
 * The VIN databases under <files>/vin (vin_<version>.db); the app ships version
 * EMBEDDED_VERSION as SQL text in assets.
 */
public class VINDatabaseManager {
    private static final String TAG = "VINDatabase";
    public static final String ASSET = "vin/vin_db.sql";
    /** Version of the database in ASSET (the plugin installs it under this version). */
    public static final String EMBEDDED_VERSION = "1.1.0";
    static final String PREFIX = "vin_";
    static final String CHECK_QUERY = "SELECT (SELECT COUNT(*) FROM wmi) + (SELECT COUNT(*) FROM vds)";

    private final Context context;
    private final File dir;
    private final VINDatabaseInstaller installer;

    public VINDatabaseManager(Context context) {
        this.context = context;
        this.dir = new File(context.getFilesDir(), "vin");
        this.installer = new VINDatabaseInstaller(this);
    }

    /**
     * @return "" when the shipped version or a newer one is installed; else the path of the
     * shipped SQL text copied out for getInstaller().install (a path to no file when the copy
     * failed, which the installer refuses)
     */
    public String installDatabaseIfNecessary(Context context) {
        if (DatabaseFiles.compareVersions(getNewestDatabase().getVersion(), EMBEDDED_VERSION) >= 0) {
            return "";
        }
        String to = new File(context.getCacheDir(), "vin").getPath();
        if (!FileUtils.copyAssetsFile(context.getAssets(), ASSET, to, "vin_db.sql")) {
            Log.e(TAG, "cannot copy " + ASSET);
        }
        return new File(to, "vin_db.sql").getPath();
    }

    public VINDatabaseInstaller getInstaller() {
        return installer;
    }

    /** The installed database of the highest version; one without file and version when none is. */
    public VINDatabase getNewestDatabase() {
        File file = DatabaseFiles.newest(dir, PREFIX);
        return new VINDatabase(file, file == null ? "" : DatabaseFiles.versionOf(file, PREFIX));
    }

    File getDatabaseFile(String version) {
        return DatabaseFiles.fileOf(dir, PREFIX, version);
    }

    File getDownloadDir() {
        return new File(context.getCacheDir(), "vin");
    }
}
