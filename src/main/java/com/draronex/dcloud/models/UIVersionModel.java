/*
 * One version string and the URL that goes with it, both kept as received text.
 */
package com.draronex.dcloud.models;

import java.io.Serializable;

public class UIVersionModel implements Serializable {
    public String url;
    public String ver;
}
