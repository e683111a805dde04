package com.draronex.settings;

import android.content.Context;

/**
 * The settings of this process: one live application profile, the model profile from the app's
 * assets and the user's part from storage (see ApplicationProfileStorage); persist() writes the
 * user's part back. Changes to the live model profile last for the process.
 */
public class ApplicationSettings {
    private static ApplicationSettings instance;

    private final Context context;
    private final ApplicationProfile profile;
    private String persistedJson;

    private ApplicationSettings(Context context) {
        this.context = context;
        this.profile = ApplicationProfileStorage.load(context, true);
    }

    /** The one instance for this application; loaded on first use. */
    public static synchronized ApplicationSettings getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new ApplicationSettings(app);
        }
        return instance;
    }

    /** Drops the loaded settings, as a process restart does; the next getInstance reads storage. */
    static synchronized void reset() {
        instance = null;
    }

    /**
     * fromStorage false: the live profile, which persist() writes. fromStorage true: a fresh copy
     * of what is stored now (with defaults), for readers outside the settings' owner; changing
     * that copy changes nothing.
     */
    public ApplicationProfile getApplicationProfile(boolean fromStorage) {
        return fromStorage ? ApplicationProfileStorage.load(context, true) : profile;
    }

    public ModelProfile getModelProfile() {
        return profile.getModelProfile();
    }

    public UserProfile getUserProfile() {
        return profile.getUserProfile();
    }

    public UIPackage getUIPackage() {
        return profile.getUiPackage();
    }

    /**
     * Writes the user's part of the live profile. It is skipped (and counts as done) when the content equals what
     * this instance wrote last and the user profile was not marked changed.
     */
    public synchronized boolean persist() {
        UserProfile user = profile.getUserProfile();
        String json = ApplicationProfileStorage.storedJson(profile);
        if (json.equals(persistedJson) && (user == null || !user.isChanged())) {
            return true;
        }
        if (!ApplicationProfileStorage.save(context, profile)) {
            return false;
        }
        persistedJson = json;
        if (user != null) {
            user.setChanged(false);
        }
        return true;
    }
}
