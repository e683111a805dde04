/*
 * Sets up process-wide state when the app starts. It installs MultiDex, records each resumed
 * activity in the shared ActivityManager singleton, initializes ContextHolder, and builds an
 * ApplicationEnvironment from the application context with its debug flag taken from BuildConfig.
 * The builder and environment are kept in fields and returned by getters, so they are null until
 * onCreate has run. onTerminate goes through releaseResource, which stops the builder's
 * network-state watch.
 */
package com.peldatix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.util.Log;
import android.webkit.WebView;

import com.draronex.bugm.BuglyApplication;
import com.draronex.diagnostic.fwcom.ActivityManager;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationEnvironment;
import com.draronex.settings.ApplicationEnvironmentBuilder;

import org.apache.cordova.CallbackContext;

public class DiagnosticApplication extends Application {
    private ApplicationEnvironmentBuilder environmentBuilder;
    private ApplicationEnvironment environment;
    private BuglyApplication buglyApplication;

    public DiagnosticApplication() {
    }

    public BuglyApplication getBuglyApplication() {
        return buglyApplication;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed in attachBaseContext, which runs before onCreate, so
        // classes in secondary dex files can load by the time onCreate uses them.
        MultiDex.install(this);
    }

    public ApplicationEnvironment getEnvironment() {
        return environment;
    }

    public ApplicationEnvironmentBuilder getEnvironmentBuilder() {
        return environmentBuilder;
    }
    /**
     * This field is public and static, so one value is shared by all code in the process and
     * outlives any activity; this class never assigns it.
     */
    public static CallbackContext callbackContext;

    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        // The callbacks are registered before the environment is built, so an activity resumed
        // during later setup is still recorded.
        this.registerActivity();
        ContextHolder.init(this);
        // The builder is created first and kept, because the environment comes from it and
        // releaseResource later needs it to stop the network watch.
        this.environmentBuilder = new ApplicationEnvironmentBuilder(this.getApplicationContext());
        this.environment = this.environmentBuilder.buildEnvironment();
        // BuildConfig.DEBUG is false in this build, so the environment is set to non-debug.
        this.environment.setDebug(BuildConfig.DEBUG);
        this.environment.isDebug();
        // WebViewPDFPrinter draws the whole page only if this ran before any web view was made.
        WebView.enableSlowWholeDocumentDraw();
    }

    public void onTerminate() {
        this.releaseResource();
        super.onTerminate();
    }

    public void releaseResource() {
        // The builder is null if releaseResource runs before onCreate has assigned it, and this
        // check skips the stop call in that case.
        if (this.environmentBuilder != null) {
            this.environmentBuilder.stopWatchNetworkState();
        }

    }

    private void registerActivity() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
            }

            public void onActivityResumed(Activity activity) {
                // Only resume updates the current activity. Pause and destroy never clear it, so
                // it always holds the most recently resumed activity.
                ActivityManager.getInstance().setCurrentActivity(activity);
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
                Log.d("DiagnosticApplication", "DiagnosticApplication>>>>>>>>onActivityDestroyed");
            }
        });
    }
}
