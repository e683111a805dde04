/*
 * An immutable carrier for one installer event. The single thirteen-argument constructor fixes
 * every value, and only getters read them back; there are no setters. Which fields carry meaning
 * depends on the action and the actionStatus, and this class links none of them to the others.
 */
package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import java.io.Serializable;

/**
 * One installer event, sent to the UI as JSON. action: "Install", "Uninstall" or
 * "UninstallBatch"; kind: "INSTALL_NORMAL", "INSTALL_LOCAL", "INSTALL_UDISK", "INSTALL_COMPATIBLE"
 * or "uninstall"; actionStatus: "PREPARING", "PROGRESS" or "COMPLETED"; errorCode 0 means none.
 */
public class DiagnosticPackageInstallerEventArguments implements Serializable {
    private final String action;
    private final String kind;
    private final String uri;
    private final String id;
    /**
     * Holds a reference to the package info, not a copy. final fixes only the reference, so the
     * info object itself can still change after the event is built.
     */
    private final DiagnosticPackageInfo packageInfo;
    private final int errorCode;
    private final String errorText;
    private final String userData;
    /**
     * The code does not tie total to successCount or failedCount. All three are stored as given,
     * so nothing makes the two counts add up to total.
     */
    private final int total;
    private final String text;
    private final String actionStatus;
    private final int successCount;
    private final int failedCount;

    /**
     * Takes the arguments in field order and stores them with no checks. A null string stays null,
     * and a negative count or error code is kept unchanged.
     */
    public DiagnosticPackageInstallerEventArguments(String action, String kind, String uri, String id,
                                                    DiagnosticPackageInfo packageInfo, int errorCode, String errorText,
                                                    String userData, int total, String text, String actionStatus,
                                                    int successCount, int failedCount) {
        this.action = action;
        this.kind = kind;
        this.uri = uri;
        this.id = id;
        this.packageInfo = packageInfo;
        this.errorCode = errorCode;
        this.errorText = errorText;
        this.userData = userData;
        this.total = total;
        this.text = text;
        this.actionStatus = actionStatus;
        this.successCount = successCount;
        this.failedCount = failedCount;
    }

    public String getAction() {
        return action;
    }

    public String getKind() {
        return kind;
    }

    public String getUri() {
        return uri;
    }

    public String getId() {
        return id;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public String getUserData() {
        return userData;
    }

    public int getTotal() {
        return total;
    }

    public String getText() {
        return text;
    }

    public String getActionStatus() {
        return actionStatus;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }
}
