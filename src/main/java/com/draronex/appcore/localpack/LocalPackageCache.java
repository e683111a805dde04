package com.draronex.appcore.localpack;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageManager;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.IDiagnosticPackageInstallerListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The package list the UI shows: the valid installed packages of the user's culture from the
 * package manager's cache, without the packages hidden or uninstalled here, plus the virtual
 * packages (external apps, ECU pictures). It is rebuilt when next read after a change; every
 * change, including the installer's installs and uninstalls, is announced to the listeners.
 */
public class LocalPackageCache {
    private static final String TAG = "LocalPackageCache";

    public interface ILocalPackageCacheListener {
        void onLocalPackageCacheUpdated();
    }

    private final DiagnosticPackageManager packageManager;
    private final Callable<List<DiagnosticPackageInfo>> virtualPackages;
    private final CopyOnWriteArrayList<ILocalPackageCacheListener> listeners =
            new CopyOnWriteArrayList<ILocalPackageCacheListener>();
    private final Set<String> hidden = new HashSet<String>();
    private String culture;
    private List<DiagnosticPackageInfo> packages;
    private String json;

    /**
     * @param virtualPackages the virtual packages to list after the installed ones, or null
     */
    public LocalPackageCache(DiagnosticPackageManager packageManager, String culture,
                             Callable<List<DiagnosticPackageInfo>> virtualPackages) {
        this.packageManager = packageManager;
        this.culture = culture;
        this.virtualPackages = virtualPackages;
        packageManager.addListener(new IDiagnosticPackageInstallerListener() {
            @Override
            public void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                if (args.getErrorCode() == 0 && args.getPackageInfo() != null) {
                    packageInstalled(args.getPackageInfo().getApplicationId());
                }
            }

            @Override
            public void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args) {
                for (String id : args.getId() == null ? new String[0] : args.getId().split(",")) {
                    packageUninstalled(id);
                }
            }
        });
    }

    public void addEventListener(ILocalPackageCacheListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeEventListener(ILocalPackageCacheListener listener) {
        listeners.remove(listener);
    }

    /** The package list as a JSON array ("[]" when empty). */
    public synchronized String getCacheJson() {
        if (json == null) {
            json = JSON.toJSONString(getCacheObject());
        }
        return json;
    }

    public synchronized List<DiagnosticPackageInfo> getCacheObject() {
        if (packages == null) {
            List<DiagnosticPackageInfo> list = new ArrayList<DiagnosticPackageInfo>();
            for (DiagnosticPackageInfo info : packageManager.getPackageCache().filterByCulture(culture)) {
                if (!hidden.contains(info.getApplicationId()) && info.isValid()) {
                    list.add(info);
                }
            }
            try {
                List<DiagnosticPackageInfo> virtual = virtualPackages == null ? null : virtualPackages.call();
                if (virtual != null) {
                    list.addAll(virtual);
                }
            } catch (Exception ex) {
                Log.e(TAG, "virtual packages not listed", ex);
            }
            packages = list;
        }
        return new ArrayList<DiagnosticPackageInfo>(packages);
    }

    /** The package manager now shows texts of this culture; the list follows. */
    public void cultureChanged(String culture) {
        synchronized (this) {
            this.culture = culture;
        }
        invalidate();
    }

    public void packageInstalled(String id) {
        synchronized (this) {
            hidden.remove(id);
        }
        invalidate();
    }

    /** Leaves the package out of the list, also while the package manager still holds it. */
    public void packageUninstalled(String id) {
        synchronized (this) {
            hidden.add(id);
        }
        invalidate();
    }

    /** Rebuilds the list now and announces it. */
    public void refresh() {
        synchronized (this) {
            packages = null;
            json = null;
            getCacheJson();
        }
        notifyUpdated();
    }

    /** Drops the list, to be rebuilt when next read, and announces the change. */
    public void invalidate() {
        synchronized (this) {
            packages = null;
            json = null;
        }
        notifyUpdated();
    }

    private void notifyUpdated() {
        for (ILocalPackageCacheListener listener : listeners) {
            listener.onLocalPackageCacheUpdated();
        }
    }
}
