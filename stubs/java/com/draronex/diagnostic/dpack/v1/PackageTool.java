package com.draronex.diagnostic.dpack.v1;

/**
 * STAND-IN for the maker's PackageTool, which makes a package's licence key (license.dat in its
 * version folder) from the device serial number. That is a licence check, so this stand-in makes
 * no key and always refuses: the installer's licence step then fails on every device that has a
 * serial number.
 */
public final class PackageTool {
    private PackageTool() {
    }

    /**
     * @return false: no license.dat is written
     */
    public static boolean GenerateLicense(String versionDir, String deviceSerial) {
        return false;
    }
}
