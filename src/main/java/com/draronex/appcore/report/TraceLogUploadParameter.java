package com.draronex.appcore.report;

import com.draronex.dcloud.models.DiagnosisLog;
import com.draronex.dcloud.models.PadCloudWebServiceParameter;

import java.io.Serializable;

/**
 * Request of the pad cloud's UploadTraceLog: one diagnostic report and its trace log file.
 */
public class TraceLogUploadParameter extends PadCloudWebServiceParameter implements Serializable {
    public DiagnosisLog Log;
    /** Name of the trace log file; null when the report has none. */
    public String FileName;
    /** Base64 of the trace log file; null when there is none or it is too large. */
    public String FileContent;
}
