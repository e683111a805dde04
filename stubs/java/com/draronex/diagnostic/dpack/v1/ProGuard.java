package com.draronex.diagnostic.dpack.v1;

import com.draronex.diagnostic.fwcom.io.FileUtils;

/**
 * STAND-IN for the maker's ProGuard, whose fixPro undoes the maker's protection of a package's
 * binaries (libscan.so, libscan_x64.so, zoo.bin). This stand-in decodes nothing: it copies the
 * file as it is.
 */
public final class ProGuard {
    private ProGuard() {
    }

    /**
     * Copies src to dst unchanged.
     *
     * @return true when dst was written
     */
    public static boolean fixPro(String src, String dst) {
        return FileUtils.copyFile(src, dst).length() > 0;
    }
}
