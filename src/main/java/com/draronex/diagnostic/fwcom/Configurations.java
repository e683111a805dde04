package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Process-wide configuration. The installing flag lives in memory. The other values come from the
 * properties file "configurations.properties" in the app's files dir, read again whenever the file
 * changes:
 * <pre>
 * downloadVciPath=/path/to/vci.bin   firmware image to flash instead of the bundled one
 * smartEnter=true                     enter smart mode once after the VCI is initialised
 * product=KT800DLITE                  product variant
 * </pre>
 * Without the file every value is empty or false.
 */
public class Configurations {
    public static final String FILE_NAME = "configurations.properties";
    private static final String TAG = "Configurations";
    private static final Configurations INSTANCE = new Configurations();

    private volatile boolean installing;
    private Properties properties = new Properties();
    private File loadedFile;
    private long loadedModified = -1;
    private long loadedLength = -1;

    private Configurations() {
    }

    public static Configurations getInstance() {
        return INSTANCE;
    }

    /**
     * Set while a diagnostic package is being installed.
     */
    public void setInstalling(boolean installing) {
        this.installing = installing;
    }

    /**
     * The firmware image configured by downloadVciPath, or "" when none is configured or the file
     * does not exist.
     */
    public String getDownloadVciPath() {
        String path = getValue("downloadVciPath");
        if (path.length() == 0 || !new File(path).isFile()) {
            return "";
        }
        return path;
    }

    public boolean isKT800DLITE() {
        return "KT800DLITE".equalsIgnoreCase(getValue("product"));
    }

    public boolean isSmartEnter() {
        return Boolean.parseBoolean(getValue("smartEnter"));
    }

    private synchronized String getValue(String key) {
        reloadIfChanged();
        String value = properties.getProperty(key);
        return value == null ? "" : value.trim();
    }

    private void reloadIfChanged() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return;
        }
        File file = new File(context.getFilesDir(), FILE_NAME);
        boolean exists = file.isFile();
        long modified = exists ? file.lastModified() : 0;
        long length = exists ? file.length() : -1;
        if (file.equals(loadedFile) && modified == loadedModified && length == loadedLength) {
            return;
        }
        Properties loaded = new Properties();
        if (exists) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                loaded.load(in);
            } catch (IOException ex) {
                Log.w(TAG, "cannot read " + file, ex);
            } finally {
                MiscUtils.closeObject(in);
            }
        }
        properties = loaded;
        loadedFile = file;
        loadedModified = modified;
        loadedLength = length;
    }
}
