/*
 * Pad cloud request carrying one VIN beside the inherited SessionID and CultureInfo.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class ReportVINServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    public String VIN;
}
