/*
 * An immutable value handed to IAppDownloadAndInstallerListener each time an app update moves on,
 * with the state given as one of the string constants below.
 */
package com.draronex.appcore.app;

import java.io.Serializable;

/**
 * One step of an app update: the state, the download progress, the error that ended it and the
 * version it is about.
 */
public class AppDownloadAndInstallState implements Serializable {
    /**
     * AppDownloadAndInstaller reports these roughly in this order: DOWNLOADING, then DOWNLOADED,
     * then WAIT_PERMISSION (only when the install grant is missing), then INSTALLING. It ends with
     * INSTALLED, or with FAILED from either the download or the install step.
     */
    public static final String DOWNLOADING = "DOWNLOADING";
    public static final String DOWNLOADED = "DOWNLOADED";
    public static final String WAIT_PERMISSION = "WAIT_PERMISSION";
    public static final String INSTALLING = "INSTALLING";
    public static final String INSTALLED = "INSTALLED";
    public static final String FAILED = "FAILED";

    private final String state;
    private final int progress;
    /**
     * 0 when there is no error. AppDownloadAndInstaller uses 10141 for install failures, and 20006
     * for download failures that carry no code of their own.
     */
    private final int errorCode;
    private final String errorText;
    private final DownloadAndInstallParameter parameter;

    public AppDownloadAndInstallState(String state, int progress, int errorCode, String errorText,
                                      DownloadAndInstallParameter parameter) {
        this.state = state;
        this.progress = progress;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.parameter = parameter;
    }

    public String getState() {
        return state;
    }

    public int getProgress() {
        return progress;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public DownloadAndInstallParameter getParameter() {
        return parameter;
    }
}
