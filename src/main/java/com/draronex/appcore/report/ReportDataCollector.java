package com.draronex.appcore.report;

import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.dcloud.models.DiagnosticReport;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Gathers the report of the running diagnosis: startCollection when a package starts, the
 * collect* calls while it runs (ignored when nothing is being collected), stopCollection at its
 * end, which stores the report.
 */
public class ReportDataCollector {
    /** Most screens kept in one report; older ones are dropped first. */
    static final int MAX_MESSAGES = 200;

    private final ReportManager manager;
    private DiagnosticPackageInfo packageInfo;
    private String vehicle;
    private long startTime;
    private Long vehicleSystemId;
    private String diagnosisPath;
    private String traceFile;
    private ReportDetailRecord content;

    ReportDataCollector(ReportManager manager) {
        this.manager = manager;
    }

    /**
     * Starts the report of a package run; a report still open is dropped.
     *
     * @param vehicle vehicle name shown in the report list until the VIN gives the model
     */
    public synchronized void startCollection(DiagnosticPackageInfo packageInfo, String vehicle) {
        this.packageInfo = packageInfo;
        this.vehicle = vehicle;
        this.startTime = System.currentTimeMillis();
        this.vehicleSystemId = null;
        this.diagnosisPath = null;
        this.traceFile = null;
        this.content = new ReportDetailRecord();
    }

    public synchronized void collectVehicleSystemId(long vehicleSystemId) {
        if (content != null) {
            this.vehicleSystemId = vehicleSystemId;
        }
    }

    public synchronized void collectDiagnosisPath(String diagnosisPath) {
        if (content != null) {
            this.diagnosisPath = diagnosisPath;
        }
    }

    public synchronized void collectGeoLocation(DiagnosticReport.Location location) {
        if (content != null) {
            content.location = location;
        }
    }

    public synchronized void collectVehicleModel(String vehicleModel) {
        if (content != null) {
            content.vehicleModel = vehicleModel;
        }
    }

    public synchronized void collectVehicleYear(String vehicleYear) {
        if (content != null) {
            content.vehicleYear = vehicleYear;
        }
    }

    /**
     * Adds a copy of a message sent to the front end. A message with the same code as the one
     * before replaces it (a live data screen keeps its last frame only).
     */
    public synchronized void collectDiagnosticMessage(DiagnosticMessage message) {
        if (content == null || message == null) {
            return;
        }
        DiagnosticMessage copy = new DiagnosticMessage();
        copy.setAppId(message.getAppId());
        copy.setCode(message.getCode());
        copy.setBody(message.getBody());
        int last = content.messages.size() - 1;
        if (last >= 0 && content.messages.get(last).getCode() == copy.getCode()) {
            content.messages.set(last, copy);
            return;
        }
        if (content.messages.size() >= MAX_MESSAGES) {
            content.messages.remove(0);
        }
        content.messages.add(copy);
    }

    /** The trace log file of this diagnosis, kept with the report. */
    public synchronized void collectTraceFile(String path) {
        if (content != null) {
            this.traceFile = path;
        }
    }

    /**
     * Ends the report and stores it.
     *
     * @param state how the diagnosis ended (null: "END")
     * @return the report_id of the stored report; -1 when nothing was being collected or storing
     * failed
     */
    public synchronized int stopCollection(String state) {
        if (content == null) {
            return -1;
        }
        ReportDetailRecord record = content;
        content = null;
        long now = System.currentTimeMillis();
        String packageId = packageInfo == null ? null : packageInfo.getApplicationId();
        String packageName = packageInfo == null ? null : packageInfo.getText();

        ContentValues values = new ContentValues();
        values.put("rep_guid", UUID.randomUUID().toString());
        values.put("category", manager.getDeviceModel());
        values.put("vehicle", !TextUtils.isEmpty(record.vehicleModel) ? record.vehicleModel
                : !TextUtils.isEmpty(vehicle) ? vehicle : packageName);
        values.put("packagename", TextUtils.isEmpty(packageName) ? packageId : packageName);
        values.put("time", startTime);
        values.put("duration", (int) ((now - startTime) / 1000));
        values.put("sawn", false);
        values.put("synced", false);
        values.put("thirdsynced", false);
        values.put("state", TextUtils.isEmpty(state) ? "END" : state);
        values.put("content", JSON.toJSONString(record).getBytes(Charset.forName("UTF-8")));
        values.put("trace_file", traceFile);
        values.put("pack_id", packageId == null ? "" : packageId);
        values.put("pack_ver", packageInfo == null || packageInfo.getVersionName() == null ? ""
                : packageInfo.getVersionName());
        values.put("vehSysId", vehicleSystemId);
        values.put("diag_path", diagnosisPath);
        return manager.insertReport(values);
    }
}
