package com.draronex.dcloud.models;

import java.io.Serializable;

/**
 * data is "true" when the login was granted; msg then holds the expert type as a number.
 */
public class ExpertLoginTypeServiceResult implements Serializable {
    public int code;
    public String msg;
    public String data;
}
