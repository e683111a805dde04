/*
 * Carries, besides the message, the ids of the missing dependencies and the package that needs
 * them; the getters return exactly what was given to the constructor.
 */
package com.draronex.diagnostic.dpack;

import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.List;

/**
 * A package needs packages (by id) that are not installed.
 */
public class DependencyNotReadyException extends Exception {
    /**
     * Not copied: later changes to the caller's list show through, and null is stored as given.
     */
    private final List<String> notReadyDependencies;
    private final DiagnosticPackageInfo packageInfo;

    public DependencyNotReadyException(String message, List<String> notReadyDependencies, DiagnosticPackageInfo packageInfo) {
        super(message);
        this.notReadyDependencies = notReadyDependencies;
        this.packageInfo = packageInfo;
    }

    public List<String> getNotReadyDependencies() {
        return notReadyDependencies;
    }

    public DiagnosticPackageInfo getPackageInfo() {
        return packageInfo;
    }
}
