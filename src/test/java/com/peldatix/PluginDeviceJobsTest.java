/*
 * Drives the plugin's device jobs under Robolectric: each test calls exec with a job name and
 * arguments, then reads the event the plugin reports back through take and checks it against the
 * shadowed Android service (Wi-Fi, activity results, traffic stats, app ops, location, window
 * flags). Work that the plugin posts to the main looper or hands to pool threads is reached by
 * idling the main looper, either once or in waitFor's polling loop. Assertions therefore run only
 * after that work has drained. Jobs that take no argument object are sent through commonPost with
 * the type and data pair that post builds.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Jobs on the device itself: Wi-Fi, camera and album, monitors, location, printing to PDF. */
public class PluginDeviceJobsTest extends PluginTestBase {
    /**
     * Ten-second budget in milliseconds, used both as waitFor's deadline and as the timeout passed
     * to take.
     */
    private static final long T = 10000;

    /**
     * Builds the type and data pair that the commonPost job receives; data may be null, as for
     * startBatteryMonitor and getLocation.
     */
    private static JSONObject post(String type, String data) {
        JSONObject p = new JSONObject();
        p.put("type", type);
        p.put("data", data);
        return p;
    }

    /** Idles the main looper until done holds (running step first each round), or fails. */
    private void waitFor(Runnable step, BooleanSupplier done) throws Exception {
        // The deadline is wall-clock time, so it keeps counting while the loop sleeps, unlike
        // Robolectric's paused looper clock.
        long until = System.currentTimeMillis() + T;
        while (System.currentTimeMillis() < until) {
            // step lets the caller send a broadcast or a location again each round, because a
            // receiver registered on another thread may not exist yet on the first try.
            if (step != null) {
                step.run();
            }
            // Runs everything already posted to the main looper, so work the plugin handed to the
            // main thread is done before done is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // A short real sleep leaves background threads time to post their work.
            Thread.sleep(20);
        }
        // Reached only when ten seconds pass without done turning true.
        throw new AssertionError("condition not reached");
    }

    /** Sends a system broadcast until the receiver the action registers on a pool thread answers with code. */
    private JSONObject broadcastUntil(Intent intent, String code) throws Exception {
        // Matches the code inside double quotes in the raw message text, so a code that is only
        // part of a longer one does not match; the broadcast is sent again each round until the
        // answer appears.
        waitFor(() -> activity.sendBroadcast(intent), () -> events.snapshot().stream()
                .anyMatch(r -> r.getStrMessage() != null && r.getStrMessage().contains("\"" + code + "\"")));
        return take(code, null, T);
    }

    @Test
    public void wifiScansConnectsSwitchesAndCloses() throws Exception {
        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager shadowWifi = shadowOf(wifi);
        shadowWifi.setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("shop", "00:11:22:33:44:01", "[WPA2-PSK-CCMP][ESS]", -80, 2412),
                ShadowScanResult.newInstance("shop", "00:11:22:33:44:02", "[WPA2-PSK-CCMP][ESS]", -50, 2412),
                ShadowScanResult.newInstance("cafe", "00:11:22:33:44:03", "[ESS]", -65, 2437)));
        exec("openWifiSystem");
        // 3 is WifiManager.WIFI_STATE_ENABLED, reported when the Wi-Fi system opens.
        assertEquals(3, take("WIFI_STATE", null, T).getIntValue("data"));
        // The assertions below expect the two shop entries merged into one that keeps the -50 dBm
        // reading over -80, listed first, with its WPA2 capability reported as encrypted.
        JSONArray found = take("WIFI_SCAN_RESULT", null, T).getJSONArray("data");
        assertEquals(2, found.size());
        assertEquals("shop", found.getJSONObject(0).getString("ssid"));
        assertEquals(-50, found.getJSONObject(0).getIntValue("level"));
        assertTrue(found.getJSONObject(0).getBooleanValue("encrypted"));

        // Robolectric's Wi-Fi joins at once, as a device does with the right password
        exec("connectWifi", "shop", "secret");
        // 0 reports a successful join; after Wi-Fi is turned off the same call reports 1.
        assertEquals(0, take("WIFI_CONNECT_STATE", null, T).getIntValue("data"));
        // getSSID returns the name wrapped in double quotes.
        assertEquals("\"shop\"", wifi.getConnectionInfo().getSSID());

        // "0" turns Wi-Fi off; the plugin learns the new state from the broadcast sent next, which
        // it reports as WIFI_STATE_DISABLED.
        exec("setWifiState", "0");
        assertFalse(wifi.isWifiEnabled());
        // The same intent is sent again after closing, to show the receiver no longer answers.
        Intent off = new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
        activity.sendBroadcast(off);
        assertEquals(WifiManager.WIFI_STATE_DISABLED, take("WIFI_STATE", null, T).getIntValue("data"));
        exec("connectWifi", "shop", "secret");
        assertEquals(1, take("WIFI_CONNECT_STATE", null, T).getIntValue("data"));

        // once closed, the scanner no longer reports
        exec("closeWifiSystem");
        activity.sendBroadcast(off);
        shadowOf(Looper.getMainLooper()).idle();
        // No WIFI_STATE event may be in the log at all, so the earlier ones must have been removed
        // by the take calls above.
        assertTrue(events.snapshot().stream().noneMatch(r -> String.valueOf(r.getStrMessage()).contains("WIFI_STATE")));
    }

    @Test
    public void cameraAndAlbumGiveThePageTheFile() throws Exception {
        ShadowActivity shadowActivity = shadowOf(activity);
        exec("openMediaSystem");
        // 1 reports the media system open; closeMediaSystem later reports 0.
        assertEquals(1, take("MEDIA_STATE", null, T).getIntValue("data"));

        exec("capturePhoto");
        // The plugin starts the camera for a result rather than answering at once; the test plays
        // the camera app's part.
        ShadowActivity.IntentForResult camera = shadowActivity.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(DiagnosticApplicationPlugin.REQUEST_CAMERA, camera.requestCode);
        // the camera app writes the photo where it was told
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo must be written under the app's external Pictures directory with the last
        // segment of the EXTRA_OUTPUT uri, so it exists where the plugin looks.
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // RESULT_OK with an empty intent: the reported uri comes from the file the plugin chose,
        // not from returned data.
        shadowActivity.receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        assertEquals(Uri.fromFile(photo).toString(), take("MEDIA_RESULT", null, T).getString("data"));

        File picked = file("album.jpg");
        Files.write(picked.toPath(), new byte[] {1, 2, 3});
        exec("openAlbum");
        ShadowActivity.IntentForResult album = shadowActivity.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, album.intent.getAction());
        assertEquals(DiagnosticApplicationPlugin.REQUEST_ALBUM, album.requestCode);
        shadowActivity.receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("file://" + picked.getPath(), take("MEDIA_RESULT", null, T).getString("data"));

        // closed: the camera is no longer started
        exec("closeMediaSystem");
        assertEquals(0, take("MEDIA_STATE", null, T).getIntValue("data"));
        exec("capturePhoto");
        // After closing, capturePhoto starts no activity, so the queue is empty.
        assertNull(shadowActivity.getNextStartedActivityForResult());
    }

    @Test
    public void monitorsReportTrafficBatteryKeepAwakeAndStorageAccess() throws Exception {
        // traffic: 4096 bytes received in the (at least) 2 s between two samples, shown with its unit
        ShadowTrafficStats.setTotalRxBytes(1000);
        JSONObject flow = new JSONObject();
        // isAutoTransfUnit asks for the speed with its unit, as in 2.00 KB/s; isStartMonitoring
        // turns sampling on.
        flow.put("isAutoTransfUnit", true);
        flow.put("isStartMonitoring", true);
        exec("flowMonitoring", flow);
        // Only the private lastRxBytes field of this object is used, read by reflection.
        Object network = DiagnosticApplicationPlugin.applicationContext.getNetworkInterfaceManager();
        // Waits until the first sample of 1000 bytes is taken, so the raise to 5096 falls into the
        // next interval.
        waitFor(null, () -> ReflectionHelpers.<Long>getField(network, "lastRxBytes") == 1000L);
        ShadowTrafficStats.setTotalRxBytes(5096);
        // Moving the looper clock 2 s fires the next sample: 5096 - 1000 = 4096 bytes, 4096 / 1024
        // = 4 KB over 2 s gives 2.00 KB/s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        String speed = take("EVENT_FLOW_MONITORING", null, T).getString("data");
        assertTrue(speed, speed.matches("\\d\\.\\d\\d KB/s"));
        // 2.00 KB/s, a little less when the clock moved on meanwhile
        double kb = Double.parseDouble(speed.substring(0, 4));
        // The lower bound of 1.5 allows an interval of up to about 2.67 s, since 4 / 1.5 is about
        // 2.67.
        assertTrue(speed, kb > 1.5 && kb <= 2.0);

        // battery: 45 of 50, charging
        exec("commonPost", post("startBatteryMonitor", null));
        // Level 45 of scale 50 gives 45 * 100 / 50 = 90 percent, and BATTERY_STATUS_CHARGING is
        // reported as status 1.
        JSONObject battery = broadcastUntil(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45)
                .putExtra("scale", 50).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING), "DEVICE_BATTERY");
        assertEquals(90, battery.getJSONObject("data").getIntValue("measure"));
        assertEquals(1, battery.getJSONObject("data").getIntValue("status"));

        // keep awake while the page downloads, then let the screen sleep again
        exec("commonPost", post("downloadingVolume", "3"));
        // Polled, because the flag changes only after the plugin's posted work has run on the main
        // looper.
        waitFor(null, () -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // A volume of "0" clears the keep-awake flag again.
        exec("commonPost", post("downloadingVolume", "0"));
        waitFor(null, () -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);

        // all-files access as the system reports it
        AppOpsManager ops = activity.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the all-files check answer false; MODE_ALLOWED later makes it answer
        // true.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // isExternalStorageManager answers the call itself, with a JSON message whose code is
        // EVENT_GET_EXTERNAL_STATUS and whose data is a boolean.
        String denied = awaitAnswer(exec("isExternalStorageManager"), T).getStrMessage();
        assertFalse(JSONObject.parseObject(denied).getBooleanValue("data"));
        exec("requestStoragePermission");
        // While access is denied, the request opens the system all-files access settings for this
        // package with REQUEST_EXTERNAL_CODE.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, asked.intent.getAction());
        assertEquals("package:" + activity.getPackageName(), asked.intent.getDataString());
        assertEquals(DiagnosticApplicationPlugin.REQUEST_EXTERNAL_CODE, asked.requestCode);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        String granted = awaitAnswer(exec("isExternalStorageManager"), T).getStrMessage();
        assertEquals("EVENT_GET_EXTERNAL_STATUS", JSONObject.parseObject(granted).getString("code"));
        assertTrue(JSONObject.parseObject(granted).getBooleanValue("data"));
        exec("requestStoragePermission");
        // Once access is granted, no settings screen is started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void locationAnswersTheLastPosition() throws Exception {
        exec("commonPost", post("getLocation", null));
        // Before any position is known, the answer's data is null.
        assertNull(take("LOCATION_RESULT", null, T).get("data"));

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137154);
        fix.setLongitude(11.576124);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The location is simulated again each round until the reporter holds a position, since a
        // single simulation could come before any listener exists.
        waitFor(() -> shadowOf(lm).simulateLocation(fix), () -> DiagnosticApplicationPlugin.applicationContext
                .getLocationReporter().getLastPositionData() != null);
        exec("commonPost", post("getLocation", null));
        JSONObject position = take("LOCATION_RESULT", null, T).getJSONObject("data");
        // The position keys are capitalised, Latitude and Longitude; the 1e-9 tolerance allows
        // only floating-point round-off.
        assertEquals(48.137154, position.getDoubleValue("Latitude"), 1e-9);
        assertEquals(11.576124, position.getDoubleValue("Longitude"), 1e-9);
    }

    @Test
    public void printPdfFromScreenshotAndFromTheWebView() throws Exception {
        // Robolectric's web view provider drops the frame a layout gives it: set the size a device's layout sets
        View content = activity.findViewById(android.R.id.content);
        // Setting mRight and mBottom directly gives the web view the content view's width and
        // height without a layout pass.
        ReflectionHelpers.setField(View.class, webView.getView(), "mRight", content.getWidth());
        ReflectionHelpers.setField(View.class, webView.getView(), "mBottom", content.getHeight());
        // Runs the screenshot route first, then the web view route, each into its own
        // subdirectory.
        for (boolean screenshot : new boolean[] {true, false}) {
            File pdf = file(screenshot ? "shot/screen.pdf" : "report/report.pdf");
            // 2 is the page count asked for; the boolean chooses between the screenshot and web
            // view routes.
            exec("printPdf", pdf.getPath(), 2, screenshot);
            JSONObject result = take("PRINT_PDF_RESULT", null, T).getJSONObject("data");
            assertTrue(result.getBooleanValue("state"));
            assertEquals(pdf.getPath(), result.getString("filePath"));
            // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text.
            String text = new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1");
            assertTrue(text.startsWith("%PDF-"));
            // the screenshot is one long page; the web view route lays the page out on the 2 pages asked
            assertTrue(text.contains("/Count " + (screenshot ? 1 : 2)));
        }
    }
}
