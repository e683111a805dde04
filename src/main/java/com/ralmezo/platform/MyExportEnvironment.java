/*
 * Bridges the native diagnosis library to Java. Native code calls the trigger methods from any
 * thread; each one wraps its event and posts it to the main looper, where every registered
 * callback receives it in turn. Firmware download flags are kept per serial number in private
 * shared preferences. The path and version getters answer the library's queries from the cache,
 * files and assets directories.
 */
package com.ralmezo.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Java side of the native library: it passes the library's events on to the registered
 * callbacks on the main thread, keeps per VCI serial number whether its firmware was downloaded,
 * and answers the paths and firmware versions the library asks for. A firmware image's version is
 * its first two bytes, unsigned little-endian.
 */
public class MyExportEnvironment {
    private static final String TAG = "MyExportEnvironment";
    private static final String FIRMWARE_PREFERENCES = "vci_firmware_state";
    private static final String BINS_DIR = "bins";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets post iterate on the main thread while callbacks are added or removed
     * elsewhere, without a concurrent modification error.
     */
    private final List<DiagnosisNativeCallback> callbacks = new CopyOnWriteArrayList<DiagnosisNativeCallback>();
    /**
     * Volatile so that a value set on one thread is seen by readers on any other thread.
     */
    private volatile String executablePackageAssembly;

    public MyExportEnvironment(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void addCallback(DiagnosisNativeCallback callback) {
        // A callback that is already registered is not added again, so it receives each event
        // once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(DiagnosisNativeCallback callback) {
        callbacks.remove(callback);
    }

    private interface Event {
        void fire(DiagnosisNativeCallback callback);
    }

    /**
     * Callbacks run in the main handler's queue order; a callback that throws is logged and the
     * rest still get the event.
     */
    private void post(final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DiagnosisNativeCallback callback : callbacks) {
                    try {
                        event.fire(callback);
                    } catch (Exception ex) {
                        Log.e(TAG, "native event callback failed", ex);
                    }
                }
            }
        });
    }

    public void triggerNativeMessagePrepared() {
        post(new Event() {
            @Override
            public void fire(DiagnosisNativeCallback callback) {
                callback.onNativeMessagePrepared();
            }
        });
    }

    public void triggerVCIFirmwareUpgradeProgressChanged(final int progress) {
        post(new Event() {
            @Override
            public void fire(DiagnosisNativeCallback callback) {
                // progress is captured as final, so the posted runnable reports the value from the
                // moment of the trigger.
                callback.onVCIFirmwareUpgradeProgressChanged(progress);
            }
        });
    }

    public void triggerZooFirmwareUpgradeProgressChanged(final int progress) {
        post(new Event() {
            @Override
            public void fire(DiagnosisNativeCallback callback) {
                callback.onZooFirmwareUpgradeProgressChanged(progress);
            }
        });
    }

    public void triggerCloseDynamicLibraryCompleted() {
        post(new Event() {
            @Override
            public void fire(DiagnosisNativeCallback callback) {
                callback.onCloseDynamicLibraryCompleted();
            }
        });
    }

    private SharedPreferences firmwareState() {
        return context.getSharedPreferences(FIRMWARE_PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean isVCIFirmwareDownloaded(String serialNo) {
        // A null or empty serial number, or one that was never set, reads as not downloaded.
        return !TextUtils.isEmpty(serialNo) && firmwareState().getBoolean(serialNo, false);
    }

    public void setVCIFirmwareDownloaded(String serialNo, boolean downloaded) {
        if (TextUtils.isEmpty(serialNo)) {
            return;
        }
        // apply saves asynchronously, yet a read right after already sees the new value through
        // the same preferences object.
        firmwareState().edit().putBoolean(serialNo, downloaded).apply();
    }

    /**
     * The diagnosis program (libscan.so) the library loads; set by whoever runs a package.
     */
    public String getExecutablePackageAssembly() {
        return executablePackageAssembly;
    }

    public void setExecutablePackageAssembly(String path) {
        this.executablePackageAssembly = path;
    }

    public String getTempFileDirectory() {
        File dir = context.getCacheDir();
        // A directory that cannot be created is only logged, and the path is returned anyway.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
        // The trailing separator lets the caller append a file name directly.
        return dir.getAbsolutePath() + File.separator;
    }

    public String getExternalStorageDirectory() {
        return DiagnosticPackageFileManager.getExternalRoot(context);
    }

    /**
     * Version of files/bins/&lt;imageName&gt;; 0 when it is missing.
     */
    public short getVciFirmwareVersion(String imageName) {
        // For example, the image name vci.bin resolves to <files dir>/bins/vci.bin.
        String path = context.getFilesDir().getPath() + File.separator + BINS_DIR + File.separator + imageName;
        return getVciFirmwareVersionforPath(path);
    }

    /**
     * Version of the image shipped in the assets; 0 when it is missing.
     */
    public short getVciFirmwareVersionforAssets(String imageName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(imageName);
            int low = in.read();
            int high = in.read();
            // Little-endian: the bytes 0x34 then 0x12 give 0x1234 (4660). A file with fewer than
            // two bytes gives 0, and a high byte of 0x80 or more gives a negative short.
            return (low < 0 || high < 0) ? 0 : (short) ((high << 8) | low);
        } catch (IOException e) {
            return 0;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Version of the image at path; 0 when it is missing or shorter than two bytes.
     */
    public static short getVciFirmwareVersionforPath(String path) {
        int version = FileUtils.getVciLocalVersion(path);
        // Negative results become 0, and the cast keeps only the low 16 bits.
        return version < 0 ? 0 : (short) version;
    }
}
