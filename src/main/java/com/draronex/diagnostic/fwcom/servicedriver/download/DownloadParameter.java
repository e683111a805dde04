package com.draronex.diagnostic.fwcom.servicedriver.download;

import java.util.HashMap;
import java.util.Map;

/**
 * One download request: the URLs to fetch into the target directory, the name of the requesting
 * service and its user state (both copied to every notification), whether progress is reported,
 * and the expected MD5 of any URL that has one.
 */
public class DownloadParameter {
    private String serviceName;
    private String targetDir;
    private String[] urls;
    private String userState;
    private boolean showProgress;
    private final Map<String, String> md5s = new HashMap<String, String>();

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getTargetDir() {
        return targetDir;
    }

    public void setTargetDir(String targetDir) {
        this.targetDir = targetDir;
    }

    public String[] getUrls() {
        return urls;
    }

    public void setUrls(String[] urls) {
        this.urls = urls;
    }

    public String getUserState() {
        return userState;
    }

    public void setUserState(String userState) {
        this.userState = userState;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    /** Sets the MD5 the file of this URL must have; the downloader deletes a file that differs. */
    public synchronized void setMD5(String url, String md5) {
        md5s.put(url, md5);
    }

    /** The expected MD5 of the URL's file, or null when none was given. */
    public synchronized String fetchMD5(String url) {
        return md5s.get(url);
    }
}
