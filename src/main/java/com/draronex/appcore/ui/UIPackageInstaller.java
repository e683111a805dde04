/*
 * Unpacks versioned web UI zip packages into one folder per version under the UI dir and records
 * the chosen folder in the application settings. install takes the folder name from versionOf,
 * unzips into a hidden temp folder, finds the folder holding index.html with contentRoot, renames
 * it into place and persists it through record. prepareUIPackage installs every zip left in the UI
 * dir in version order, then falls back to the newest installed folder when the recorded path has
 * no index.html. Both public methods hold the static LOCK, so installs from any instance run one
 * at a time.
 */
package com.draronex.appcore.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UIPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs web UI packages: a zip named after its version (e.g. ui_1.2.10.zip) is unpacked into
 * UIPackageFileManager.getUIDir/&lt;version&gt;, and the settings' UIPackage records it.
 */
public class UIPackageInstaller {
    private static final String TAG = "UIPackageInstaller";
    private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)*");
    /**
     * Static so that every instance shares it; Java locks are reentrant, so prepareUIPackage can
     * call install while already holding it.
     */
    private static final Object LOCK = new Object();

    private final Context context;
    private final ApplicationSettings settings;

    public UIPackageInstaller(Context context, ApplicationSettings settings) {
        this.context = context;
        this.settings = settings;
    }

    /** The version in a package's file name (the last number group), or null. */
    static String versionOf(String file) {
        String name = new File(file).getName();
        if (name.toLowerCase().endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        // All matches are scanned and the last one wins: "ui2_3.4" matches "2" and then "3.4", so
        // the version is "3.4".
        Matcher m = VERSION.matcher(name);
        String version = null;
        while (m.find()) {
            version = m.group();
        }
        return version;
    }

    /**
     * Unpacks the zip and records it in the settings. The package must hold index.html at its
     * root or in its only folder. A zip lying in the UI dir (a download) is removed afterwards.
     */
    public boolean install(String file) {
        // Bad paths return false before any folder or setting is touched.
        if (TextUtils.isEmpty(file) || !new File(file).isFile()) {
            return false;
        }
        String version = versionOf(file);
        if (version == null) {
            Log.e(TAG, "no version in the package name: " + file);
            return false;
        }
        synchronized (LOCK) {
            File uiDir = new File(UIPackageFileManager.getUIDir(context));
            File tmp = new File(uiDir, "." + version + ".tmp");
            File target = new File(uiDir, version);
            // Clears a temp folder left by an earlier failed attempt so the unzip starts empty.
            FileUtils.deleteDirectory(tmp.getPath());
            try {
                ZipUtils.unzipFile(new File(file), tmp);
                File root = contentRoot(tmp);
                if (root == null) {
                    Log.e(TAG, "no index.html in " + file);
                    return false;
                }
                // The old target is removed only after a valid content root was found, so a
                // package without index.html leaves the installed version in place.
                FileUtils.deleteDirectory(target.getPath());
                if (!root.renameTo(target)) {
                    return false;
                }
            } catch (IOException e) {
                Log.e(TAG, "cannot unpack " + file, e);
                return false;
            } finally {
                // Runs on every path; when root was the single subfolder, this removes the emptied
                // wrapper folder.
                FileUtils.deleteDirectory(tmp.getPath());
            }
            // Only zips whose parent is the UI dir are deleted, which are the ones
            // prepareUIPackage picks up; a zip passed in from elsewhere is kept. A failed install
            // returns earlier, so its zip stays and is tried again on the next prepareUIPackage.
            if (uiDir.equals(new File(file).getParentFile())) {
                FileUtils.deleteFile(file);
            }
            return record(version, target.getPath());
        }
    }

    /**
     * Installs the packages left in the UI dir (oldest first), then makes sure the settings name
     * an installed UI: the newest one when the recorded one is gone.
     */
    public void prepareUIPackage() {
        synchronized (LOCK) {
            // listFiles gives null when the dir is missing or unreadable, which leaves the list
            // empty.
            File[] zips = new File(UIPackageFileManager.getUIDir(context)).listFiles();
            List<File> packages = new ArrayList<>();
            if (zips != null) {
                for (File f : zips) {
                    if (f.isFile() && f.getName().toLowerCase().endsWith(".zip") && versionOf(f.getName()) != null) {
                        packages.add(f);
                    }
                }
            }
            // Sorted with MiscUtils.numericVersionCompare so the packages install oldest first;
            // each install records its own version, so the one installed last is what the settings
            // name.
            Collections.sort(packages, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return MiscUtils.numericVersionCompare(versionOf(a.getName()), versionOf(b.getName()));
                }
            });
            for (File f : packages) {
                install(f.getPath());
            }
            UIPackage recorded = settings.getUIPackage();
            // A record counts only when its folder still holds index.html as a file.
            boolean usable = recorded != null && !TextUtils.isEmpty(recorded.getPath())
                    && new File(recorded.getPath(), "index.html").isFile();
            String newest = UIPackageFileManager.getNewestUIDir(context);
            if (!usable && !TextUtils.isEmpty(newest)) {
                // The fallback takes the folder's own name as the version, the same name install
                // gives a version folder.
                record(new File(newest).getName(), newest);
            }
        }
    }

    /**
     * Accepts index.html at the top, or one lone subfolder holding it (a zip that wraps everything
     * in one folder); several entries or no index.html give null.
     */
    private static File contentRoot(File dir) {
        if (new File(dir, "index.html").isFile()) {
            return dir;
        }
        File[] children = dir.listFiles();
        if (children != null && children.length == 1 && children[0].isDirectory()
                && new File(children[0], "index.html").isFile()) {
            return children[0];
        }
        return null;
    }

    /**
     * Creates the UIPackage in the application profile when the settings have none; returns
     * whether persist succeeded.
     */
    private boolean record(String version, String path) {
        UIPackage uiPackage = settings.getUIPackage();
        if (uiPackage == null) {
            uiPackage = new UIPackage();
            settings.getApplicationProfile(false).setUiPackage(uiPackage);
        }
        uiPackage.setVersionName(version);
        uiPackage.setPath(path);
        return settings.persist();
    }
}
