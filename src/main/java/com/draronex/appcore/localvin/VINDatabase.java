package com.draronex.appcore.localvin;

import java.io.File;

/** One installed version of the VIN database (or none: no file and version ""). */
public class VINDatabase {
    private final String version;
    private final VINSearcher searcher;

    VINDatabase(File file, String version) {
        this.version = version == null ? "" : version;
        this.searcher = new VINSearcher(file);
    }

    /** The version, "" when no VIN database is installed. */
    public String getVersion() {
        return version;
    }

    public VINSearcher getSeacher() {
        return searcher;
    }
}
