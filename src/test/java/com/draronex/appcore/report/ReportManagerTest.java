/*
 * Drives the report manager end to end. A helper records one diagnosis session through the report
 * data collector, and stopCollection writes the report and returns its new id. The first test then
 * lists reports page by page and by package filter, adds customer details, and reads one report
 * back in full. It then deletes that report together with its trace file. The second test
 * subclasses the manager to run a raw SQL query and checks that the cursor's rows can be read
 * after the call returns.
 */
package com.draronex.appcore.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {

    /**
     * Collects one session in the order start, vehicle data, messages, trace, stop, and returns
     * the id from stopCollection. The menu message gets code 1 and both frames get code 3. The
     * stored detail later holds two messages, the last being "frame2", so the frames end up as a
     * single screen.
     */
    private static int diagnose(ReportManager manager, String packageId, String model, String traceFile) {
        DiagnosticPackageInfo info = new DiagnosticPackageInfo();
        info.setApplicationId(packageId);
        info.setText(packageId + " text");
        info.setVersionName("V1.00");
        ReportDataCollector collector = manager.getReportDataCollector();
        collector.startCollection(info, null);
        collector.collectVehicleModel(model);
        collector.collectVehicleSystemId(7);
        collector.collectDiagnosisPath("Engine/DTC");
        DiagnosticReport.Location location = new DiagnosticReport.Location();
        location.lat = 1.5;
        collector.collectGeoLocation(location);
        for (String body : new String[]{"menu", "frame1", "frame2"}) {
            DiagnosticMessage message = new DiagnosticMessage();
            message.setCode(body.equals("menu") ? 1 : 3);
            message.setBody(body);
            collector.collectDiagnosticMessage(message);
        }
        collector.collectTraceFile(traceFile);
        return collector.stopCollection(null);
    }

    @Test
    public void writtenReportsAreListedPagedReadAndRemovedDeep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ReportManager manager = new ReportManager(context);
        // Stopping with no collection started writes nothing and returns -1.
        assertEquals(-1, manager.getReportDataCollector().stopCollection(null));
        File trace = new File(context.getFilesDir(), "trace1.gz");
        // An empty file is enough, because the test only checks that removing the report deletes
        // it.
        new FileOutputStream(trace).close();

        int first = diagnose(manager, "DG_TOYOTA", "Corolla", trace.getPath());
        // Short pauses separate the three reports in time. The check below needs ids to rise in
        // creation order.
        Thread.sleep(5);
        int second = diagnose(manager, "DG_VW", "Golf", null);
        Thread.sleep(5);
        int third = diagnose(manager, "DG_VW", "Passat", null);
        assertTrue(first > 0 && second > first && third > second);

        // Arguments are filter, page index, page size and newest-first. Page 0 of size 2 holds
        // third then second, and summaries leave content null.
        SearchResult<DiagnosticReportModel> page = manager.getReportsSummary("", 0, 2, true);
        assertEquals(3, page.getTotal());
        assertEquals(2, page.getData().length);
        assertEquals(third, page.getData()[0].reportId);
        assertNull(page.getData()[0].content);
        // Page 1 of size 2 holds the one remaining report, the first.
        page = manager.getReportsSummary("", 1, 2, true);
        assertEquals(1, page.getData().length);
        assertEquals(first, page.getData()[0].reportId);
        // "dg_vw" matches the DG_VW package ids regardless of case. With false the list runs
        // oldest first, so second comes before third.
        page = manager.getReportsSummary("dg_vw", 0, 10, false);
        assertEquals(2, page.getTotal());
        assertEquals(second, page.getData()[0].reportId);
        assertEquals(0, manager.getReportsSummary("100%", 0, 10, true).getTotal());

        assertTrue(manager.addAdditionInformation(first, "B-1", "Ann", null, null, null, null, null, null, "ok"));
        // An unknown report id (999) makes the call return false.
        assertFalse(manager.addAdditionInformation(999, "B-1", null, null, null, null, null, null, null, null));
        ReportDetailRecord detail = manager.getReportDetail(first, true);
        assertEquals("Corolla", detail.vehicleModel);
        assertEquals("Corolla", detail.report.vehicle);
        assertEquals("DG_TOYOTA", detail.report.pack_id);
        // The system id collected as the int 7 reads back as a Long.
        assertEquals(Long.valueOf(7), detail.report.vehSysId);
        assertEquals("Engine/DTC", detail.report.diag_path);
        assertEquals("Ann", detail.report.cust_name);
        assertEquals(1.5, detail.location.lat, 0);
        // A screen that updates keeps its last state only.
        assertEquals(2, detail.messages.size());
        assertEquals("frame2", detail.messages.get(1).getBody());
        // The earlier read passed true and left the report's sawn flag set, which this read with
        // false shows.
        assertTrue(manager.getReportDetail(first, false).report.sawn);

        // Removes the row and the trace file it names. A second call finds nothing and returns
        // false, and the total drops from 3 to 2.
        assertTrue(manager.removeReportDeep(first));
        assertFalse(trace.exists());
        assertNull(manager.getReportDetail(first, false));
        assertFalse(manager.removeReportDeep(first));
        // A null filter lists every report, like the empty string.
        assertEquals(2, manager.getReportsSummary(null, 0, 10, true).getTotal());
    }

    /**
     * Subclass that reaches the manager's query method, which takes SQL text and bind arguments
     * (none here) and returns a Cursor.
     */
    private static class Rows extends ReportManager {
        Rows(Context context) {
            super(context);
        }

        Cursor ids() {
            return query("SELECT report_id FROM diag_report", null);
        }
    }

    @Test
    public void rowsOfAQueryAreReadAfterItReturns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        int id = diagnose(new ReportManager(context), "DG_VW", "Golf", null);
        // A second manager on the same context sees the row the first one wrote, so both read the
        // same store.
        Cursor cursor = new Rows(context).ids();
        try {
            assertTrue(cursor.moveToFirst());
            assertEquals(id, cursor.getInt(0));
        } finally {
            // The cursor belongs to the caller, who must close it.
            cursor.close();
        }
    }
}
