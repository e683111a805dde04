package com.draronex.diagnostic.fwcom.print.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class ScreenshotUtils {
    private static final String TAG = "ScreenshotUtils";
    // The largest page side most PDF readers accept, in points.
    private static final float MAX_PAGE_SIDE = 14400f;

    private ScreenshotUtils() {
    }

    /**
     * Saves bitmap as a one-page PDF at dir/filename, one point per pixel (scaled down if the page
     * would exceed what readers accept).
     *
     * @return false if the file could not be written
     */
    public static boolean saveBitmapForPdf(Bitmap bitmap, String dir, String filename) {
        File folder = new File(dir);
        if (bitmap == null || (!folder.isDirectory() && !folder.mkdirs())) {
            return false;
        }
        File file = new File(folder, filename);
        float scale = Math.min(1f, MAX_PAGE_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        PdfImageWriter writer = null;
        try {
            writer = new PdfImageWriter(file);
            writer.addPage(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
            writer.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "cannot save " + file, e);
            closeQuietly(writer);
            file.delete();
            return false;
        }
    }

    private static void closeQuietly(PdfImageWriter writer) {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException ignored) {
            // the file is deleted by the caller
        }
    }
}
