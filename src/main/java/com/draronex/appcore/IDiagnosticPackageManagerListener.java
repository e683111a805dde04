package com.draronex.appcore;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInstallerEventArguments;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageMenuNode;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageServiceNotification;

/**
 * The diagnostic package service as the application context reports it: ready and gone with the
 * context, and each installer event of DiagnosticPackageManager in the form the UI takes.
 */
public interface IDiagnosticPackageManagerListener {
    void onPMReady();

    void onPMDisconnect();

    /** A package that was just installed. */
    void onPMGetPackageInfo(DiagnosticPackageInfo packageInfo, DiagnosticPackageServiceNotification svcResult);

    void onPMGetPackageTree(DiagnosticPackageMenuNode packageRoot, DiagnosticPackageServiceNotification svcResult);

    /** One archive installed (state true) or refused; packagePath is the archive. */
    void onPMInstallCompleted(String packagePath, boolean state, int error, String message);

    /** packageId: the id, or the comma-separated ids of a batch. */
    void onPMUninstallCompleted(String packageId, boolean state, int error, String message);

    /** The copy install of a folder of packages (U-disk or legacy app folder). */
    void onPMBatchInstallPreparing(DiagnosticPackageInstallerEventArguments arguments);

    void onPMBatchInstallProgress(DiagnosticPackageInstallerEventArguments arguments);

    void onPMBatchInstallCompleted(DiagnosticPackageInstallerEventArguments arguments);
}
