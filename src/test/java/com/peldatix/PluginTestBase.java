package com.peldatix;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.dpack.InstallerSingleton;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.ModelProfile;

import localcloud.LocalCloud;

import androidx.core.content.FileProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would: permissions granted, the local cloud replacement on a free port with the
 * model profile pointed at it, MainActivity set up (Cordova creates the plugin from config.xml), and the
 * page's event channel opened with initJavascriptContext. Actions go through the plugin's execute.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected LocalCloud cloud;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DiagnosticApplicationPlugin plugin;
    protected Capture events;
    protected CordovaWebView webView;

    /** Everything a CallbackContext receives, in order. */
    protected static class Capture extends CallbackContext {
        final List<PluginResult> results = new ArrayList<PluginResult>();

        Capture(CordovaWebView webView) {
            super("test", webView);
        }

        @Override
        public synchronized void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        synchronized List<PluginResult> snapshot() {
            return new ArrayList<PluginResult>(results);
        }
    }

    @Before
    public void startApp() throws Exception {
        InstallerSingleton.release();
        // FileProvider keeps each authority's roots in a static cache, which outlives a test's folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        cloud = LocalCloud.start(tmp.newFolder("cloud"), 0, 0);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(tmp.newFolder("sdcard").getPath());
        ModelProfile model = ApplicationSettings.getInstance(RuntimeEnvironment.getApplication()).getModelProfile();
        String base = cloud.httpBase();
        model.setCloudPadServiceUri(base + "pad/");
        model.setCloudResRequestUri(base + "res/");
        model.setCloudOSSServiceUri(base + "oss/");
        model.setVciCheckingVerUri(base + "vci/");
        model.ecuDataUri = base + "ecudata/";
        model.setMailPort(cloud.getSmtpPort());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = ReflectionHelpers.getField(activity, "appView");
        plugin = (DiagnosticApplicationPlugin) webView.getPluginManager().getPlugin("DiagnosticApplicationPlugin");
        events = new Capture(webView);
        plugin.execute("initJavascriptContext", new JSONArray(), events);
    }

    @After
    public void stopApp() throws Exception {
        if (DiagnosticApplicationPlugin.applicationContext != null) {
            DiagnosticApplicationPlugin.applicationContext.stop();
        }
        ReflectionHelpers.setStaticField(DiagnosticApplicationPlugin.class, "applicationContext", null);
        InstallerSingleton.release();
        cloud.stop();
    }

    /** Runs an action and returns what its own callback got. */
    protected Capture exec(String action, Object... args) throws Exception {
        Capture answer = new Capture(webView);
        plugin.execute(action, new JSONArray(JSON.toJSONString(args)), answer);
        return answer;
    }

    /** Waits for the first event with this code on the event channel. */
    protected JSONObject awaitEvent(String code, long timeoutMs) throws Exception {
        long until = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            for (PluginResult result : events.snapshot()) {
                String text = result.getStrMessage();
                if (text != null && text.startsWith("{")) {
                    JSONObject event = JSON.parseObject(text);
                    if (code.equals(event.getString("code"))) {
                        return event;
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("no " + code + " event; got " + events.snapshot().size() + " results");
        return null;
    }

    /**
     * Waits for an event with this code that match accepts (null: any), takes it off the event channel's
     * list (so the next call finds a later one) and returns it.
     */
    protected JSONObject take(String code, java.util.function.Predicate<JSONObject> match, long timeoutMs)
            throws Exception {
        long until = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < until) {
            // the clock moves on as it does on a device, so delayed messages of the app's threads run
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            synchronized (events) {
                for (java.util.Iterator<PluginResult> it = events.results.iterator(); it.hasNext(); ) {
                    String text = it.next().getStrMessage();
                    if (text != null && text.startsWith("{")) {
                        JSONObject event = JSON.parseObject(text);
                        if (code.equals(event.getString("code")) && (match == null || match.test(event))) {
                            it.remove();
                            return event;
                        }
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("no matching " + code + " event; got " + events.snapshot().size() + " results");
        return null;
    }

    /** Waits for the action's own callback to get an answer other than NO_RESULT. */
    protected PluginResult awaitAnswer(Capture answer, long timeoutMs) throws Exception {
        long until = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            for (PluginResult result : answer.snapshot()) {
                if (result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
                    return result;
                }
            }
            Thread.sleep(20);
        }
        fail("no answer");
        return null;
    }

    protected File file(String name) {
        return new File(tmp.getRoot(), name);
    }
}
