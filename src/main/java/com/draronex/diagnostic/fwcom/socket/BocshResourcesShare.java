package com.draronex.diagnostic.fwcom.socket;

import android.content.Context;

import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.ContextHolder;

import java.io.File;

/**
 * The folder the app shares with the local hostapd service: it holds the serial number of the VDI
 * bound last (see BocshFileUtils).
 */
public class BocshResourcesShare {
    private static final String SHARE_DIR = "bocsh";
    private static final BocshResourcesShare INSTANCE = new BocshResourcesShare();

    private BocshResourcesShare() {
    }

    public static BocshResourcesShare getInstance() {
        return INSTANCE;
    }

    /**
     * The shared folder, or null before the application started.
     */
    public File getShareDir() {
        Context context = ContextHolder.getContext();
        if (context == null) {
            return null;
        }
        return new File(DiagnosticPackageFileManager.getExternalRoot(context), SHARE_DIR);
    }

    /**
     * Makes the shared folder exist.
     *
     * @return whether it exists
     */
    public boolean bind() {
        File dir = getShareDir();
        return dir != null && (dir.isDirectory() || dir.mkdirs());
    }
}
