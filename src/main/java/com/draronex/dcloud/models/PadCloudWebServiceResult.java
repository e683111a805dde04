package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * Common part of the pad cloud's replies: the session the reply belongs to.
 */
public class PadCloudWebServiceResult implements Serializable {
    public String SessionID;
}
