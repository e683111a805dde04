package com.peldatix.patch;

import android.app.Activity;

/**
 * A fix-up for one device or model, run by the Patcher at a stage of the main activity's life.
 */
public interface IPatch {
    enum PatchOpportunities {
        /** In onCreate, before the window and the web view are set up. */
        WhenCreating,
        /** In onResume, each time the app comes to the front. */
        WhenResume
    }

    /** The stage this patch runs at. */
    PatchOpportunities getOpportunity();

    /** Whether the patch applies on this device. */
    boolean isApplicable(Activity activity);

    void patch(Activity activity, Object extra);
}
