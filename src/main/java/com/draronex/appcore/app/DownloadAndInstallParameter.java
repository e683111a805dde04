/*
 * A serializable bean for one published release. AppDownloadAndInstaller reads url and md5 to
 * download it, sets localFile once the APK is saved, and stores the whole bean as JSON in
 * pending.json, which it later reads back.
 */
package com.draronex.appcore.app;

import java.io.Serializable;
import java.util.Date;

/**
 * A published version of this app to download and install: where it is, what it is and how to
 * install it. localFile is set once the APK is downloaded.
 */
public class DownloadAndInstallParameter implements Serializable {
    private String url;
    private String md5;
    /**
     * Boxed, so an unknown version stays null; checkDelayInstall then never treats the pending APK
     * as newer.
     */
    private Integer version;
    private String packageName;
    private Date publishedTime;
    private String[] description;
    private boolean forced;
    /**
     * When set and installNextTime is false, a finished download goes straight to install;
     * otherwise the APK waits as a delayed install.
     */
    private boolean installAutomatically;
    private boolean installNextTime;
    /**
     * The path of the downloaded APK. stateParameter compares it with an install path to tell
     * whether the stored record belongs to that install.
     */
    private String localFile;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Date getPublishedTime() {
        return publishedTime;
    }

    public void setPublishedTime(Date publishedTime) {
        this.publishedTime = publishedTime;
    }

    public String[] getDescription() {
        return description;
    }

    public void setDescription(String[] description) {
        this.description = description;
    }

    public boolean isForced() {
        return forced;
    }

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public boolean isInstallAutomatically() {
        return installAutomatically;
    }

    public void setInstallAutomatically(boolean installAutomatically) {
        this.installAutomatically = installAutomatically;
    }

    public boolean isInstallNextTime() {
        return installNextTime;
    }

    public void setInstallNextTime(boolean installNextTime) {
        this.installNextTime = installNextTime;
    }

    public String getLocalFile() {
        return localFile;
    }

    public void setLocalFile(String localFile) {
        this.localFile = localFile;
    }
}
