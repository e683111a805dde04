package com.draronex.diagnostic.dpack;

import android.content.Context;

import com.draronex.diagnostic.dpack.cache.CompatablePackageCache;
import com.draronex.diagnostic.dpack.cache.IPackageCache;

public class PackageCacheFactory {
    /**
     * A loaded package cache whose packages show the texts of the given culture.
     */
    public static IPackageCache buildCompatablePackageCache(String culture, Context context) {
        CompatablePackageCache cache = new CompatablePackageCache(context, culture);
        cache.init();
        return cache;
    }
}
