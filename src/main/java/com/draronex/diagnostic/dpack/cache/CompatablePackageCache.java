package com.draronex.diagnostic.dpack.cache;

import android.content.Context;

import com.draronex.diagnostic.dpack.cache.sqlite.SqlitePackageCache;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageCultureInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

/**
 * The package cache the installer uses: the SQLite cache, with every loaded package showing the
 * texts of the cache's culture where it has them. Beside it lives the legacy app's JSON package
 * cache file, next to which the installer marks (".flag") that the legacy packages were taken over.
 */
public class CompatablePackageCache extends SqlitePackageCache {
    private static final String LEGACY_STORAGE_FILE = "package_cache.json";

    private final Context context;
    private final String culture;

    public CompatablePackageCache(Context context, String culture) {
        super(context);
        this.context = context;
        this.culture = culture;
    }

    public String getStorageFileFullPath() {
        return DiagnosticPackageFileManager.getExternalRoot(context) + LEGACY_STORAGE_FILE;
    }

    @Override
    public synchronized boolean init() {
        boolean loaded = super.init();
        for (DiagnosticPackageInfo info : getDatabase().values()) {
            applyCulture(info);
        }
        return loaded;
    }

    private void applyCulture(DiagnosticPackageInfo info) {
        DiagnosticPackageCultureInfo[] cultureInfos = info.getCultureInformationList();
        if (cultureInfos == null) {
            return;
        }
        for (DiagnosticPackageCultureInfo cultureInfo : cultureInfos) {
            if (cultureInfo != null && MiscUtils.matchCulture(cultureInfo.getCulture(), culture)) {
                info.setSelectedCulture(cultureInfo.getCulture());
                info.setText(cultureInfo.getText());
                info.setDescription(cultureInfo.getDescription());
                info.setKeywords(cultureInfo.getKeywords());
                info.setIconPath(cultureInfo.getIconPath());
                info.setTopMenuPath(cultureInfo.getTopMenuPath());
                info.setFuncPdfPath(cultureInfo.getFuncPdfPath());
                return;
            }
        }
    }
}
