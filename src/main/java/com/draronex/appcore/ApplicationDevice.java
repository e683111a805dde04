/*
 * isStayUp keeps the device awake by two means: a screen flag on the window of the activity in
 * front, or a partial wake lock when no activity exists; the lock is made once and reused.
 */
package com.draronex.appcore;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.draronex.diagnostic.fwcom.ActivityManager;

/**
 * Keeps the device awake while long work (a download) runs: the screen of the activity in front
 * stays on; without an activity a wake lock holds the CPU, where the app may take one.
 */
public class ApplicationDevice {
    private static final String TAG = "ApplicationDevice";

    private final Context context;
    private PowerManager.WakeLock wakeLock;

    public ApplicationDevice(Context context) {
        this.context = context;
    }

    public synchronized void isStayUp(final boolean stayUp) {
        // The activity is read once per call; its window flag is changed on that activity's UI
        // thread.
        final Activity activity = ActivityManager.getInstance().getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (stayUp) {
                        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    } else {
                        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                }
            });
        }
        // Switching off releases the lock whether or not an activity exists, and only if it is
        // held.
        if (!stayUp) {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } else if (activity == null) {
            try {
                if (wakeLock == null) {
                    PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "diagnosis:stayup");
                    // Not reference counted, so one release undoes any number of acquires.
                    wakeLock.setReferenceCounted(false);
                }
                // Acquired with no timeout, so the lock stays held until isStayUp(false).
                wakeLock.acquire();
            } catch (SecurityException e) {
                Log.w(TAG, "no WAKE_LOCK permission, the device may sleep");
            }
        }
    }
}
