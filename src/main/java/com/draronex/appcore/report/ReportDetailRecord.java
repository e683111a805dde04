package com.draronex.appcore.report;

import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.diagnosis.DiagnosticMessage;
import com.draronex.dcloud.models.DiagnosticReport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One diagnostic report in full: its diag_report row and what was collected during the diagnosis.
 * The collected part (everything but report) is what the row's content column holds, as JSON.
 */
public class ReportDetailRecord implements Serializable {
    /** The row; its content field is left null (it is unpacked into the fields below). */
    public DiagnosticReportModel report;
    public DiagnosticReport.Location location;
    public String vehicleModel;
    public String vehicleYear;
    /** The screens of the diagnosis in order, each as it last showed. */
    public List<DiagnosticMessage> messages = new ArrayList<>();
}
