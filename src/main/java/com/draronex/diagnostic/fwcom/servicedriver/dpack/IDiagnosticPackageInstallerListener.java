package com.draronex.diagnostic.fwcom.servicedriver.dpack;

/**
 * Receives the installer's events: action "Install" goes to onPackageInstallCompleted (also its
 * PREPARING and PROGRESS states), "Uninstall" and "UninstallBatch" to onPackageUninstallCompleted.
 */
public interface IDiagnosticPackageInstallerListener {
    void onPackageInstallCompleted(DiagnosticPackageInstallerEventArguments args);

    void onPackageUninstallCompleted(DiagnosticPackageInstallerEventArguments args);
}
