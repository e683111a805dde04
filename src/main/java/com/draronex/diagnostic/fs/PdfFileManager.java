package com.draronex.diagnostic.fs;

import android.content.Context;

import com.draronex.diagnostic.fwcom.io.FileUtils;

import java.io.File;

/**
 * Temporary copies of PDF files handed to outside viewers, kept on external storage so that the
 * viewer can read them.
 */
public class PdfFileManager {

    private static File getPdfDir(Context context) {
        return new File(DiagnosticPackageFileManager.getExternalRoot(context) + "pdf");
    }

    public static void clearPdfDir(Context context) {
        File[] files = getPdfDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                FileUtils.deleteDirectory(file.getPath());
            } else {
                file.delete();
            }
        }
    }

    /**
     * A new file path in the PDF dir (the file is not created), or "" when the dir cannot be made.
     */
    public static String newPdfTempFileFullPath(Context context) {
        File dir = getPdfDir(context);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return "";
        }
        long stamp = System.currentTimeMillis();
        File file = new File(dir, stamp + ".pdf");
        while (file.exists()) {
            stamp++;
            file = new File(dir, stamp + ".pdf");
        }
        return file.getPath();
    }
}
