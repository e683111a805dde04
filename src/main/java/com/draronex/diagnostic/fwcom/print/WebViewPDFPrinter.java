package com.draronex.diagnostic.fwcom.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.draronex.diagnostic.fwcom.print.image.PdfImageWriter;

import java.io.File;
import java.io.IOException;

/**
 * Prints a web view's whole content to a PDF file on A4 pages. A PrintDocumentAdapter can only
 * be driven through the system print dialog, which saves where the user picks, so the content is
 * drawn page by page and written by PdfImageWriter. Content beyond the visible area is drawn only
 * when WebView.enableSlowWholeDocumentDraw() was called before the web view was made.
 */
public class WebViewPDFPrinter {
    private static final String TAG = "WebViewPDFPrinter";
    // ISO A4 in points
    private static final float PAGE_WIDTH = 595f;
    private static final float PAGE_HEIGHT = 842f;

    public interface IWebViewPDFPrinterListener {
        void onPrintSuccess(String pdfPath);

        void onPrintFailed();
    }

    private final WebView webView;
    private final IWebViewPDFPrinterListener listener;

    public WebViewPDFPrinter(WebView webView, IWebViewPDFPrinterListener listener) {
        this.webView = webView;
        this.listener = listener;
    }

    /**
     * Writes pdfPageNum pages, the content split evenly over them, or as many A4 pages as the
     * content fills when pdfPageNum is below 1. Call on the main thread, which draws the web view.
     */
    public void printPdf(String pdfPath, int pdfPageNum) {
        int width = webView.getWidth();
        float density = webView.getResources().getDisplayMetrics().density;
        int contentHeight = Math.max(webView.getHeight(), Math.round(webView.getContentHeight() * density));
        if (TextUtils.isEmpty(pdfPath) || width <= 0 || contentHeight <= 0) {
            listener.onPrintFailed();
            return;
        }
        int sliceHeight = Math.round(width * PAGE_HEIGHT / PAGE_WIDTH);
        int pages = (contentHeight + sliceHeight - 1) / sliceHeight;
        if (pdfPageNum > 0) {
            pages = pdfPageNum;
            sliceHeight = (contentHeight + pages - 1) / pages;
        }
        File file = new File(pdfPath);
        File dir = file.getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        Bitmap bitmap = null;
        PdfImageWriter writer = null;
        boolean written = false;
        try {
            bitmap = Bitmap.createBitmap(width, sliceHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            writer = new PdfImageWriter(file);
            for (int i = 0; i < pages; i++) {
                canvas.save();
                canvas.drawColor(Color.WHITE);
                canvas.translate(0, -(float) i * sliceHeight);
                webView.draw(canvas);
                canvas.restore();
                writer.addPage(bitmap, PAGE_WIDTH, PAGE_HEIGHT);
            }
            writer.close();
            written = true;
        } catch (IOException | OutOfMemoryError e) {
            Log.e(TAG, "cannot print to " + pdfPath, e);
        } finally {
            if (!written) {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                        // the file is deleted below
                    }
                }
                file.delete();
            }
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        if (written) {
            listener.onPrintSuccess(pdfPath);
        } else {
            listener.onPrintFailed();
        }
    }
}
