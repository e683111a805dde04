package com.draronex.appcore.vci;

import java.io.Serializable;

/**
 * The connected VCI's firmware and the local firmware image that matches it
 * (filled by VCIFirmwareUpgradeManager.getVCIInfo).
 */
public class VCIInformation implements Serializable {
    /** Firmware version read from the VCI (low 16 bits). */
    public int vciFwVersion;
    /** VCI type; its low byte names the image file (vciXX.bin). */
    public byte vciType;
    public String vciLocalFilePath;
    /** Version of the local image (low 16 bits). */
    public int localFwVersion;
    /** Image file name without ".bin". */
    public String vciName;
}
