/*
 * Tests the FTP downloader against an in-test server on a loopback socket. The server knows one
 * file, pub/data.bin, and answers USER, PASS, TYPE, PASV, SIZE, REST and RETR, replying 502 to
 * anything else. A daemon thread handles one control connection at a time and logs every command
 * line, so the test can check the login user and the restart offset sent. The test resumes from a
 * marked 1000-byte side file, then asks for a missing file.
 */
package com.draronex.diagnostic.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadNotification;
import com.draronex.diagnostic.fwcom.servicedriver.download.DownloadParameter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FTPDownloaderTest {
    private static final String NAME = "pub/data.bin";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] data = new byte[100 * 1024];
    /**
     * Synchronized because the server thread adds lines while the test thread reads them.
     */
    private final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    private ServerSocket server;

    /** A one-file FTP server; its PASV replies name 127.0.0.2, where nothing listens. */
    @Before
    public void startServer() throws IOException {
        new Random(3).nextBytes(data);
        // Port 0 picks a free port, with a backlog of 5, bound to loopback only.
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            // Loops until stopServer closes the socket, which makes accept throw and ends the
            // loop.
            while (!server.isClosed()) {
                try (Socket control = server.accept()) {
                    session(control);
                } catch (IOException e) {
                    // closed
                }
            }
        });
        // Daemon, so a thread still blocked in accept does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    @After
    public void stopServer() throws IOException {
        server.close();
    }

    private void session(Socket control) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.US_ASCII));
        Writer out = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.US_ASCII);
        ServerSocket passive = null;
        // Offset from the last REST command, applied to the next RETR within this session.
        long rest = 0;
        reply(out, "220 ready");
        for (String line; (line = in.readLine()) != null; ) {
            // The command is the first word in upper case, and the argument is the rest of the
            // line, trimmed.
            String cmd = line.split(" ")[0].toUpperCase();
            String arg = line.substring(cmd.length()).trim();
            commands.add(line);
            if (cmd.equals("USER")) {
                reply(out, "331 password");
            } else if (cmd.equals("PASS")) {
                reply(out, "230 in");
            } else if (cmd.equals("TYPE")) {
                reply(out, "200 ok");
            } else if (cmd.equals("PASV")) {
                passive = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                int port = passive.getLocalPort();
                // The port is split into high and low bytes as PASV requires. For example, port
                // 50000 gives 195,80, since 195*256+80 = 50000.
                reply(out, "227 Entering Passive Mode (127,0,0,2," + (port >> 8) + "," + (port & 255) + ")");
            } else if (cmd.equals("SIZE")) {
                reply(out, arg.equals(NAME) ? "213 " + data.length : "550 no such file");
            } else if (cmd.equals("REST")) {
                rest = Long.parseLong(arg);
                reply(out, "350 restarting");
            } else if (cmd.equals("RETR") && arg.equals(NAME)) {
                reply(out, "150 sending");
                // PASV must come before RETR because the data socket comes from it. With REST
                // 1000, the last 101400 of the 102400 bytes are sent.
                try (Socket d = passive.accept()) {
                    d.getOutputStream().write(data, (int) rest, data.length - (int) rest);
                }
                // Each passive socket serves one transfer, so the next RETR needs a new PASV.
                passive.close();
                reply(out, "226 done");
            } else if (cmd.equals("RETR")) {
                reply(out, "550 no such file");
            } else {
                reply(out, "502 not implemented");
            }
        }
    }

    private static void reply(Writer out, String text) throws IOException {
        out.write(text + "\r\n");
        out.flush();
    }

    /**
     * Runs the download synchronously and returns the notification passed to onDownloadCompleted.
     */
    private DownloadNotification download(String url, File dir) {
        DownloadParameter p = new DownloadParameter();
        p.setUrls(new String[]{url});
        p.setTargetDir(dir.getPath());
        final DownloadNotification[] end = new DownloadNotification[1];
        FTPDownloader.newInstance(p, new IDownloadNotificationAction() {
            @Override
            public void onDownloadStart(DownloaderBase d, DownloadNotification n) {
            }

            @Override
            public void onDownloadProgressChanged(DownloaderBase d, DownloadNotification n) {
            }

            @Override
            public void onDownloadCompleted(DownloaderBase d, DownloadNotification n) {
                end[0] = n;
            }
        }).run();
        return end[0];
    }

    @Test
    public void resumesFromSideFileAndReportsMissingFile() throws Exception {
        // Credentials are embedded in the URL, and the server's log should show them as "USER
        // user".
        String base = "ftp://user:pw@127.0.0.1:" + server.getLocalPort() + "/";
        File dir = tmp.newFolder("ftp");
        byte[] mark = new byte[1000];
        Arrays.fill(mark, (byte) 0x5A);
        // The 1000 marked bytes stand for an earlier partial download.
        Files.write(new File(dir, "data.bin.draronex").toPath(), mark);

        DownloadNotification end = download(base + NAME, dir);
        assertFalse(end.getErrorText(), end.isHasError());
        byte[] expected = data.clone();
        System.arraycopy(mark, 0, expected, 0, mark.length);
        assertArrayEquals(expected, Files.readAllBytes(new File(dir, "data.bin").toPath()));
        // "REST 1000" shows that the download restarted at the side file's length.
        assertTrue(commands.contains("USER user") && commands.contains("REST 1000"));

        end = download(base + "pub/none.bin", dir);
        // A 550 reply gives 30002 with the server's reply as the error text. Neither the file nor
        // a side file is left behind.
        assertEquals(30002, end.getErrorCode());
        assertTrue(end.getErrorText().startsWith("550"));
        assertFalse(new File(dir, "none.bin").exists() || new File(dir, "none.bin.draronex").exists());
    }
}
