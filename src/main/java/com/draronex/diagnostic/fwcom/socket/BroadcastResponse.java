package com.draronex.diagnostic.fwcom.socket;

import java.io.Serializable;

/**
 * A VDI's answer to the discovery broadcast: its serial number and IP address. It is kept in the
 * user profile, so it is a plain bean.
 */
public class BroadcastResponse implements Serializable {
    private String sn;
    private String ip;

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }
}
