package com.draronex.appcore.report;

import com.alibaba.fastjson.TypeReference;
import com.draronex.dcloud.NetPadCloudService;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.ReportVINServiceParameter;

/**
 * The pad cloud's report intake: unknown VINs and diagnostic reports with their trace logs.
 * Results are null when the cloud gave no answer.
 */
public class ReportCloudService extends NetPadCloudService {
    private static final int CONNECTION_TIMEOUT = 10 * 1000;
    private static final int READ_TIMEOUT = 60 * 1000;

    public ReportCloudService(String uri) {
        super(uri);
    }

    public OperatingResult<Object> reportVIN(ReportVINServiceParameter parameter) {
        return doInvoke("ReportVIN", parameter, new TypeReference<OperatingResult<Object>>() {
        }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }

    public OperatingResult<Object> uploadTraceLog(TraceLogUploadParameter parameter) {
        return doInvoke("UploadTraceLog", parameter, new TypeReference<OperatingResult<Object>>() {
        }, CONNECTION_TIMEOUT, READ_TIMEOUT);
    }
}
