package com.draronex.diagnostic.fwcom;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in the foreground (the last one resumed). The activity is held weakly so a
 * destroyed activity is not kept alive.
 */
public final class ActivityManager {
    private static final ActivityManager INSTANCE = new ActivityManager();

    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ActivityManager() {
    }

    public static ActivityManager getInstance() {
        return INSTANCE;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public Activity getCurrentActivity() {
        return currentActivity.get();
    }
}
