package com.draronex.diagnostic.fwcom.media;

import android.content.Intent;

/**
 * Starts an activity so that its result comes back to the host's onActivityResult (a Cordova
 * plugin passes itself to CordovaInterface.startActivityForResult).
 */
public interface IActivityLauncher {
    void startActivityForResult(Intent intent, int requestCode);
}
