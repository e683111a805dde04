package com.ralmezo.platform;

/**
 * Events of the native diagnosis library, delivered on the main thread.
 */
public interface DiagnosisNativeCallback {
    void onNativeMessagePrepared();

    void onVCIFirmwareUpgradeProgressChanged(int progress);

    void onZooFirmwareUpgradeProgressChanged(int progress);

    void onCloseDynamicLibraryCompleted();
}
