/*
 * Finds .zip package files in a Diagnosis folder under external storage, or in /mnt/udisk, and
 * hands them to the diagnostic package manager. The constructor fixes the root folder and creates
 * it if it is missing. checkout and checkoutFolderFromUDisk only count matching files. install
 * first waits up to about five seconds for the dpack service, then submits every package found in
 * the root folder.
 */
package com.peldatix;

import android.os.Environment;
import android.util.Log;

import com.draronex.appcore.ApplicationContext;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileFilter;

public class LocalPackageInstaller {
    private static final String TAG = "LocalPackInstaller";
    private static final String UDISK = "/mnt/udisk";

    private File rootFile;

    public LocalPackageInstaller() {
        String rootPath = Environment.getExternalStorageDirectory().getPath() + "/Diagnosis";
        rootFile = new File(rootPath);
        if (!rootFile.exists()) {
            FileUtils.createDir(rootPath);
        }
    }

    /**
     * Returns 0 when the folder cannot be listed, since listFiles then returns null.
     */
    public int checkout() {

        int num = 0;
        if (rootFile != null) {
            File[] files = findPackages(rootFile);
            if (files != null) {
                num = files.length;
            }
        }

        Log.d(TAG, "local package num:" + num);

        return num;
    }

    public void install(ApplicationContext applicationContext,String installRoot) {
        if (rootFile == null) {
            return;
        }

        File[] files = findPackages(rootFile);
        if (files == null || files.length < 1) {
            return;
        }

        //至多可等待5秒钟
        int maxWaitNum = 10;
        // The loop polls every 500 ms for at most 10 rounds, 10 × 500 ms = 5 s. An interrupted
        // sleep is ignored but still counts as a round.
        while (!applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
            try {
                Log.d(TAG, "waiting for dpack service available...");
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
            maxWaitNum--;
            if (maxWaitNum <= 0) {
                Log.d(TAG, "dpack service still not available after wait 10 times!");
                break;
            }
        }
        // The loop can also end by break with the service still down, so availability is checked
        // again, and nothing is installed if it is still unavailable.
        if (!applicationContext.getEnvironmentBuilder().getEnvironment().isDpackServiceAvailable()) {
            Log.d(TAG, "dpack service still not available after wait 10 times!");
            return;
        }

        // Each file is submitted with the same installRoot, false and an empty string. The order
        // follows listFiles, which is unspecified.
        for (File file :
                files) {
            Log.d(TAG, "start to install local package " + file.getName());
             //handover to DPACK service to install
            applicationContext.getDiagnosticPackageManager().install(file.getAbsolutePath(),installRoot,false,"");
        }
    }

    private File[] findPackages(File root) {
        if (root != null) {
            return root.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    // The suffix test is case-insensitive, so BASE.ZIP matches, and isFile
                    // excludes directories whose names end in .zip.
                    return pathname.isFile() && pathname.getName().toLowerCase().endsWith(".zip");
                }
            });
        }
        return null;
    }

    /**
     * Scans /mnt/udisk, but the scan only runs while rootFile is non-null. It returns 0 if that
     * mount cannot be listed.
     */
    public int checkoutFolderFromUDisk() {
        int num = 0;
        if (rootFile != null) {
            File[] files = findPackages(new File(UDISK));
            if (files != null) {
                num = files.length;
            }
        }

        Log.d(TAG, "local package num:" + num);

        return num;
    }

    public void installFolderFromUDisk(ApplicationContext applicationContext,String installRoot) {
    }

}
