/*
 * Keeps packages in an insertion-ordered map keyed by application id. Every public operation is
 * synchronized on the cache, so a map change and its store callback run as one step. The boolean
 * results come from the callbacks, and the map change stays in place even when the callback
 * returns false.
 */
package com.draronex.diagnostic.dpack.cache;

import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The in-memory side of a package cache. add/remove/update change the map, then hand the package
 * to onAdd/onRemove/onUpdate, which a subclass writes to its store.
 */
public abstract class PackageCacheBase implements IPackageCache {
    /**
     * In a LinkedHashMap, putting an existing key again keeps its place, so values and
     * filterByCulture list packages in the order they were first added.
     */
    private final Map<String, DiagnosticPackageInfo> database = new LinkedHashMap<String, DiagnosticPackageInfo>();

    public PackageCacheBase() {
    }

    /**
     * Returns the live map, not a copy; subclasses change its entries directly, with no callback.
     */
    protected Map<String, DiagnosticPackageInfo> getDatabase() {
        return database;
    }

    protected boolean isLocalPackageValid(DiagnosticPackageInfo info) {
        return DiagnosticPackageInfo.isLocalPackageValid(info);
    }

    /**
     * Loads the store into memory.
     */
    public abstract boolean init();

    protected abstract boolean load();

    protected abstract boolean save();

    protected abstract boolean onAdd(DiagnosticPackageInfo info);

    protected abstract boolean onRemove(DiagnosticPackageInfo info);

    protected abstract boolean onUpdate(DiagnosticPackageInfo info);

    @Override
    public synchronized DiagnosticPackageInfo get(String id) {
        return id == null ? null : database.get(id);
    }

    @Override
    public synchronized boolean add(DiagnosticPackageInfo info) {
        // A package without an id is rejected. One whose id is already present is replaced, and
        // onAdd is called for it rather than onUpdate.
        if (info == null || TextUtils.isEmpty(info.getApplicationId())) {
            return false;
        }
        database.put(info.getApplicationId(), info);
        return onAdd(info);
    }

    @Override
    public synchronized DiagnosticPackageInfo remove(String id) {
        // The result of onRemove is ignored, so the return value reflects only the map.
        DiagnosticPackageInfo info = id == null ? null : database.remove(id);
        if (info != null) {
            onRemove(info);
        }
        return info;
    }

    @Override
    public synchronized boolean update(DiagnosticPackageInfo info, boolean addIfAbsent) {
        if (info == null || TextUtils.isEmpty(info.getApplicationId())) {
            return false;
        }
        // An absent package either goes through add, and so through onAdd, or is refused without
        // touching the map.
        if (!database.containsKey(info.getApplicationId())) {
            return addIfAbsent && add(info);
        }
        database.put(info.getApplicationId(), info);
        return onUpdate(info);
    }

    @Override
    public synchronized DiagnosticPackageInfo[] filterByCulture(String culture) {
        List<DiagnosticPackageInfo> found = new ArrayList<DiagnosticPackageInfo>();
        for (DiagnosticPackageInfo info : database.values()) {
            // The selected culture is tried first, then each listed culture until one matches; for
            // example, the query "en" takes a package whose list holds "en-US" even if "zh-CN" is
            // selected.
            boolean match = MiscUtils.matchCulture(info.getSelectedCulture(), culture);
            String[] cultures = info.getCultures();
            for (int i = 0; !match && cultures != null && i < cultures.length; i++) {
                match = MiscUtils.matchCulture(cultures[i], culture);
            }
            if (match) {
                found.add(info);
            }
        }
        // With no match the result is an empty array, never null.
        return found.toArray(new DiagnosticPackageInfo[0]);
    }
}
