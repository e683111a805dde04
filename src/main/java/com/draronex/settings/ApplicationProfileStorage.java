package com.draronex.settings;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fs.ProfileFileManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Map;

/**
 * Reads and writes the application profile.
 *
 * The model profile is the product's: it ships in assets/profile/model.json and is read from there
 * on every load, never stored. The stored file (in the app's files dir) holds only the user's part,
 * {"userProfile":{...},"uiPackage":{...}}; anything else in it, such as the model profile that older
 * files carry, is ignored. The user profile merges field by field: every key the stored file has
 * wins, every key it lacks comes from the asset's "userProfile" defaults.
 */
public final class ApplicationProfileStorage {
    private static final String TAG = "ProfileStorage";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    static final String MODEL_ASSET = "profile/model.json";
    private static final String[] STORED_KEYS = {"userProfile", "uiPackage"};

    private ApplicationProfileStorage() {
    }

    /**
     * Loads the profile. With withModelDefaults the asset gives the model profile and fills in what
     * is not stored (the result is never null); without it only the stored file is read, and null
     * means nothing is stored.
     */
    public static ApplicationProfile load(Context context, boolean withModelDefaults) {
        JSONObject stored = readStored(context);
        if (!withModelDefaults) {
            return stored == null ? null : toProfile(stored);
        }
        JSONObject merged = readAsset(context);
        if (stored != null) {
            for (Map.Entry<String, Object> entry : stored.entrySet()) {
                Object base = merged.get(entry.getKey());
                if (base instanceof JSONObject && entry.getValue() instanceof JSONObject) {
                    putNonNull((JSONObject) base, (JSONObject) entry.getValue());
                } else if (entry.getValue() != null) {
                    merged.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return toProfile(merged);
    }

    /** Writes the user's part of the profile; the file is replaced only once the new one is complete. */
    public static boolean save(Context context, ApplicationProfile profile) {
        File file = profileFile(context);
        File tmp = new File(file.getPath() + ".tmp");
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            out.write(storedJson(profile).getBytes(UTF8));
            out.close();
            out = null;
            return tmp.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + file, e);
            tmp.delete();
            return false;
        } finally {
            closeQuietly(out);
        }
    }

    /** The part of the profile that is stored: the user profile and the UI package. */
    static String storedJson(ApplicationProfile profile) {
        JSONObject json = new JSONObject(true);
        json.put(STORED_KEYS[0], profile.getUserProfile());
        json.put(STORED_KEYS[1], profile.getUiPackage());
        return json.toJSONString();
    }

    static File profileFile(Context context) {
        return new File(ProfileFileManager.getProfileFile(context));
    }

    private static void putNonNull(JSONObject target, JSONObject values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            if (entry.getValue() != null) {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }

    private static ApplicationProfile toProfile(JSONObject json) {
        ApplicationProfile profile = json.toJavaObject(ApplicationProfile.class);
        if (profile.getModelProfile() == null) {
            profile.setModelProfile(new ModelProfile());
        }
        if (profile.getUserProfile() == null) {
            profile.setUserProfile(new UserProfile());
        }
        return profile;
    }

    /** The stored profile, or null when there is none or it cannot be read (the defaults then apply). */
    private static JSONObject readStored(Context context) {
        File file = profileFile(context);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            JSONObject json = JSON.parseObject(readText(in));
            json.keySet().retainAll(Arrays.asList(STORED_KEYS));
            return json;
        } catch (Exception e) {
            Log.e(TAG, "stored profile unreadable, using the model defaults: " + file, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    private static JSONObject readAsset(Context context) {
        InputStream in = null;
        try {
            in = context.getAssets().open(MODEL_ASSET);
            JSONObject json = JSON.parseObject(readText(in));
            if (json == null) {
                throw new IllegalStateException("empty model profile " + MODEL_ASSET);
            }
            return json;
        } catch (IOException e) {
            throw new IllegalStateException("model profile missing from assets: " + MODEL_ASSET, e);
        } finally {
            closeQuietly(in);
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), UTF8);
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
