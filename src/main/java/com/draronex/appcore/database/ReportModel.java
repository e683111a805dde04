package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * Base of the report rows handed to the front end as JSON (see DiagnosticReportModel).
 */
public class ReportModel implements Serializable {
}
