/*
 * Sends two kinds of pending data to the cloud on one daemon worker thread: report rows whose
 * synced flag is unset, each with its trace log as Base64, and the VINs kept in the unknown VIN
 * table, each with the signed-in session. The public methods only queue jobs through submit, so
 * callers never wait, and jobs run one after another in the order they were queued. A report is
 * marked synced, and a VIN deleted, only after the cloud answered with ErrorCode 0, so anything
 * the cloud did not take stays for a later run.
 */
package com.draronex.appcore.report;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.appcore.database.UnknownVinDatabase;
import com.draronex.appcore.database.UnknownVinModel;
import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DateTimeUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.settings.ApplicationEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Sends the cloud what it has not got yet: diagnostic reports with their trace logs
 * (UploadTraceLog; a report is marked synced once the cloud took it) and VINs the offline VIN
 * database could not decode (kept in unknown_vin until ReportVIN took them, which needs a session).
 * The public calls return at once; the work runs on the uploader's own thread, one job at a time.
 */
public class ReportDataUploader {
    /**
     * Rows handled by one job. With 120 reports pending, one call sends the 50 oldest and the
     * other 70 wait for later calls.
     */
    private static final int BATCH = 50;
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes. A larger trace log is sent by name only, with no content.
     */
    private static final long MAX_TRACE_FILE_SIZE = 8L * 1024 * 1024;

    private final Context context;
    private final ApplicationEnvironment environment;
    private final ReportManager reportManager;
    private final UnknownVinDatabase unknownVinDatabase;
    private final ExecutorService executor;

    public ReportDataUploader(Context context, ApplicationEnvironment environment) {
        // Keeps the application context when there is one, and the caller's context only when
        // getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.environment = environment;
        this.reportManager = new ReportManager(this.context);
        this.unknownVinDatabase = new UnknownVinDatabase(this.context);
        // One worker thread, so jobs from this uploader never overlap and two uploads never read
        // the same pending rows at once.
        this.executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "ReportDataUploader");
                // A daemon thread does not keep the JVM running while a job is still pending.
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Queues the upload of every report not uploaded yet. */
    public void uploadUnmappedTraceLogs() {
        submit(new Runnable() {
            @Override
            public void run() {
                uploadTraceLogs();
            }
        });
    }

    /** Keeps vin (once) for upload and queues the upload of all kept VINs. */
    public void registerUnknownVin(String vin) {
        // Empty or whitespace-only input is ignored and queues nothing.
        if (TextUtils.isEmpty(vin) || vin.trim().length() == 0) {
            return;
        }
        // Normalized before storing, so " ab12 " and "AB12" are kept as one VIN. Locale.ROOT keeps
        // the upper-casing independent of the device language.
        final String value = vin.trim().toUpperCase(Locale.ROOT);
        submit(new Runnable() {
            @Override
            public void run() {
                String ver = AppUtils.getVerName(context);
                // Deleting first makes the insert replace any earlier copy, so the VIN is kept
                // once with the newest time and app version. The version falls back to "0" when
                // unknown.
                unknownVinDatabase.delete(value);
                unknownVinDatabase.insert(value, TextUtils.isEmpty(ver) ? "0" : ver, System.currentTimeMillis());
                // Runs on the same worker thread, so this upload sees the row just inserted.
                uploadUnknownVins();
            }
        });
    }

    public void shutdown() {
        // Queued jobs still finish. Jobs submitted afterwards are rejected, and submit drops them.
        executor.shutdown();
    }

    /** Uploads the reports not uploaded yet; returns how many the cloud took. */
    int uploadTraceLogs() {
        // Without network the job ends before reading the database; nothing is marked, so the
        // reports stay pending.
        if (!environment.isNetworkAvailable()) {
            return 0;
        }
        ReportCloudService service = createService();
        int uploaded = 0;
        for (DiagnosticReportModel report : reportManager.getUnsyncedReports(BATCH)) {
            TraceLogUploadParameter parameter = new TraceLogUploadParameter();
            // Session and culture are read again for each report, so a sign-in during the loop
            // applies to the reports after it.
            parameter.SessionID = getSessionId();
            parameter.CultureInfo = getCulture();
            parameter.Log = toLog(report);
            // The stored path is read from disk; only the file name goes into FileName.
            // FileContent stays null when readBase64 gives up.
            if (!TextUtils.isEmpty(report.trace_file)) {
                File trace = new File(report.trace_file);
                parameter.FileName = trace.getName();
                parameter.FileContent = readBase64(trace);
            }
            OperatingResult<Object> result = service.uploadTraceLog(parameter);
            // No answer at all ends the whole batch and leaves this and later reports pending. An
            // answer with a nonzero ErrorCode only skips this report.
            if (result == null) {
                break;
            }
            // Counted only when the cloud accepted the report and the synced flag was written; if
            // that write fails, the report is sent again on the next run.
            if (result.ErrorCode == 0 && reportManager.markSynced(report.reportId)) {
                uploaded++;
            }
        }
        return uploaded;
    }

    /** Uploads the kept unknown VINs; returns how many the cloud took (they are then dropped). */
    int uploadUnknownVins() {
        String sessionId = getSessionId();
        // ReportVIN needs a session, so without one the VINs stay stored for a later run.
        if (!environment.isNetworkAvailable() || TextUtils.isEmpty(sessionId)) {
            return 0;
        }
        SearchResult<UnknownVinModel> pending = unknownVinDatabase.getRecords("*", null, 0, BATCH);
        // A null result or null data means there is nothing to send.
        if (pending == null || pending.getData() == null) {
            return 0;
        }
        ReportCloudService service = createService();
        int uploaded = 0;
        for (UnknownVinModel record : pending.getData()) {
            ReportVINServiceParameter parameter = new ReportVINServiceParameter();
            parameter.SessionID = sessionId;
            parameter.CultureInfo = getCulture();
            parameter.VIN = record.vin;
            OperatingResult<Object> result = service.reportVIN(parameter);
            // Unlike the report upload, any refusal stops the loop, so the VINs after it wait for
            // the next run.
            if (result == null || result.ErrorCode != 0) {
                break;
            }
            // A VIN is dropped only after the cloud took it, and it is counted only when that
            // delete succeeded.
            if (unknownVinDatabase.delete(record.vin)) {
                uploaded++;
            }
        }
        return uploaded;
    }

    private void submit(Runnable job) {
        try {
            executor.execute(job);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        }
    }

    private ReportCloudService createService() {
        // A new client for each job, built from the cloud URI currently in settings, so a changed
        // URI applies to the next job.
        ReportCloudService service = new ReportCloudService(
                environment.getSettings().getModelProfile().getCloudPadServiceUri());
        service.setTest(environment.isDebug());
        return service;
    }

    private String getSessionId() {
        LoginServiceResult user = environment.getUser();
        // Null when nobody is signed in.
        return user == null ? null : user.SessionID;
    }

    private String getCulture() {
        return environment.getSettings().getUserProfile().getCulture();
    }

    /**
     * Copies the row into the cloud's log shape. File columns are cut to bare file names, and
     * content is decoded from the UTF-8 bytes the collector wrote back into its JSON text.
     */
    private DiagnosisLog toLog(DiagnosticReportModel report) {
        DiagnosisLog log = new DiagnosisLog();
        // The serial number comes from the user profile, not from the row.
        log.sno = environment.getSettings().getUserProfile().getSerialNo();
        log.reportId = report.reportId;
        log.rep_guid = report.rep_guid;
        log.category = report.category;
        log.vehicle = report.vehicle;
        log.packagename = report.packagename;
        // The time is sent as text in DEFAULT_FORMAT; a missing time stays null.
        log.time = report.time == null ? null : MiscUtils.formatDate(report.time, DateTimeUtils.DEFAULT_FORMAT);
        log.duration = report.duration;
        log.state = report.state;
        log.content = report.content == null ? null : new String(report.content, Charset.forName("UTF-8"));
        log.trace_file = TextUtils.isEmpty(report.trace_file) ? null : new File(report.trace_file).getName();
        log.att_file1 = fileName(report.att_file1);
        log.att_file2 = fileName(report.att_file2);
        log.att_file3 = fileName(report.att_file3);
        log.pack_id = report.pack_id;
        log.pack_ver = report.pack_ver;
        log.app_ver = report.app_ver;
        log.ui_ver = report.ui_ver;
        log.model = report.model;
        log.bill_order = report.bill_order;
        log.cust_name = report.cust_name;
        log.cust_email = report.cust_email;
        log.cust_tel = report.cust_tel;
        log.cust_addr = report.cust_addr;
        log.vehSysId = report.vehSysId;
        return log;
    }

    private static String fileName(String path) {
        return TextUtils.isEmpty(path) ? null : new File(path).getName();
    }

    private static String readBase64(File file) {
        // A missing file, a directory, or a file over 8 MiB gives null, so the request carries no
        // content.
        if (!file.isFile() || file.length() > MAX_TRACE_FILE_SIZE) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // Pre-sized to the file length, which fits an int because of the 8 MiB cap.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // NO_WRAP puts the Base64 text on one line, with no line breaks inside it.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure alike; in is still null when the file could not be
            // opened.
            MiscUtils.closeObject(in);
        }
    }
}
