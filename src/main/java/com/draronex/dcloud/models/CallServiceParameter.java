package com.draronex.dcloud.models;

import java.io.Serializable;

public class CallServiceParameter extends PadCloudWebServiceParameter implements Serializable {
    /** The query, as k=v pairs joined by &amp;, e.g. "sn=..." */
    public String Content;
}
