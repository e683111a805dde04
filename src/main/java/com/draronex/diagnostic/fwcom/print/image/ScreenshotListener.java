package com.draronex.diagnostic.fwcom.print.image;

import android.graphics.Bitmap;

/**
 * Hears how a Screenshot goes. onPreStart runs in start(), before the capture; onSuccess or onFail
 * follows on the main thread.
 */
public interface ScreenshotListener {
    void onSuccess(Bitmap bitmap, boolean longScreenshot);

    /**
     * @param errorCode one of Screenshot.ERROR_*
     */
    void onFail(int errorCode, String message);

    void onPreStart();
}
