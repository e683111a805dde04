/*
 * Runs diagnosis jobs end to end: installDemoCar builds a package zip whose libscan.so is a text
 * script, installs it through the package manager and waits for the install event, and tests then
 * start it with exec and read each DIAGNOSTIC_DATA event by its message code through diag. The
 * report test builds a report directly through the report data collector, then lists, reads,
 * updates and removes it through the page's jobs. The recording test first shows that recording
 * refuses without a running diagnosis, then records one run and replays the single file it leaves.
 */
package com.peldatix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.appcore.report.ReportDataCollector;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Diagnosis jobs of the page: run a package and answer its screen, reports, data stream record and replay. */
public class PluginDiagnosisJobsTest extends PluginTestBase {
    /**
     * Live-data body that the script sends as message 8; the same string must come back unchanged
     * in the DIAGNOSTIC_DATA event and as the replayed frame titled Live.
     */
    private static final String CDS = "{\"title\":\"Live\",\"items\":[{\"id\":\"1\",\"name\":\"RPM\",\"value\":\"800\"}]}";

    /**
     * Encodes text as lower-case hex of its UTF-8 bytes plus a closing 00 byte, so "AB" becomes
     * 414200.
     */
    private static String hex(String text) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : text.getBytes("UTF-8")) {
            b.append(String.format("%02x", x));
        }
        return b.append("00").toString();
    }

    /** Installs DEMOCAR, whose program (a stand-in engine script) shows a screen, then live data, then ends. */
    private void installDemoCar() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The zip is written under the external root and installed from there by its path.
        File zip = new File(DiagnosticPackageFileManager.getExternalRoot(app), "DEMOCAR.zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // EN.cfg holds the display name with a CRLF ending, and the Vehicles/DEMO/DEMOCAR path
            // names the package DEMOCAR.
            out.putNextEntry(new ZipEntry("Vehicles/DEMO/DEMOCAR/EN.cfg"));
            out.write("Demo Car\r\n".getBytes("US-ASCII"));
            out.putNextEntry(new ZipEntry("Vehicles/DEMO/DEMOCAR/V1.00/libscan.so"));
            // Each script line holds a message code, two further numbers and a hex body: screen 4,
            // then live data 8, then end 14.
            out.write(("#!DAVM-SCRIPT\n"
                    + "4 0 0 " + hex("{\"title\":\"Demo\",\"text\":\"Ready\",\"flag\":0,\"index\":0}") + "\n"
                    + "8 1 0 " + hex(CDS) + "\n"
                    + "end 14 0 0\n").getBytes("UTF-8"));
        }
        // install returning true only means the zip was accepted; the outcome arrives later as
        // PACKAGE_INSTALL_RESULT, awaited for up to 30 s.
        assertTrue(DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageManager().install(zip.getPath(),
                DiagnosticPackageFileManager.getInstalledPackageRoot(app), false, ""));
        assertTrue(take("PACKAGE_INSTALL_RESULT", null, 30000).getJSONObject("data").getBooleanValue("success"));
    }

    /** The body of the next DIAGNOSTIC_DATA event of this message code. */
    private String diag(int code) throws Exception {
        // The filter accepts only events whose data.code equals code, skipping DIAGNOSTIC_DATA
        // events of other codes.
        return take("DIAGNOSTIC_DATA", e -> e.getJSONObject("data").getIntValue("code") == code, 20000)
                .getJSONObject("data").getString("body");
    }

    /**
     * The data object of the next event with this code, awaited for up to 20 s.
     */
    private JSONObject data(String code) throws Exception {
        return take(code, null, 20000).getJSONObject("data");
    }

    @Test
    public void diagnosisShowsItsScreenTakesTheAnswerAndEndsWithAReport() throws Exception {
        installDemoCar();
        // The extra arguments carry vehicle fields; Golf reappears later as the report's
        // vehicleModel.
        exec("runDiagnosticPackageEx", "DEMOCAR", "0", "WVW123", "Golf", "2015");
        // Message 0 comes first and names the running package.
        assertEquals("DEMOCAR", JSON.parseObject(diag(0)).getString("packageName"));
        assertEquals("Ready", JSON.parseObject(diag(4)).getString("text"));
        // Answering the screen with key 0 lets the script go on to its live data and end message.
        exec("diagnosticSelect", JSON.parseObject("{\"key\":0,\"params\":[]}"));
        assertEquals(CDS, diag(8));
        // The end message carries errorCode 0 on success and the id of the saved report.
        DiagnosticMessage.EndMessage end = JSON.parseObject(diag(14), DiagnosticMessage.EndMessage.class);
        assertEquals(0, end.errorCode);
        assertEquals("Golf", DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner()
                .getReportManager().getReportDetail(end.reportId, false).vehicleModel);

        // a package that is not installed ends at once
        exec("runDiagnosticPackage", "NOCAR");
        // A package that is not installed still produces an end message, with errorCode 30001.
        assertEquals(30001, JSON.parseObject(diag(14), DiagnosticMessage.EndMessage.class).errorCode);
    }

    @Test
    public void reportsAreListedReadCompletedAndRemoved() throws Exception {
        ReportDataCollector collector = DiagnosticApplicationPlugin.applicationContext.getDiagnosticPackageRunner()
                .getReportManager().getReportDataCollector();
        // Collection starts for model Golf and receives one screen message; stopCollection returns
        // the new report's id.
        collector.startCollection(null, "Golf");
        DiagnosticMessage screen = new DiagnosticMessage();
        screen.setCode(4);
        screen.setBody("{\"text\":\"Ready\"}");
        collector.collectDiagnosticMessage(screen);
        int id = collector.stopCollection(null);

        exec("getDiagReports", "Golf", 0, 10);
        JSONObject set = data("DIAGNOSTIC_REPORT_SET");
        assertEquals(1, set.getIntValue("total"));
        assertEquals(id, set.getJSONArray("data").getJSONObject(0).getIntValue("reportId"));
        // Filtering by another model, Audi, finds nothing.
        exec("getDiagReports", "Audi", 0, 10);
        assertEquals(0, data("DIAGNOSTIC_REPORT_SET").getIntValue("total"));

        // The update body is a JSON string keyed by reportId and is answered true on success.
        exec("updateDiagReport", "{\"reportId\":" + id + ",\"cust_name\":\"Ann\",\"remarks\":\"oil\"}");
        assertTrue(take("DIAGNOSTIC_REPORT_UPDATE_RESULT", null, 20000).getBooleanValue("data"));
        exec("getDiagReportDetail", id);
        JSONObject detail = data("DIAGNOSTIC_REPORT_DETAIL");
        assertEquals("Ann", detail.getJSONObject("report").getString("cust_name"));
        // Each stored message keeps its body as a JSON string, parsed again here.
        assertEquals("Ready", JSON.parseObject(detail.getJSONArray("messages").getJSONObject(0).getString("body"))
                .getString("text"));

        // removeDiagReport answers 1 on the first removal and 0 once the report is gone.
        assertEquals("1", awaitAnswer(exec("removeDiagReport", id), 5000).getStrMessage());
        assertEquals("0", awaitAnswer(exec("removeDiagReport", id), 5000).getStrMessage());
        exec("getDiagReportDetail", id);
        // After removal the detail's data is null and an update answers false.
        assertNull(take("DIAGNOSTIC_REPORT_DETAIL", null, 20000).get("data"));
        exec("updateDiagReport", "{\"reportId\":" + id + ",\"cust_name\":\"Bob\"}");
        assertFalse(take("DIAGNOSTIC_REPORT_UPDATE_RESULT", null, 20000).getBooleanValue("data"));
    }

    @Test
    public void liveDataRecordedDuringADiagnosisIsReplayedFrameByFrame() throws Exception {
        installDemoCar();
        exec("startDataStreamRecord");
        // Recording answers state false while no diagnosis runs.
        assertFalse("no diagnosis runs", data("DATA_STREAM_RECORDER_STATE").getBooleanValue("state"));
        exec("runDiagnosticPackage", "DEMOCAR");
        // Waiting for the screen message ensures the diagnosis has started before recording is
        // asked again.
        diag(4);
        exec("startDataStreamRecord");
        assertTrue(data("DATA_STREAM_RECORDER_STATE").getBooleanValue("state"));
        exec("diagnosticSelect", JSON.parseObject("{\"key\":0,\"params\":[]}"));
        // The live data comes after the select and before the end message, so it falls inside the
        // recording.
        diag(14);
        exec("stopDataStreamRecord");
        assertEquals("STOP", data("DATA_STREAM_RECORDER_STATE").getString("optCode"));

        // Exactly one record file is expected in DataStream under the external root.
        File[] records = new File(DiagnosticPackageFileManager.getExternalRoot(RuntimeEnvironment.getApplication()),
                "DataStream").listFiles();
        assertEquals(1, records.length);
        // Playback reports START with a frame count of 1, then one FRAME with the recorded live
        // data, then STOP, in that order.
        exec("startDataStreamPlay", records[0].getPath());
        JSONObject start = data("DATA_STREAM_PLAYER_STATE");
        assertEquals("START", start.getString("optCode"));
        assertEquals(1, start.getJSONObject("notification").getIntValue("frameCount"));
        JSONObject frame = data("DATA_STREAM_PLAYER_STATE");
        assertEquals("FRAME", frame.getString("optCode"));
        assertEquals("Live", frame.getJSONObject("notification").getJSONObject("frameData").getString("title"));
        assertEquals("STOP", data("DATA_STREAM_PLAYER_STATE").getString("optCode"));

        // A path with no file behind it is answered with errorCode 40001.
        exec("startDataStreamPlay", records[0].getPath() + ".gone");
        assertEquals(40001, data("DATA_STREAM_PLAYER_STATE").getJSONObject("notification").getIntValue("errorCode"));
    }
}
