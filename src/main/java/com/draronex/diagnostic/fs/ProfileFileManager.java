package com.draronex.diagnostic.fs;

import android.content.Context;

import java.io.File;

/**
 * The user's part of the application profile as JSON ({"userProfile":{"culture":...},"uiPackage":{...}}),
 * the file com.draronex.settings.ApplicationProfileStorage reads and writes.
 */
public class ProfileFileManager {
    private static final String PROFILE_FILE = "profile/application_profile.json";

    public static String getProfileFile(Context context) {
        return new File(context.getFilesDir(), PROFILE_FILE).getPath();
    }
}
