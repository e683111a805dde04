package com.draronex.appcore.ecudata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of the local ECU data backups: its sub folders and the files that matched the search.
 */
public class EcuDataLocalModel implements Serializable {

    public static class Item implements Serializable {
        public String name;
        /** Absolute path. */
        public String path;
        public long size;
        /** Milliseconds since the epoch. */
        public long lastModified;
    }

    /** Absolute path of the folder listed. */
    public String parentPath;
    public List<Item> dirs = new ArrayList<>();
    public List<Item> files = new ArrayList<>();
}
