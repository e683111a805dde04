package com.draronex.appcore.vsearch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * The vehicle database: maps the vehicle keys the VIN database answers with to the diagnostic
 * packages (CodeNo) and their display names. The app ships it as SQL text in assets; it is built
 * into <files>/vsearch/vehicle_<version>.db, and a newer version replaces the older ones.
 */
public class VehicleDatabaseManager {
    private static final String TAG = "VehicleDatabase";
    public static final String ASSET = "vsearch/vehicle_db.sql";
    /** Version of the database in ASSET. */
    public static final String EMBEDDED_VERSION = "1.0.0";
    static final String PREFIX = "vehicle_";
    static final String CHECK_QUERY = "SELECT (SELECT COUNT(*) FROM vehicle) + (SELECT COUNT(*) FROM vehicle_name)";

    private final Context context;
    private final File dir;
    private final VehicleSearcher searcher;

    public VehicleDatabaseManager(Context context) {
        this.context = context;
        this.dir = new File(context.getFilesDir(), "vsearch");
        this.searcher = new VehicleSearcher(this);
    }

    /**
     * Builds the shipped database unless the same or a newer version is installed already.
     *
     * @return true when a readable database is in place afterwards
     */
    public boolean copyAssetDatabaseFileToReadableDirectory() {
        if (DatabaseFiles.compareVersions(getVersion(), EMBEDDED_VERSION) >= 0) {
            return true;
        }
        try {
            InputStream in = context.getAssets().open(ASSET);
            try {
                return install(in, EMBEDDED_VERSION);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + ASSET, e);
            return false;
        }
    }

    public VehicleSearcher getSearcher() {
        return searcher;
    }

    /** Where downloads of newer versions wait for their install. */
    File getDownloadDir() {
        return new File(context.getCacheDir(), "vsearch");
    }

    /** The installed database of the highest version, or null. */
    File getDatabaseFile() {
        return DatabaseFiles.newest(dir, PREFIX);
    }

    /** Version of the installed database, or "" when none is installed. */
    String getVersion() {
        File file = getDatabaseFile();
        return file == null ? "" : DatabaseFiles.versionOf(file, PREFIX);
    }

    /** Builds version from SQL text and removes the older versions. */
    synchronized boolean install(InputStream sql, String version) {
        if (!DatabaseFiles.isValidVersion(version)) {
            return false;
        }
        File target = DatabaseFiles.fileOf(dir, PREFIX, version);
        try {
            DatabaseFiles.build(sql, target, CHECK_QUERY);
        } catch (IOException e) {
            Log.e(TAG, "cannot build " + target, e);
            return false;
        }
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            String v = DatabaseFiles.versionOf(f, PREFIX);
            if (v != null && DatabaseFiles.compareVersions(v, version) < 0) {
                SQLiteDatabase.deleteDatabase(f);
            }
        }
        return true;
    }
}
