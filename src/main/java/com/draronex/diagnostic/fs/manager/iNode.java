package com.draronex.diagnostic.fs.manager;

import java.io.File;
import java.io.Serializable;

/**
 * One file or folder of a storage, as the web page's file manager shows it (serialised by
 * fastjson through the public fields).
 */
public class iNode implements Serializable {

    public String name;
    /** Absolute path. */
    public String path;
    public boolean isFile;
    public boolean isHidden;
    /** Length in bytes for a file, number of entries for a folder. */
    public long size;
    /** Milliseconds since 1970. */
    public long lastModified;

    public iNode() {
    }

    public iNode(File file) {
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        this.isFile = file.isFile();
        this.isHidden = file.isHidden() || name.startsWith(".");
        if (isFile) {
            this.size = file.length();
        } else {
            String[] children = file.list();
            this.size = children == null ? 0 : children.length;
        }
        this.lastModified = file.lastModified();
    }
}
