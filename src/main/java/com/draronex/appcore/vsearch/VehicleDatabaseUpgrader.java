package com.draronex.appcore.vsearch;

import android.util.Log;

import com.draronex.settings.ApplicationEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Replaces the vehicle database with a newer version that the pad cloud publishes in its update
 * list under CodeNo VEHICLE_DB (the file is the database's SQL text).
 */
public class VehicleDatabaseUpgrader {
    private static final String TAG = "VehicleDatabase";
    public static final String CODE_NO = "VEHICLE_DB";

    private final VehicleDatabaseManager manager;
    private final ApplicationEnvironment environment;
    private final String cloudServiceUri;

    public VehicleDatabaseUpgrader(VehicleDatabaseManager manager, ApplicationEnvironment environment,
                                   String cloudServiceUri) {
        this.manager = manager;
        this.environment = environment;
        this.cloudServiceUri = cloudServiceUri;
    }

    /** Runs on the calling thread; returns true when a newer database was installed. */
    public boolean upgradeIfNecessary() {
        String[] download = DatabaseFiles.downloadNewer(environment, cloudServiceUri, CODE_NO,
                manager.getVersion(), manager.getDownloadDir());
        if (download == null) {
            return false;
        }
        File sql = new File(download[0]);
        try {
            InputStream in = new FileInputStream(sql);
            try {
                return manager.install(in, download[1]);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + sql, e);
            return false;
        } finally {
            sql.delete();
        }
    }
}
