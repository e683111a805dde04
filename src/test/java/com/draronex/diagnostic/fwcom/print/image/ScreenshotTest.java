/*
 * Takes screenshots of views with Screenshot.Builder and saves one as a PDF with ScreenshotUtils.
 * The listener appends each event to a list, so the test can see which callbacks fire at start and
 * which only after the main looper idles. pdfPages is public and static because
 * WebViewPDFPrinterTest uses it too.
 */
package com.draronex.diagnostic.fwcom.print.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Checks the file is a PDF whose cross-reference table is where the trailer says, and
     * returns its number of pages.
     */
    public static int pdfPages(File file) throws Exception {
        // ISO-8859-1 maps each byte to one char, so string indexes equal the byte offsets that
        // startxref gives.
        String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        // The file must end with exactly one newline after the end marker.
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.endsWith("%%EOF\n"));
        Matcher start = Pattern.compile("startxref\n(\\d+)").matcher(pdf);
        assertTrue(start.find());
        // The number after startxref must be the byte offset at which "xref" begins.
        assertTrue(pdf.startsWith("xref", Integer.parseInt(start.group(1))));
        // The character after "Page" must not be 's', so the page tree's "/Type /Pages" is not
        // counted.
        Matcher pages = Pattern.compile("/Type /Page[^s]").matcher(pdf);
        int count = 0;
        while (pages.find()) {
            count++;
        }
        // The page tree's /Count must equal the number of page objects found, for example "/Count
        // 3 " for three pages.
        assertTrue(pdf.contains("/Count " + count + " "));
        return count;
    }

    @Test
    public void viewIsCapturedAndSavedAsOnePdfPage() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> events = new ArrayList<>();
        final Bitmap[] shot = new Bitmap[1];
        ScreenshotListener listener = new ScreenshotListener() {
            @Override
            public void onSuccess(Bitmap bitmap, boolean longScreenshot) {
                events.add("success " + longScreenshot);
                shot[0] = bitmap;
            }

            @Override
            public void onFail(int errorCode, String message) {
                events.add("fail " + errorCode);
            }

            @Override
            public void onPreStart() {
                events.add("pre");
            }
        };
        // This view is never laid out, so it has zero size and triggers ERROR_EMPTY_VIEW.
        View empty = new View(context);
        new Screenshot.Builder(context).setTarget(empty).setScreenshotListener(listener).build().start();
        View view = new View(context);
        view.layout(0, 0, 120, 80);
        // setScreenshotType(true) comes back as longScreenshot true in onSuccess.
        new Screenshot.Builder(context).setTarget(view).setScreenshotType(true)
                .setScreenshotListener(listener).build().start();
        // Only the two "pre" events fire during start; failure and success wait until the main
        // looper runs.
        assertEquals(2, events.size());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[pre, pre, fail " + Screenshot.ERROR_EMPTY_VIEW + ", success true]", events.toString());
        // The bitmap matches the laid-out bounds of 120 by 80.
        assertEquals(120, shot[0].getWidth());
        assertEquals(80, shot[0].getHeight());

        File dir = new File(tmp.getRoot(), "reports");
        // The missing "reports" folder is created on save.
        assertTrue(ScreenshotUtils.saveBitmapForPdf(shot[0], dir.getPath(), "shot.pdf"));
        File pdf = new File(dir, "shot.pdf");
        assertEquals(1, pdfPages(pdf));
        String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        // The image is 120 by 80 pixels on a page of 120 by 80 points, so one pixel maps to one
        // point.
        assertTrue(text.contains("/Width 120 /Height 80") && text.contains("/MediaBox [0 0 120.000 80.000]"));
    }
}
