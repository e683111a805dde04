package com.draronex.appcore.ecudata;

import java.io.Serializable;

/**
 * An ECU data file to download from the object store (parsed from the front end's JSON).
 * An empty storageDir saves it under the local backups (EcuDataUtils.createSavePath).
 */
public class DownloadOSSFileParameter implements Serializable {
    private String bucket;
    private String key;
    private String region;
    private String storageDir;
    private boolean showProgress;

    public String getBucket() {
        return bucket;
    }

    public void setBucket(String bucket) {
        this.bucket = bucket;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getStorageDir() {
        return storageDir;
    }

    public void setStorageDir(String storageDir) {
        this.storageDir = storageDir;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }
}
