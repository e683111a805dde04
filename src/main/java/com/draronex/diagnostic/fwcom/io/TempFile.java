package com.draronex.diagnostic.fwcom.io;

/**
 * Names for files fetched from URLs.
 */
public class TempFile {

    /**
     * The file name a URL is saved under: its last path segment without query or fragment, so
     * "http://h/ui/ui_1.2.zip?sign=x" gives "ui_1.2.zip". A URL with no name (ending in "/")
     * gets a stable name made from its hash.
     */
    public static String getUrlFileNameEx(String url) {
        String name = FileUtils.getFileName(url);
        if (name.length() == 0 && url != null) {
            name = "file_" + Integer.toHexString(url.hashCode()) + ".tmp";
        }
        return name;
    }
}
