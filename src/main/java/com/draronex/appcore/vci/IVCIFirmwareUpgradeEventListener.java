package com.draronex.appcore.vci;

public interface IVCIFirmwareUpgradeEventListener {
    /**
     * @param errorCode 0 success, 1 no channel, 2 no firmware image, 3 flashing failed
     */
    void onFirmwareUpgradeResult(int errorCode);

    void onVCIFirmwareUpgradeProgressChanged(int progress);
}
