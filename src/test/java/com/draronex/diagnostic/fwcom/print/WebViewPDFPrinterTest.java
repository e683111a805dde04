/*
 * Prints a WebView to PDF three times and checks the listener calls and the page counts.
 * ScreenshotTest.pdfPages checks each file's structure and counts its pages.
 */
package com.draronex.diagnostic.fwcom.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.webkit.WebView;

import com.draronex.diagnostic.fwcom.print.image.ScreenshotTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebViewPDFPrinterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void printsTheAskedNumberOfPagesOrFails() throws Exception {
        final List<String> results = new ArrayList<>();
        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        // The shadow web view ignores layout(); its bounds are set directly.
        webView.setRight(300);
        webView.setBottom(400);
        WebViewPDFPrinter printer = new WebViewPDFPrinter(webView, new WebViewPDFPrinter.IWebViewPDFPrinterListener() {
            @Override
            public void onPrintSuccess(String pdfPath) {
                results.add(pdfPath);
            }

            @Override
            public void onPrintFailed() {
                results.add("failed");
            }
        });
        File three = new File(tmp.getRoot(), "out/report.pdf");
        // The "out" folder does not exist yet; the success callback and page count show it gets
        // created. Asking for 3 pages gives three pages.
        printer.printPdf(three.getPath(), 3);
        File fit = new File(tmp.getRoot(), "fit.pdf");
        // A page count of 0 yields a one-page PDF.
        printer.printPdf(fit.getPath(), 0);
        File blocked = tmp.newFile("blocked");
        // The parent of x.pdf is a regular file, so no folder can be made there and the failure
        // callback fires.
        File unwritable = new File(blocked, "x.pdf");
        printer.printPdf(unwritable.getPath(), 1);

        // All three callbacks have arrived by this point, in the order of the printPdf calls,
        // without any looper being run.
        assertEquals("[" + three.getPath() + ", " + fit.getPath() + ", failed]", results.toString());
        assertEquals(3, ScreenshotTest.pdfPages(three));
        assertEquals(1, ScreenshotTest.pdfPages(fit));
        assertFalse(unwritable.exists());
    }
}
