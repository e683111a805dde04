package com.draronex.dcloud.models;

/**
 * Lists one folder of the ECU data store, a page at a time.
 */
public class ListFileParameter {
    public String parent_abs_path;
    public String marker;
    public Integer maxKeys;
}
