/*
 * Drives the plugin's VIN actions through exec and checks the events and answers they produce: the
 * vehicle VIN scan, the bar-code scanner round trip, the VIN database install and lookup, and the
 * VIN upload. Events are pulled with take from PluginTestBase and waited for up to 20 seconds,
 * while direct answers come from awaitAnswer with a 5-second wait. The database test depends on
 * its order of steps: a lookup before the install, then the install, then the vehicle database
 * copy, then a lookup that finds packages.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The page's VIN jobs: read it from the vehicle, scan its bar code, find its vehicle, upload it. */
public class PluginVinJobsTest extends PluginTestBase {
    /** The VIN the stand-in vehicle answers (stubs/native/vin.c). */
    private static final String VIN = "1M8GDM9AXKP042788";

    /**
     * Waits up to 20 s for an event of the given code and takes the first one, since no filter is
     * passed.
     */
    private JSONObject event(String code) throws Exception {
        return take(code, null, 20000);
    }

    private JSONObject state(String optStat) throws Exception {
        // VIN_DATABASE_STATE is sent for more than one phase, so the filter skips events whose
        // data.optStat differs, and the data object is returned.
        return take("VIN_DATABASE_STATE", e -> optStat.equals(e.getJSONObject("data").getString("optStat")), 20000)
                .getJSONObject("data");
    }

    @Test
    public void vinScanReportsBeginAndTheVehicleVin() throws Exception {
        exec("startScanVin");
        // The begin-state event carries 1 in data, and the begin event carries an empty string.
        assertEquals(1, event("VIN_SCAN_BEGIN_STATE").getIntValue("data"));
        assertEquals("", event("VIN_SCAN_BEGIN").getString("data"));
        assertEquals(VIN, event("VIN_SCAN_END").getString("data"));
        // Once VIN_SCAN_END has come, the scan is over, so stopScanVin is expected to answer "0".
        assertEquals("nothing left to stop", "0", awaitAnswer(exec("stopScanVin"), 5000).getStrMessage());
    }

    @Test
    public void barcodeScannerResultOrCancelReachesThePage() throws Exception {
        // The Robolectric shadow records activities started for a result, so the test can hand the
        // scanner's reply back without a real scanner app.
        ShadowActivity shadow = shadowOf(activity);
        exec("scanBarcode", 640, 480);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The first exec argument, 640, must reach the scanner intent as the SCAN_WIDTH extra.
        assertEquals(640, scan.getIntExtra("SCAN_WIDTH", 0));
        // receiveResult delivers the reply as the scanner would, with the VIN as SCAN_RESULT.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", VIN));
        assertEquals(VIN, event("BARCODE_RESULT").getString("data"));

        exec("scanBarcode", 640, 480);
        // A cancel with no data intent must still give a BARCODE_RESULT, with an empty string as
        // data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", event("BARCODE_RESULT").getString("data"));
    }

    @Test
    public void shippedVinDatabaseInstallsAndFindsTheVehiclePackages() throws Exception {
        // The answer is JSON that echoes the vin, and items is absent until a VIN database is
        // installed.
        JSONObject none = JSON.parseObject(awaitAnswer(exec("findVehicleByVin", VIN), 5000).getStrMessage());
        assertEquals(VIN, none.getString("vin"));
        assertNull("no VIN database yet", none.get("items"));

        // state() filters by optStat, so BEGIN and END are each found whichever order they arrive
        // in.
        exec("installEmbededVinDatabase");
        // the installer's END may come before the action's BEGIN
        assertTrue(state("BEGIN").getBooleanValue("state"));
        assertTrue(state("END").getBooleanValue("state"));
        // the vehicle database is built at the main page's start (enterMainApplication)
        assertTrue(DiagnosticApplicationPlugin.applicationContext.getVehicleDatabaseManager()
                .copyAssetDatabaseFileToReadableDirectory());

        // After the install and the copy, the same VIN now matches two packages.
        JSONArray items = JSON.parseObject(awaitAnswer(exec("findVehicleByVin", VIN), 5000).getStrMessage())
                .getJSONArray("items");
        assertEquals(2, items.size());
        // this build (ASD60) runs the DG_ packages
        assertEquals("DG_MCI_COACH", items.getJSONObject(0).getString("packageCode"));
        assertEquals("MCI Coach", items.getJSONObject(0).getString("vehicleName"));
        assertEquals("Commercial", items.getJSONObject(0).getString("category"));
        assertEquals("DG_MCI", items.getJSONObject(1).getString("packageCode"));

        // A second install must not fail once the database is present, and only its END is
        // awaited.
        exec("installEmbededVinDatabase");
        assertTrue("already installed", state("END").getBooleanValue("state"));
    }

    @Test
    public void vinUploadNeedsASessionAndReachesTheCloudInbox() throws Exception {
        // The upload parameter is a JSON object keyed VIN.
        String parameter = "{\"VIN\":\"" + VIN + "\"}";
        exec("uploadVin", parameter);
        // Without a session the upload is refused, with 20004 in data.errorCode.
        assertEquals(20004, event("UPLOAD_VIN_RESULT").getJSONObject("data").getIntValue("errorCode"));

        exec("login");
        // Waits for the login to finish before the next upload; the login result itself is not
        // checked.
        event("LOGIN_RESULT");
        exec("uploadVin", "");
        // With a session but an empty parameter, the refusal code is 20107.
        assertEquals(20107, event("UPLOAD_VIN_RESULT").getJSONObject("data").getIntValue("errorCode"));
        exec("uploadVin", parameter);
        JSONObject result = event("UPLOAD_VIN_RESULT").getJSONObject("data");
        assertTrue(result.getBooleanValue("state"));
        assertEquals(0, result.getIntValue("errorCode"));

        // The accepted upload must land as exactly one file in cloud/inbox/vin under the test's
        // temporary root, and that file's text must hold the VIN.
        File[] inbox = new File(tmp.getRoot(), "cloud/inbox/vin").listFiles();
        assertEquals(1, inbox.length);
        assertTrue(new String(Files.readAllBytes(inbox[0].toPath()), StandardCharsets.UTF_8).contains(VIN));
    }
}
