package com.draronex.diagnostic.fs;

import android.content.Context;
import android.os.Environment;

/**
 * Where diagnostic packages live: <root>/Vehicles/<AREA>/<CODE>/V<x.y>/..., with one root on
 * external storage (Diagnosis/) and one in the app's files dir.
 */
public class DiagnosticPackageFileManager {
    private static final String DIAGNOSIS_DIR = "Diagnosis";
    private static final String VEHICLES_DIR = "Vehicles";

    /**
     * <external storage>/Diagnosis/, ending with "/".
     */
    public static String getExternalRoot(Context context) {
        return Environment.getExternalStorageDirectory().getPath() + "/" + DIAGNOSIS_DIR + "/";
    }

    /**
     * <external storage>/Diagnosis/Vehicles
     */
    public static String getInstalledPackageExternalRoot(Context context) {
        return getExternalRoot(context) + VEHICLES_DIR;
    }

    /**
     * <files dir>/Diagnosis: the folder package archives unpack into (it holds Vehicles).
     */
    public static String getInstalledPackageInternalRoot(Context context) {
        return context.getFilesDir().getPath() + "/" + DIAGNOSIS_DIR;
    }

    /**
     * <files dir>/Diagnosis/Vehicles
     */
    public static String getInstalledPackageRoot(Context context) {
        return getInstalledPackageInternalRoot(context) + "/" + VEHICLES_DIR;
    }
}
