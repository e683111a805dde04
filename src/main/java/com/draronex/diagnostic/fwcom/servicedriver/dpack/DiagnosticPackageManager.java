package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import android.content.Context;

import com.draronex.diagnostic.dpack.DiagnosticPackageInstaller;
import com.draronex.diagnostic.dpack.cache.IPackageCache;

import java.io.File;

/**
 * The diagnostic package service of the app. It runs the package installer and its cache in this
 * process; install and uninstall results reach the listeners as installer events.
 */
public class DiagnosticPackageManager {
    public enum LinkTypes {
        TEXT,
        JSON
    }

    /**
     * How a package names the packages it depends on: link.txt (TEXT) or link.json (JSON) in its
     * version folder.
     */
    public static class DiagnosticPackageLinkInfo {
        public LinkTypes linkType;

        public DiagnosticPackageLinkInfo(LinkTypes linkType) {
            this.linkType = linkType;
        }
    }

    /**
     * @return the link of the package, or null when its version folders hold no link file
     */
    public static DiagnosticPackageLinkInfo getLinkInfo(DiagnosticPackageInfo info) {
        File[] dirs = info == null || info.getInstallPath() == null ? null : new File(info.getInstallPath()).listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (!dirs[i].isDirectory() || !dirs[i].getName().toLowerCase().startsWith("v")) {
                continue;
            }
            if (new File(dirs[i], "link.txt").isFile()) {
                return new DiagnosticPackageLinkInfo(LinkTypes.TEXT);
            }
            if (new File(dirs[i], "link.json").isFile()) {
                return new DiagnosticPackageLinkInfo(LinkTypes.JSON);
            }
        }
        return null;
    }

    private final DiagnosticPackageInstaller installer;

    public DiagnosticPackageManager(Context context, String culture) {
        installer = DiagnosticPackageInstaller.getInstance(context, culture);
    }

    public void addListener(IDiagnosticPackageInstallerListener listener) {
        installer.addEventListener(listener);
    }

    public void removeListener(IDiagnosticPackageInstallerListener listener) {
        installer.removeEventListener(listener);
    }

    /**
     * Queues the install of a package archive (.zip) or folder ("SchemaV1://dir") under root (the
     * package root ending in "/Vehicles"; empty means the external one).
     *
     * @return false when the request is not understood or the installer is stopped
     */
    public boolean install(String path, String root, boolean forced, String userData) {
        return installer.install(path, root, userData, forced);
    }

    /**
     * Queues the uninstall of a package id, or of comma-separated ids.
     */
    public boolean uninstall(String appId) {
        return installer.uninstall(appId, "");
    }

    public void setCulture(String culture) {
        installer.setCulture(culture);
    }

    /**
     * A diagnosis of the package has ended: it is recorded as not running.
     */
    public void registerPackageStopped(String appId) {
        IPackageCache cache = installer.getPackageCache();
        DiagnosticPackageInfo info = cache.get(appId);
        if (info != null && !Boolean.FALSE.equals(info.isRunning())) {
            info.setRunning(false);
            cache.update(info, false);
        }
    }

    /**
     * The installed packages.
     */
    public IPackageCache getPackageCache() {
        return installer.getPackageCache();
    }
}
