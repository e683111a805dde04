package com.draronex.settings;

import java.io.Serializable;
import java.util.Date;

/**
 * ADAS activation state of this device: the ADAS part's serial number and activation code, the
 * device it was bound to and the bind time the cloud reported.
 */
public class AdasProfile implements Serializable {
    private boolean activate;
    private String activateCode;
    private String serialNo;
    private String deviceSerialNo;
    private Date datetime;

    public boolean isActivate() {
        return activate;
    }

    public void setActivate(boolean activate) {
        this.activate = activate;
    }

    public String getActivateCode() {
        return activateCode;
    }

    public void setActivateCode(String activateCode) {
        this.activateCode = activateCode;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getDeviceSerialNo() {
        return deviceSerialNo;
    }

    public void setDeviceSerialNo(String deviceSerialNo) {
        this.deviceSerialNo = deviceSerialNo;
    }

    public Date getDatetime() {
        return datetime;
    }

    public void setDatetime(Date datetime) {
        this.datetime = datetime;
    }
}
