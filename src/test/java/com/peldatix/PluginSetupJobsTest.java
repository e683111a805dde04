/*
 * Drives the plugin's set-up actions end to end on top of PluginTestBase. Each test calls exec
 * with an action name, then reads either that call's own callback with awaitAnswer or the shared
 * event channel with awaitEvent or take. The zip helpers build archives in three places: under the
 * temporary cloud folder the local cloud was started on, in the app's UI dir, or in external
 * storage. take removes each event it returns, so two takes of one code read two successive
 * events.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.draronex.diagnostic.fs.UIPackageFileManager;
import com.draronex.settings.ApplicationSettings;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Jobs of the app's own set-up: event channel, web UI, settings profile, diagnostic packages. */
public class PluginSetupJobsTest extends PluginTestBase {

    /** Entries are name, content pairs. */
    protected static File zip(File file, String... entries) throws Exception {
        // The parents are created first because FileOutputStream fails on a path like
        // cloud/packages/NETCAR/V1.00/ that does not exist yet; a folder that already exists is
        // fine.
        file.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries are read in pairs, with index i the name and i + 1 the content, so zip(f,
            // "index.html", "<html>2</html>") writes one entry, and an odd count throws on the
            // last name.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
                out.closeEntry();
            }
        }
        // The archive is only complete once try-with-resources has closed the stream, which writes
        // the central directory.
        return file;
    }

    /** A diagnostic package archive of the vehicle id (English text "Car id", version V1.00). */
    protected static File packageZip(File file, String id) throws Exception {
        // For the id LOCALCAR this yields Vehicles/DEMO/LOCALCAR/EN.cfg holding "Car
        // LOCALCAR\r\n", plus a library and a data file under V1.00.
        // localPackageIsInstalledListedAndUninstalled expects that text back without the line
        // ending.
        String p = "Vehicles/DEMO/" + id + "/";
        return zip(file, p + "EN.cfg", "Car " + id + "\r\n", p + "V1.00/libscan.so", "\u007fELF",
                p + "V1.00/demo_data.mdb", "Demo data");
    }

    /**
     * The event's data is a JSON array carried as a string, so it is parsed again. The method
     * returns true at the first applicationId equal to id, and false for an empty array.
     */
    private static boolean listHas(JSONObject event, String id) {
        for (Object o : JSON.parseArray(event.getString("data"))) {
            if (id.equals(((JSONObject) o).getString("applicationId"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventChannelStaysOpenForLaterEvents() throws Exception {
        // The first result on the channel is the one from initJavascriptContext in startApp:
        // NO_RESULT with keepCallback set, which keeps the Cordova callback open for the events
        // that follow.
        PluginResult opened = events.snapshot().get(0);
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), opened.getStatus());
        assertTrue(opened.getKeepCallback());
        // The answer comes as a LOCATION_RESULT event whose from field echoes the request type;
        // awaitEvent leaves it in the list.
        exec("commonPost", JSONObject.parseObject("{\"type\":\"getLocation\"}"));
        assertEquals("getLocation", awaitEvent("LOCATION_RESULT", 5000).getString("from"));
        // Index 1 is that location event, the second result after the opening one.
        assertTrue(events.snapshot().get(1).getKeepCallback());
    }

    @Test
    public void uiIsCheckedDownloadedAndPrepared() throws Exception {
        String uiDir = UIPackageFileManager.getUIDir(RuntimeEnvironment.getApplication());
        // no UI yet: the embedded one is installed and named
        assertEquals(uiDir + "/1.0.0", awaitAnswer(exec("checkUIPackage"), 10000).getStrMessage());

        // the cloud's newer UI is downloaded and installed
        zip(new File(tmp.getRoot(), "cloud/ui/ui_2.0.1.zip"), "index.html", "<html>2</html>");
        // The result arrives as an event, not on the action's own callback, so the test waits up
        // to 30 s with take.
        exec("downloadAndInstallUI");
        JSONObject result = take("UI_INSTALL_RESULT", null, 30000).getJSONObject("data");
        assertEquals(0, result.getIntValue("errorCode"));
        assertTrue(result.getBooleanValue("success"));
        assertTrue(new File(uiDir, "2.0.1/index.html").isFile());
        // Apart from the files on disk, the installed version is also checked in the settings
        // singleton.
        assertEquals("2.0.1", ApplicationSettings.getInstance(activity).getUIPackage().getVersionName());
        // online, the page is told to check the cloud itself
        assertEquals("", awaitAnswer(exec("checkUIPackage"), 10000).getStrMessage());

        // a UI package left in the UI dir is installed when preparing
        zip(new File(uiDir, "ui_3.0.0.zip"), "www/index.html", "<html>3</html>");
        // Completion is reported as a PREPARE_LOCAL_UI_PACKAGE_COMPLETED event whose data is a
        // boolean.
        exec("prepareLocalUIPackage");
        assertTrue(take("PREPARE_LOCAL_UI_PACKAGE_COMPLETED", null, 10000).getBooleanValue("data"));
        assertTrue(new File(uiDir, "3.0.0/index.html").isFile());
        // With 2.0.1 and 3.0.0 both installed, the newest dir is expected to be 3.0.0.
        assertEquals(uiDir + "/3.0.0", UIPackageFileManager.getNewestUIDir(activity));
    }

    @Test
    public void profileIsReadAndAChangedCulturePersists() throws Exception {
        // The profile comes back as a JSON string on the action's own callback.
        JSONObject profile = JSON.parseObject(awaitAnswer(exec("getApplicationProfile"), 10000).getStrMessage());
        assertEquals("en-US", profile.getJSONObject("userProfile").getString("culture"));
        assertTrue(profile.containsKey("appVersionName"));

        // The whole edited profile is sent back as one string, with only culture and tel changed.
        profile.getJSONObject("userProfile").put("culture", "zh-CN");
        profile.getJSONObject("userProfile").put("tel", "5550100");
        // An answer of "1" means the profile was stored. The empty string below answers "0".
        assertEquals("1", awaitAnswer(exec("setApplicationProfile", profile.toJSONString()), 10000).getStrMessage());
        ApplicationSettings settings = ApplicationSettings.getInstance(activity);
        assertEquals("zh-CN", settings.getApplicationProfile(true).getUserProfile().getCulture());
        assertEquals("5550100", settings.getApplicationProfile(true).getUserProfile().getTel());
        // a culture change signs in again in the new language
        assertEquals(0, take("LOGIN_RESULT", null, 10000).getJSONObject("data").getIntValue("ErrorCode"));

        // nothing to store
        assertEquals("0", awaitAnswer(exec("setApplicationProfile", ""), 10000).getStrMessage());
    }

    @Test
    public void onlinePackageIsListedDownloadedAndInstalled() throws Exception {
        // Each cloud archive sits at packages/<id>/V1.00/<id>.zip, so the listing below offers two
        // packages.
        packageZip(new File(tmp.getRoot(), "cloud/packages/NETCAR/V1.00/NETCAR.zip"), "NETCAR");
        packageZip(new File(tmp.getRoot(), "cloud/packages/OTHERCAR/V1.00/OTHERCAR.zip"), "OTHERCAR");
        // The test waits for login to finish before asking for the package list.
        exec("login");
        take("LOGIN_RESULT", null, 10000);

        exec("checkDiagnosticPackage");
        JSONArray list = take("UPGRADE_LIST_PREPARED", null, 20000).getJSONArray("data");
        assertEquals(2, list.size());
        assertEquals("NETCAR", list.getJSONObject(0).getString("id"));
        assertEquals("NOT_INSTALLED", list.getJSONObject(0).getString("state"));

        exec("downloadAndInstallPackage", "NETCAR");
        assertEquals("WAITING", take("UPGRADE_STATE_CHANGE", null, 10000).getJSONObject("data").getString("state"));
        // The predicate skips the in-between states and returns the first final state change.
        JSONObject done = take("UPGRADE_STATE_CHANGE", e -> !e.getJSONObject("data").getString("state").matches(
                "WAITING|DOWNLOADING|INSTALLING"), 30000).getJSONObject("data");
        assertEquals("LATEST", done.getString("state"));
        assertEquals("V1.00", done.getString("localVersion"));
        assertTrue(take("PACKAGE_INSTALL_RESULT", null, 10000).getJSONObject("data").getBooleanValue("success"));
        // Several package lists may arrive; the predicate waits for one that already holds NETCAR.
        assertTrue(listHas(take("LOCAL_PACKAGE_LIST", e -> listHas(e, "NETCAR"), 10000), "NETCAR"));

        // installPackages hands each of its ids to the same updater
        exec("installPackages", "OTHERCAR");
        assertEquals("V1.00", take("UPGRADE_STATE_CHANGE", e -> e.getJSONObject("data").getString("id").equals("OTHERCAR")
                && e.getJSONObject("data").getString("state").equals("LATEST"), 30000).getJSONObject("data").getString("localVersion"));
        assertTrue(listHas(take("LOCAL_PACKAGE_LIST", e -> listHas(e, "OTHERCAR"), 10000), "OTHERCAR"));
    }

    @Test
    public void localPackageIsInstalledListedAndUninstalled() throws Exception {
        // The archive is put in the Diagnosis folder of the shadow external storage that startApp
        // mounted.
        File archive = packageZip(new File(Environment.getExternalStorageDirectory(), "Diagnosis/LOCALCAR.zip"), "LOCALCAR");
        exec("installLocalPackage");
        assertEquals(1, take("LOCAL_PACKAGE_NUM", null, 10000).getIntValue("data"));
        JSONObject installed = take("PACKAGE_INSTALL_RESULT", null, 30000).getJSONObject("data");
        assertTrue(installed.getBooleanValue("success"));
        assertEquals(archive.getPath(), installed.getString("path"));
        // A successful local install deletes the source archive.
        assertFalse(archive.exists());

        exec("getLocalPackages");
        JSONObject listed = take("LOCAL_PACKAGE_LIST", e -> listHas(e, "LOCALCAR"), 10000);
        assertEquals("Car LOCALCAR", JSON.parseArray(listed.getString("data")).getJSONObject(0).getString("text"));

        exec("uninstallPackage", "LOCALCAR");
        JSONObject removed = take("PACKAGE_UNINSTALL_RESULT", null, 10000).getJSONObject("data");
        assertTrue(removed.getBooleanValue("success"));
        // The uninstall result gives the package id in path, not a file path.
        assertEquals("LOCALCAR", removed.getString("path"));
        // The channel is cleared under the same lock Capture uses. Without this, the
        // null-predicate take below could pick up a list sent before the uninstall that still
        // names LOCALCAR.
        synchronized (events) {
            events.results.clear();
        }
        exec("getLocalPackages");
        assertFalse(listHas(take("LOCAL_PACKAGE_LIST", null, 10000), "LOCALCAR"));
    }

    @Test
    public void packageListChangesReachTheRecreatedActivitysPage() throws Exception {
        // The first activity is torn down, and the rest repeats startApp's steps for a new
        // activity: new web view, plugin and Capture, then a fresh initJavascriptContext.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        webView = ReflectionHelpers.getField(controller.get(), "appView");
        plugin = (DiagnosticApplicationPlugin) webView.getPluginManager().getPlugin("DiagnosticApplicationPlugin");
        events = new Capture(webView);
        plugin.execute("initJavascriptContext", new org.json.JSONArray(), events);

        // NOCAR was never installed. The test still expects an uninstall result carrying the id
        // and a package list, both on the new activity's channel.
        exec("uninstallPackage", "NOCAR");
        assertEquals("NOCAR", take("PACKAGE_UNINSTALL_RESULT", null, 10000).getJSONObject("data").getString("path"));
        take("LOCAL_PACKAGE_LIST", null, 10000);
    }
}
