/*
 * Stores string values on disk, one file per key, named by the MD5 hex digest of the key. get
 * hands out one instance per cache dir, and put and getAsString lock on that instance, so reads
 * and writes within the process do not interleave. A null value passed to put deletes the key's
 * file instead of writing one.
 */
package com.draronex.diagnostic.fwcom;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * A small key/value store on disk, one UTF-8 file per key under the app's cache dir ("ACache").
 * Values survive restarts until the system clears the cache.
 */
public class ACache {
    private static final String TAG = "ACache";
    private static final String DIR_NAME = "ACache";
    /**
     * Keyed by absolute path, so callers whose contexts share a cache dir also share one instance
     * and therefore one lock.
     */
    private static final Map<String, ACache> INSTANCES = new HashMap<String, ACache>();

    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
    }

    public static ACache get(Context context) {
        File dir = new File(context.getCacheDir(), DIR_NAME);
        synchronized (INSTANCES) {
            ACache cache = INSTANCES.get(dir.getAbsolutePath());
            if (cache == null) {
                cache = new ACache(dir);
                INSTANCES.put(dir.getAbsolutePath(), cache);
            }
            return cache;
        }
    }

    /**
     * Stores value under key; a null value removes the key.
     */
    public synchronized void put(String key, String value) {
        File file = fileOf(key);
        if (value == null) {
            if (file.exists() && !file.delete()) {
                Log.w(TAG, "cannot remove " + key);
            }
            return;
        }
        // The dir is created only when a value is stored; removing a key and reading need no dir.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
            return;
        }
        // The whole value goes to a side file first, so a failed write or rename leaves the key's
        // earlier file as it was, and the side file is then deleted.
        File temp = new File(dir, file.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            out.write(value.getBytes("UTF-8"));
            out.close();
            // Cleared after closing so finally does not close the stream twice; a failed close
            // lands in the catch and discards the side file.
            out = null;
            if (!temp.renameTo(file)) {
                throw new IOException("rename failed");
            }
        } catch (IOException ex) {
            Log.w(TAG, "cannot store " + key, ex);
            temp.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The value stored under key, or null when there is none.
     */
    public synchronized String getAsString(String key) {
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            // All bytes are gathered before decoding, so a UTF-8 character split across two chunks
            // still decodes whole.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (IOException ex) {
            Log.w(TAG, "cannot read " + key, ex);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File fileOf(String key) {
        try {
            // String.valueOf turns a null key into the text null, so a null key and the key "null"
            // share one file.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(key).getBytes("UTF-8"));
            StringBuilder name = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask makes each byte print as two lowercase hex digits, e.g. -1 as ff, so
                // the 16-byte digest gives a 32-character file name.
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException | IOException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
