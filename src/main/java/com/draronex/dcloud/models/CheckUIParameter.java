package com.draronex.dcloud.models;

/**
 * Same values as VersionParameter: serial, model, hardware id, OS version and language.
 */
public class CheckUIParameter {
    public String characters;
    public String hwid;
    public String model;
    public String osv;
    public String sno;
}
