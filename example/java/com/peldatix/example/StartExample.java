package com.peldatix.example;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.peldatix.MainActivity;

import localcloud.LocalCloud;
import localvdi.LocalVdi;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README): the app runs under Robolectric, this machine's Android host, with the local
 * cloud replacement, the hotspot service and Bosch VDI stand-in and the native stand-ins. It does the web
 * page's part and no more: it grants the permissions a user would grant, starts the app and MainActivity
 * (Cordova creates the plugin from res/xml/config.xml), sends the actions of a JSON file through Cordova's
 * PluginManager.exec as cordova.exec does, and prints every answer and event that comes back on the native-to-JS
 * queue.
 *
 * Run: mvn test -Dtest=StartExample -Dactions=example/actions.json
 * The file holds [{"action": "...", "args": [...], "wait": ms}, ...]; initJavascriptContext goes first, and
 * again after enterMainApplication (the main page's load makes the plugin anew).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final String SERVICE = "DiagnosticApplicationPlugin";

    @Test
    public void run() throws Exception {
        File actionsFile = new File(System.getProperty("actions", "example/actions.json"));
        JSONArray actions = JSON.parseArray(new String(Files.readAllBytes(actionsFile.toPath()), StandardCharsets.UTF_8));
        LocalCloud cloud = LocalCloud.start(new File("stubs/cloud/data"), 18080, 2525);
        LocalVdi vdi = LocalVdi.start();
        try {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            File sdcard = new File("target/example-sdcard").getAbsoluteFile();
            ShadowEnvironment.addExternalDir(sdcard.getPath());
            ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            CordovaWebView webView = ReflectionHelpers.getField(activity, "appView");
            // Robolectric's web view provider drops the frame a layout gives it: set the size a device's layout sets
            View content = activity.findViewById(android.R.id.content);
            ReflectionHelpers.setField(View.class, webView.getView(), "mRight", content.getWidth());
            ReflectionHelpers.setField(View.class, webView.getView(), "mBottom", content.getHeight());
            PluginManager pluginManager = webView.getPluginManager();
            NativeToJsMessageQueue queue = ReflectionHelpers.getField(webView, "nativeToJsMessageQueue");
            queue.setBridgeMode(0);
            int callbackId = 1;
            for (int i = 0; i < actions.size(); i++) {
                JSONObject step = actions.getJSONObject(i);
                String action = step.getString("action");
                String args = step.containsKey("args") ? step.getJSONArray("args").toJSONString() : "[]";
                String id = SERVICE + (callbackId++);
                System.out.println(">> " + action + " " + args);
                pluginManager.exec(SERVICE, action, id, args);
                long until = System.currentTimeMillis() + (step.containsKey("wait") ? step.getLongValue("wait") : 1000);
                do {
                    // the clock moves with the wall clock, so the app's delayed messages run when due
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    String messages = queue.popAndEncode(false);
                    if (messages != null) {
                        System.out.println("<< " + messages);
                    }
                    Thread.sleep(50);
                } while (System.currentTimeMillis() < until);
            }
        } finally {
            vdi.stop();
            cloud.stop();
        }
    }
}
