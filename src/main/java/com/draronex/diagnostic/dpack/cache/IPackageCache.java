package com.draronex.diagnostic.dpack.cache;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * The installed packages by application id, kept in memory and in a store.
 */
public interface IPackageCache {
    DiagnosticPackageInfo get(String id);

    boolean add(DiagnosticPackageInfo info);

    /**
     * @return the removed package, or null when none had this id
     */
    DiagnosticPackageInfo remove(String id);

    /**
     * Stores a changed package; one not in the cache is added only when addIfAbsent.
     */
    boolean update(DiagnosticPackageInfo info, boolean addIfAbsent);

    /**
     * The packages that carry texts of the culture ("en" matches "en-US").
     */
    DiagnosticPackageInfo[] filterByCulture(String culture);
}
