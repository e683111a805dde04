package com.draronex.diagnostic.fs.manager;

import android.app.Activity;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The folders the user may manage with the web page's file manager.
 */
public class UserMaintainFileStorage {

    /**
     * Maps each repository the page asks for to a folder and creates the folders that are missing.
     * A repository is a folder name (or relative path) under the app's external root
     * (DiagnosticPackageFileManager.getExternalRoot, e.g. "Report" gives
     * "&lt;storage&gt;/Diagnosis/Report"). Debug builds also accept absolute paths and paths leading
     * out of the root; release builds leave those out.
     *
     * @return absolute folder paths in the order asked, without duplicates or folders that could
     * not be created
     */
    public static String[] getUserMaintainStorages(String[] repositories, Activity activity, boolean isDebug) {
        Set<String> storages = new LinkedHashSet<>();
        if (repositories == null || activity == null) {
            return new String[0];
        }
        try {
            File base = new File(DiagnosticPackageFileManager.getExternalRoot(activity)).getCanonicalFile();
            for (String repository : repositories) {
                if (repository == null || repository.trim().length() == 0) {
                    continue;
                }
                File dir = new File(repository.trim());
                dir = (dir.isAbsolute() ? dir : new File(base, repository.trim())).getCanonicalFile();
                if (!isDebug && !dir.getPath().startsWith(base.getPath() + File.separator)) {
                    continue;
                }
                if (dir.isDirectory() || dir.mkdirs()) {
                    storages.add(dir.getPath());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return storages.toArray(new String[0]);
    }
}
