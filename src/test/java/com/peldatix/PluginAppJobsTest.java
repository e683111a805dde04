/*
 * Drives plugin actions through PluginTestBase's exec helper and checks what they hand to the
 * platform. It covers activities and settings screens started, a FileProvider copy of a PDF, and a
 * guide app launch followed by a queued FINISH_APP message. It also covers an app update checked
 * against the local cloud's files and installed once install permission is granted, and the
 * activity's handling of a second launch and of back presses. answer waits for an action's reply
 * with T as the timeout, and waitFor polls while pumping the main looper for work posted from
 * other threads.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.function.BooleanSupplier;

/** Jobs that hand over to other apps and screens, the app's own update, and leaving the app. */
public class PluginAppJobsTest extends PluginTestBase {
    /**
     * Timeout in milliseconds, used both for awaiting replies and as waitFor's deadline.
     */
    private static final long T = 10000;

    /**
     * Builds the smallest commonPost payload, carrying only the job type.
     */
    private static JSONObject post(String type) {
        JSONObject p = new JSONObject();
        p.put("type", type);
        return p;
    }

    private String answer(String action, Object... args) throws Exception {
        // Replies come back as text; the tests below read "1" as done and "0" as refused.
        return awaitAnswer(exec(action, args), T).getStrMessage();
    }

    /**
     * The deadline check runs before each idle, so a condition never reached fails after T instead
     * of looping forever.
     */
    private void waitFor(BooleanSupplier done) throws Exception {
        long until = System.currentTimeMillis() + T;
        while (!done.getAsBoolean()) {
            assertTrue("condition not reached", System.currentTimeMillis() < until);
            // Idling runs messages already posted to the main thread, and the 20 ms sleep gives
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void otherAppsSettingsAndUrlsAreOpened() throws Exception {
        ShadowActivity started = shadowOf(activity);
        // The reply only confirms the start; the class name of the started component is checked
        // next.
        assertEquals("1", answer("launchMainActivity", "com.peldatix.KeyIconActivity"));
        assertEquals("com.peldatix.KeyIconActivity", started.getNextStartedActivity().getComponent().getClassName());
        // An empty class name is refused with "0".
        assertEquals("0", answer("launchMainActivity", ""));

        assertEquals("1", answer("openSystemSettings", "WIFI"));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.getNextStartedActivity().getAction());
        assertEquals("1", answer("openSystemSettings", "BLUETOOTH"));
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, started.getNextStartedActivity().getAction());
        // An unknown setting answers "0", and assertNull confirms that no intent was started for
        // it.
        assertEquals("0", answer("openSystemSettings", "NFC"));
        assertNull(started.getNextStartedActivity());

        assertEquals("1", answer("openUrl", "https://example.com/manual", "text/html"));
        Intent view = started.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/manual"), view.getData());
        // a PDF is shown from a private copy
        File report = file("report.pdf");
        Files.write(report.toPath(), "%PDF-1.4 report".getBytes());
        // A local file URL with a PDF type takes the private-copy path rather than handing over
        // the file path.
        assertEquals("1", answer("openUrl", "file://" + report.getPath(), "application/pdf"));
        view = started.getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // the viewer gets it through the app's FileProvider with a read grant
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Cursor copy = activity.getContentResolver().query(view.getData(), null, null, null, null);
        assertTrue(copy.moveToFirst());
        // The copy keeps the original's size but not its display name, which shows that the viewer
        // receives a separate copy.
        assertFalse(report.getName().equals(copy.getString(copy.getColumnIndex(OpenableColumns.DISPLAY_NAME))));
        assertEquals(report.length(), copy.getLong(copy.getColumnIndex(OpenableColumns.SIZE)));
        copy.close();
        // An empty address and type are refused with "0".
        assertEquals("0", answer("openUrl", "", ""));
    }

    @Test
    public void guideOpensOnTheMakersDevicesOnlyAndThenEndsTheApp() throws Exception {
        // elsewhere there is no guide
        assertEquals("0", answer("commonPost", post("openGuide")));
        assertFalse(activity.getMainThreadHandler().hasMessages(MainThreadHandler.FINISH_APP));

        ShadowBuild.setManufacturer("Draronex");
        // Registering the guide activity with a MAIN/LAUNCHER filter is what lets the package
        // manager resolve it as launchable.
        ComponentName guide = new ComponentName("com.ralmezo.guide", "com.ralmezo.guide.MainActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(guide);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(guide, launcher);
        try {
            assertEquals("1", answer("commonPost", post("openGuide")));
            assertEquals(guide, shadowOf(activity).getNextStartedActivity().getComponent());
            // the app ends half a second later: intercepted here, before it runs
            waitFor(() -> activity.getMainThreadHandler().hasMessages(MainThreadHandler.FINISH_APP));
        } finally {
            // Removing the queued message in finally keeps the app from finishing during later
            // tests.
            activity.getMainThreadHandler().removeMessages(MainThreadHandler.FINISH_APP);
        }
    }

    @Test
    public void appUpdateIsCheckedInTheCloudAndInstalledOncePermitted() throws Exception {
        File dir = file("cloud/app");
        dir.mkdirs();
        Files.write(new File(dir, "diag-9.0.0.apk").toPath(), new byte[] {'P', 'K', 3, 4});
        // The versionCode 900000 must come back as NewVersion, and the URL is built from the
        // cloud's base address, files/app/, and this file name.
        Files.write(new File(dir, "app.json").toPath(), ("{\"versionCode\":900000,\"versionName\":\"9.0.0\","
                + "\"file\":\"diag-9.0.0.apk\",\"description\":[\"faster scans\"],\"forced\":false}").getBytes());
        JSONObject checked = JSON.parseObject(answer("commonPost", post("checkApp")));
        assertEquals("checkApp", checked.getString("from"));
        assertEquals(0, checked.getJSONObject("data").getIntValue("ErrorCode"));
        JSONObject result = checked.getJSONObject("data").getJSONObject("Result");
        assertTrue(result.getBooleanValue("NeedUpgrade"));
        assertEquals(900000, result.getIntValue("NewVersion"));
        assertEquals(cloud.httpBase() + "files/app/diag-9.0.0.apk", result.getString("URL"));

        // without the install permission the user is sent to grant it; the APK waits for it
        File apk = file("update.apk");
        Files.write(apk.toPath(), new byte[] {'P', 'K', 3, 4});
        // The reply is not awaited, because the job stops at the permission screen instead of
        // answering.
        exec("installMasterApp", apk.getPath(), false);
        ShadowActivity.IntentForResult grant = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, grant.intent.getAction());
        assertEquals(DiagnosticApplicationPlugin.REQUEST_INSTALL_PACKAGES, grant.requestCode);
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // No installer session may exist while the permission is missing.
        assertTrue(installer.getAllSessions().isEmpty());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // The install goes ahead even though the result is RESULT_CANCELED, so what decides is
        // whether installs are allowed when the result arrives.
        shadowOf(activity).receiveResult(grant.intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> installer.getAllSessions().size() == 1);
    }

    @Test
    public void aSecondLaunchOnTheTaskClosesAtOnce() throws Exception {
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class);
        // Marking the activity as not the task root before create is what makes it finish during
        // creation; the existing activity stays alive.
        shadowOf(second.get()).setIsTaskRoot(false);
        second.create();
        assertTrue(second.get().isFinishing());
        assertFalse(activity.isFinishing());
    }

    /** Back as a device delivers it: a key press that the web view passes on when it has no page to go back to. */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    @SuppressWarnings("removal")
    public void backTwiceEndsTheApp() throws Exception {
        pressBack();
        // The first back only posts a TOAST app message and leaves the activity running.
        JSONObject toast = take("APP_MESSAGE", null, T).getJSONObject("data");
        assertEquals("TOAST", toast.getString("msgType"));
        assertFalse(activity.isFinishing());

        // the second back ends the app with System.exit(0), stopped here by a security manager
        int[] status = {-1};
        // The replacement manager allows every permission check and blocks only exit, recording
        // its status so the exit code can be checked.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkPermission(Permission perm, Object context) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit intercepted");
            }
        });
        try {
            pressBack();
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals(0, status[0]);
        } finally {
            // The previous security manager is restored in finally, so the JVM can exit normally
            // after the tests.
            System.setSecurityManager(previous);
        }
        // The activity is already finishing when exit is attempted.
        assertTrue(activity.isFinishing());
    }
}
