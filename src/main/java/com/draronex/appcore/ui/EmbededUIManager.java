package com.draronex.appcore.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The web UI shipped in the app's assets: embeded_ui/version names the version and
 * embeded_ui/&lt;version&gt;/ holds the UI. Releasing it packs that folder into a UI package zip
 * (ui_&lt;version&gt;.zip in the cache dir) that UIPackageInstaller installs.
 */
public class EmbededUIManager {
    private static final String TAG = "EmbededUIManager";
    static final String ASSET_ROOT = "embeded_ui";

    public interface IEmbededUIListener {
        void onEmbledUIReleased(String embledContentName);
    }

    private final Context context;
    private final IEmbededUIListener listener;

    public EmbededUIManager(Context context, IEmbededUIListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** The embedded UI's version, or "" when the app ships none. */
    public String getUIVserion() {
        InputStream in = null;
        try {
            in = context.getAssets().open(ASSET_ROOT + "/version");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new String(out.toByteArray(), "UTF-8").trim();
        } catch (IOException e) {
            return "";
        } finally {
            close(in);
        }
    }

    /** Packs the embedded UI into a zip on the calling thread; returns its path, or null. */
    public synchronized String releaseEmbededUISync() {
        String version = getUIVserion();
        if (version.length() == 0) {
            return null;
        }
        File dir = new File(context.getCacheDir(), ASSET_ROOT);
        File zip = new File(dir, "ui_" + version + ".zip");
        if (!FileUtils.createDir(dir.getPath())) {
            return null;
        }
        ZipOutputStream out = null;
        try {
            out = new ZipOutputStream(new FileOutputStream(zip));
            int count = pack(context.getAssets(), ASSET_ROOT + "/" + version, "", out);
            out.close();
            out = null;
            if (count == 0) {
                FileUtils.deleteFile(zip.getPath());
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot release the embedded UI", e);
            close(out);
            FileUtils.deleteFile(zip.getPath());
            return null;
        }
        if (listener != null) {
            listener.onEmbledUIReleased(zip.getPath());
        }
        return zip.getPath();
    }

    /** Adds the asset (a file, or a folder with everything below it); returns the files added. */
    private static int pack(AssetManager assets, String asset, String entry, ZipOutputStream out) throws IOException {
        String[] children = assets.list(asset);
        if (children != null && children.length > 0) {
            int count = 0;
            for (String child : children) {
                count += pack(assets, asset + "/" + child, entry.length() == 0 ? child : entry + "/" + child, out);
            }
            return count;
        }
        if (entry.length() == 0) {
            return 0;
        }
        InputStream in = assets.open(asset);
        try {
            out.putNextEntry(new ZipEntry(entry));
            copy(in, out);
            out.closeEntry();
        } finally {
            in.close();
        }
        return 1;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
