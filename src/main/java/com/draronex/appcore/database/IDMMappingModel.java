package com.draronex.appcore.database;

import java.io.Serializable;

/**
 * Row of _IBM: a cloud binding of an IDM id to a diagnosis package. Every declared field becomes
 * a column of _IBM (ApplicationDatabase.createIBMMappingTable), so add no other field.
 */
public class IDMMappingModel implements Serializable {
    /** "0x" and eight upper-case hex digits, e.g. "0x000000FF". */
    public String idm;
    public String packid;
    /** Time of the fetch, "yyyy-MM-dd HH:mm:ss". */
    public String time;
}
