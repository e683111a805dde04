/*
 * Stand-in for org.cocos2dx.lib.Cocos2dxDownloader, the cocos2d-x Java runtime class that ships
 * with the vendor's libdraronex.so (not published in any registry). Only the member the app calls
 * is here: setContext, which hands the downloader the application context.
 */
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxDownloader {
    // Read by the native side through JNI.
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx == null ? null : ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }
}
