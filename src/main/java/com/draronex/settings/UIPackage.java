package com.draronex.settings;

/**
 * The web UI package installed last: its version and the directory it was unpacked to.
 */
public class UIPackage {
    private String versionName;
    private String path;

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
