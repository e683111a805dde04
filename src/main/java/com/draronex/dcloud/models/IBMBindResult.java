package com.draronex.dcloud.models;

import java.io.Serializable;

public class IBMBindResult implements Serializable {
    /** The IDM as "0x%08X". */
    public String idm;
    public String packid;
}
