package com.draronex.diagnostic.fs;

import java.io.File;

public class Utils {

    // Mount point of the secure partition on the vendor's tablets.
    private static final String SECURE_PARTITION_PATH = "/mnt/draronex_secure";

    /**
     * True only when the vendor's secure partition is mounted and readable on this device.
     */
    public static boolean isSecurePartitionValid() {
        File partition = new File(SECURE_PARTITION_PATH);
        return partition.isDirectory() && partition.canRead();
    }
}
