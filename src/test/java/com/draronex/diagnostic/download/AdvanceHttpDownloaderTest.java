/*
 * Tests the HTTP downloader against three sources. A local cloud server holds a 300 KiB random
 * file, a bare JDK HTTP server ignores ranges, and the cutoff scheme's body always breaks off. A
 * helper runs each download on the test thread and keeps a copy of the END notification along with
 * the completed, failed and cancelled counts. The cases cover a whole download, and a cancel that
 * leaves a partial .draronex side file followed by a resume that fetches only the missing tail.
 * They also cover servers that send no range or no length, an oversized side file, a 404, an MD5
 * mismatch and a stream that breaks off on every retry.
 */
package com.draronex.diagnostic.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import com.sun.net.httpserver.HttpServer;

import localcloud.LocalCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class AdvanceHttpDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalCloud cloud;
    private byte[] data;
    private DownloadNotification end;
    private int[] counts;

    @Before
    public void setUp() throws Exception {
        File root = tmp.newFolder("cloud");
        // The fixed seed 7 makes the content the same on every run. Cancelling at the first
        // progress report leaves only part of these bytes on disk.
        data = new byte[300 * 1024];
        new Random(7).nextBytes(data);
        assertTrue(new File(root, "pkg").mkdirs());
        Files.write(new File(root, "pkg/data.bin").toPath(), data);
        // Started after the file is written, so the file is served at files/pkg/data.bin.
        cloud = LocalCloud.start(root, 0, 0);
    }

    @After
    public void tearDown() throws Exception {
        cloud.stop();
    }

    /** Runs one download on this thread; keeps its END notification and its counts. */
    private void download(String url, File dir, String md5, final boolean cancelOnProgress) {
        DownloadParameter p = new DownloadParameter();
        p.setServiceName("test");
        p.setUrls(new String[]{url});
        p.setTargetDir(dir.getPath());
        p.setShowProgress(true);
        // Passing null means no MD5 is compared, as the successful downloads below show.
        p.setMD5(url, md5);
        final AdvanceHttpDownloader[] self = new AdvanceHttpDownloader[1];
        self[0] = AdvanceHttpDownloader.newInstance(p, new IDownloadNotificationAction() {
            @Override
            public void onDownloadStart(DownloaderBase d, DownloadNotification n) {
            }

            @Override
            public void onDownloadProgressChanged(DownloaderBase d, DownloadNotification n) {
                if (cancelOnProgress) {
                    // Cancels through the downloader passed in, so the first progress report stops
                    // the transfer.
                    d.cancel(n.getUrl());
                }
            }

            @Override
            public void onDownloadCompleted(DownloaderBase d, DownloadNotification n) {
                end = new DownloadNotification().copyFrom(n);
            }
        });
        // run() performs the whole download on this thread, so end and the counts are set when it
        // returns.
        self[0].run();
        // Order is completed, failed, cancelled, matching the expected arrays in the tests.
        counts = new int[]{self[0].getCompletedNum(), self[0].getFailedNum(), self[0].getCancelledNum()};
    }

    @Test
    public void downloadsWholeAndResumesBrokenOffDownloadWithRange() throws Exception {
        String url = cloud.httpBase() + "files/pkg/data.bin";
        File whole = tmp.newFolder("whole");
        download(url, whole, null, false);
        assertEquals("END", end.getState());
        assertFalse(end.isHasError());
        assertArrayEquals(new int[]{1, 0, 0}, counts);
        assertArrayEquals(data, Files.readAllBytes(new File(whole, "data.bin").toPath()));
        // After a finished download the side file data.bin.draronex no longer exists.
        assertFalse(new File(whole, "data.bin.draronex").exists());

        // Broken off: the cancel leaves the side file with what had arrived.
        File dir = tmp.newFolder("resume");
        File side = new File(dir, "data.bin.draronex");
        download(url, dir, null, true);
        assertTrue(end.isCanceled());
        assertArrayEquals(new int[]{0, 0, 1}, counts);
        assertFalse(new File(dir, "data.bin").exists());
        // Bytes received before the cancel. The check below requires more than 0 and fewer than
        // 307200.
        int kept = (int) side.length();
        assertTrue(kept > 0 && kept < data.length);

        // Marked bytes on disk survive the resume, so only "bytes=<kept>-" was fetched.
        byte[] mark = new byte[kept];
        // Every kept byte becomes 0x5A. If the downloader refetched from offset 0, these bytes
        // would be overwritten by served data and the comparison would fail.
        Arrays.fill(mark, (byte) 0x5A);
        Files.write(side.toPath(), mark);
        download(url, dir, null, false);
        assertFalse(end.isHasError());
        // The total is the whole file length, not just the tail fetched.
        assertEquals(data.length, end.getTotalSize());
        byte[] expected = data.clone();
        // Expected result: marks in bytes 0 to kept-1 and the served bytes from kept onward.
        System.arraycopy(mark, 0, expected, 0, kept);
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "data.bin").toPath()));
    }

    @Test
    public void missingFileAndWrongMd5ReportTheirErrorCodes() throws Exception {
        File dir = tmp.newFolder("err");
        download(cloud.httpBase() + "files/pkg/none.bin", dir, null, false);
        assertTrue(end.isHasError());
        // A missing file gives error code 30002, and the error text includes the status 404. It
        // counts as one failure and leaves no side file.
        assertEquals(30002, end.getErrorCode());
        assertTrue(end.getErrorText().contains("404"));
        assertArrayEquals(new int[]{0, 1, 0}, counts);
        assertFalse(new File(dir, "none.bin.draronex").exists());

        // A wrong MD5 gives 30004, and nothing is left under the target name.
        download(cloud.httpBase() + "files/pkg/data.bin", dir, "00112233445566778899aabbccddeeff", false);
        assertEquals(30004, end.getErrorCode());
        assertFalse(new File(dir, "data.bin").exists());
    }

    @Test
    public void rangeIgnoredNoLengthOrAStaleSideFileStillGiveTheWholeFile() throws Exception {
        // a server without ranges: /whole/ answers 200 with the length, /chunked/ 200 without one
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // A length of 0 makes the JDK server send a chunked body with no Content-Length. Paths
            // under /whole/ send the exact length instead.
            ex.sendResponseHeaders(200, ex.getRequestURI().getPath().startsWith("/whole/") ? data.length : 0);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // the resume is answered with the whole file, which replaces the bytes on disk
            File dir = tmp.newFolder("ignored");
            // A 1000-byte side file of zeros. Appending the whole answer would give 308200 bytes,
            // but the check expects exactly the 307200 served.
            Files.write(new File(dir, "data.bin.draronex").toPath(), new byte[1000]);
            download(base + "/whole/data.bin", dir, null, false);
            assertFalse(end.isHasError());
            assertEquals(data.length, end.getTotalSize());
            assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.bin").toPath()));

            dir = tmp.newFolder("chunked");
            // With no length to compare against, the download still ends without error and matches
            // byte for byte.
            download(base + "/chunked/data.bin", dir, null, false);
            assertFalse(end.isHasError());
            assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.bin").toPath()));
        } finally {
            server.stop(0);
        }

        // a side file longer than the file: its range is refused (416), so it is dropped and the file fetched anew
        File dir = tmp.newFolder("stale");
        // The side file is 307300 bytes, so the resume asks for a range beyond the end. The counts
        // show one completed and no failures.
        Files.write(new File(dir, "data.bin.draronex").toPath(), new byte[data.length + 100]);
        download(cloud.httpBase() + "files/pkg/data.bin", dir, null, false);
        assertFalse(end.isHasError());
        assertArrayEquals(new int[]{1, 0, 0}, counts);
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "data.bin").toPath()));
    }

    @Test
    public void aStreamThatEndsEarlyEveryTimeFailsAfterTheRetries() throws Exception {
        // cutoff.Handler's answers end early with a ProtocolException, as Android's HTTP stack reports it
        System.setProperty("java.protocol.handler.pkgs", "com.draronex.diagnostic.download");
        try {
            download("cutoff://vci/data.bin", tmp.newFolder("cut"), null, false);
        } finally {
            System.clearProperty("java.protocol.handler.pkgs");
        }
        assertTrue(end.isHasError());
        // After the retries the download ends with 30003 and is counted as one failure.
        assertEquals(30003, end.getErrorCode());
        assertArrayEquals(new int[]{0, 1, 0}, counts);
    }
}
