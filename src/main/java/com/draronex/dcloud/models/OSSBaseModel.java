package com.draronex.dcloud.models;

import java.io.Serializable;

public class OSSBaseModel extends PadCloudWebServiceResult implements Serializable {

    public static class OSSData implements Serializable {
        /** Signed download URL of the object. */
        public String url;
    }

    public OSSData Data;
}
