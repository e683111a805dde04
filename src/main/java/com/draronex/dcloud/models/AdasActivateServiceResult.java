/*
 * Activation reply: the bind time, beside the SessionID every pad cloud reply has.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;
import java.util.Date;

public class AdasActivateServiceResult extends PadCloudWebServiceResult implements Serializable {
    public Date BindDateTime;
}
