package com.peldatix.patch;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the patches of a stage in their order. A failing patch is logged and the next one still
 * runs.
 */
public class Patcher {
    private static final String TAG = "Patcher";
    private static final Patcher instance = new Patcher();

    private final List<IPatch> patches = new ArrayList<IPatch>();

    public static Patcher getInstance() {
        return instance;
    }

    private Patcher() {
    }

    /**
     * @return how many patches ran
     */
    public int patch(IPatch.PatchOpportunities when, Activity activity, Object extra) {
        List<IPatch> snapshot;
        synchronized (this) {
            snapshot = new ArrayList<IPatch>(patches);
        }
        int ran = 0;
        for (IPatch p : snapshot) {
            if (p.getOpportunity() != when) {
                continue;
            }
            try {
                if (p.isApplicable(activity)) {
                    p.patch(activity, extra);
                    ran++;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "patch " + p.getClass().getSimpleName() + " failed at " + when, e);
            }
        }
        return ran;
    }
}
