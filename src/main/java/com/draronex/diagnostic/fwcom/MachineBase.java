package com.draronex.diagnostic.fwcom;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A component with a start/stop life cycle. start runs onStart once and stop runs onStop once.
 * isRunning is already true while onStart runs, so onStart may use the running machine. No lock
 * is held while onStart or onStop run.
 */
public abstract class MachineBase {
    private static final String TAG = "MachineBase";

    private final AtomicBoolean running = new AtomicBoolean(false);

    protected MachineBase() {
    }

    /**
     * Returns true when the machine runs afterwards (also when it already ran). When onStart throws,
     * the machine is left stopped and false is returned.
     */
    public boolean start() {
        if (!running.compareAndSet(false, true)) {
            return true;
        }
        try {
            onStart();
            return true;
        } catch (Exception ex) {
            Log.e(TAG, getClass().getSimpleName() + " failed to start", ex);
            running.set(false);
            return false;
        }
    }

    /**
     * Stops a running machine; does nothing when it is not running.
     */
    public void stop() {
        if (running.compareAndSet(true, false)) {
            onStop();
        }
    }

    public boolean isRunning() {
        return running.get();
    }

    protected void onStart() throws Exception {
    }

    protected void onStop() {
    }
}
