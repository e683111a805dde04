package com.draronex.dcloud.models;

import java.io.Serializable;

public class ActivateServiceResult extends PadCloudWebServiceResult implements Serializable {
    /** The device id the cloud gives the activated device. */
    public String ClientID;
}
