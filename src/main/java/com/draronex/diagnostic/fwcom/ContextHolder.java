package com.draronex.diagnostic.fwcom;

import android.app.Application;
import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public final class ContextHolder {
    private static volatile Context context;

    private ContextHolder() {
    }

    public static void init(Application application) {
        context = application.getApplicationContext() != null ? application.getApplicationContext() : application;
    }

    /** The application context, or null before the application has called init. */
    public static Context getContext() {
        return context;
    }
}
