/*
 * Reads and writes the stored serial number as a small UTF-8 text file named serialno, inside the
 * folder that BocshResourcesShare returns. Both methods work out the path again on every call, so
 * before the app context exists, reading gives "" and writing returns false. Writing an empty
 * value deletes the file, and a missing file reads back as "".
 */
package com.draronex.diagnostic.fwcom.socket;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The serial number of the VDI bound last, kept in the shared folder.
 */
public class BocshFileUtils {
    private static final String SERIAL_FILE = "serialno";

    private BocshFileUtils() {
    }

    private static File serialFile() {
        File dir = BocshResourcesShare.getInstance().getShareDir();
        return dir == null ? null : new File(dir, SERIAL_FILE);
    }

    /**
     * @return the serial number, "" when none is stored
     */
    public static String readLocalSerialNo() {
        File file = serialFile();
        if (file == null || !file.isFile()) {
            return "";
        }
        // The text is trimmed, so surrounding spaces or a trailing newline in the file are not
        // part of the result. A null read also gives "".
        String text = FileUtils.readAllText(file, "utf-8");
        return text == null ? "" : text.trim();
    }

    /**
     * Stores the serial number; an empty one removes it.
     */
    public static boolean writeLocalSerialNo(String serialNo) {
        File file = serialFile();
        if (file == null) {
            return false;
        }
        if (serialNo == null || serialNo.length() == 0) {
            // Clearing counts as success when the file is already gone, so clearing twice still
            // returns true.
            return !file.exists() || file.delete();
        }
        // bind creates the folder when it is missing. Without the folder, opening the
        // FileOutputStream would fail with an IOException and this method would return false.
        if (!BocshResourcesShare.getInstance().bind()) {
            return false;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(serialNo.getBytes("utf-8"));
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
