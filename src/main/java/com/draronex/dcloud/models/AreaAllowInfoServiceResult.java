package com.draronex.dcloud.models;

import java.io.Serializable;

public class AreaAllowInfoServiceResult extends PadCloudWebServiceResult implements Serializable {

    /**
     * The areas the device may be used in.
     */
    public static class AllowInfo implements Serializable {
        public boolean IsAllowAll;
        public String[] Areas;
    }

    public AllowInfo Info;
}
