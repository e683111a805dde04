package com.draronex.diagnostic.dpack;

import org.robolectric.util.ReflectionHelpers;

/**
 * The package installer is a process-wide singleton holding the Context it was made with; tests run
 * one after another in one process, each with a new Application, so they stop and drop it.
 */
public final class InstallerSingleton {
    private InstallerSingleton() {
    }

    public static void release() {
        DiagnosticPackageInstaller installer = ReflectionHelpers.getStaticField(DiagnosticPackageInstaller.class, "instance");
        if (installer != null) {
            installer.stop();
        }
        ReflectionHelpers.setStaticField(DiagnosticPackageInstaller.class, "instance", null);
    }
}
