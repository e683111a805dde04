/*
 * Local stand-in for the maker's mail server (not the real service): an SMTP sink on a loopback port.
 * EHLO/HELO, AUTH PLAIN/LOGIN (any credentials), MAIL, RCPT, DATA, RSET, NOOP, QUIT; every message is
 * kept in memory and, when a folder is given, written there as <n>.eml. Nothing is relayed. The local cloud
 * hands its own check-code mails to store().
 */
package localcloud;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class SmtpSink {
    /** One received message. */
    public static class Mail {
        public final String user;
        public final String from;
        public final List<String> recipients;
        public final String data;

        Mail(String user, String from, List<String> recipients, String data) {
            this.user = user;
            this.from = from;
            this.recipients = recipients;
            this.data = data;
        }
    }

    private final ServerSocket server;
    private final File folder;
    private final List<Mail> received = Collections.synchronizedList(new ArrayList<Mail>());

    /** @param port 0 for a free port; @param folder where to write messages, or null. */
    public SmtpSink(int port, File folder) throws IOException {
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        Thread t = new Thread(this::acceptLoop, "smtp-sink");
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public List<Mail> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    public void stop() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> session(s), "smtp-session");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void session(Socket s) {
        try (Socket socket = s) {
            socket.setSoTimeout(60000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            reply(out, "220 localcloud SMTP sink");
            String user = null;
            String from = null;
            List<String> rcpts = new ArrayList<>();
            String line;
            while ((line = in.readLine()) != null) {
                String cmd = line.toUpperCase(Locale.ROOT);
                if (cmd.startsWith("EHLO")) {
                    reply(out, "250-localcloud\r\n250-AUTH PLAIN LOGIN\r\n250-8BITMIME\r\n250 SIZE 10485760");
                } else if (cmd.startsWith("HELO")) {
                    reply(out, "250 localcloud");
                } else if (cmd.startsWith("AUTH PLAIN")) {
                    String arg = line.length() > 10 ? line.substring(10).trim() : "";
                    if (arg.isEmpty()) {
                        reply(out, "334 ");
                        arg = in.readLine();
                    }
                    String[] parts = decode(arg).split("\u0000");
                    user = parts.length > 1 ? parts[1] : null;
                    reply(out, user == null ? "501 bad AUTH PLAIN" : "235 accepted");
                } else if (cmd.startsWith("AUTH LOGIN")) {
                    String arg = line.length() > 10 ? line.substring(10).trim() : "";
                    if (arg.isEmpty()) {
                        reply(out, "334 VXNlcm5hbWU6");
                        arg = in.readLine();
                    }
                    user = decode(arg);
                    reply(out, "334 UGFzc3dvcmQ6");
                    in.readLine();
                    reply(out, "235 accepted");
                } else if (cmd.startsWith("MAIL FROM:")) {
                    from = address(line.substring(10));
                    rcpts = new ArrayList<>();
                    reply(out, "250 ok");
                } else if (cmd.startsWith("RCPT TO:")) {
                    if (from == null) {
                        reply(out, "503 MAIL first");
                    } else {
                        rcpts.add(address(line.substring(8)));
                        reply(out, "250 ok");
                    }
                } else if (cmd.equals("DATA")) {
                    if (rcpts.isEmpty()) {
                        reply(out, "503 RCPT first");
                        continue;
                    }
                    reply(out, "354 end with <CRLF>.<CRLF>");
                    StringBuilder body = new StringBuilder();
                    String l;
                    while ((l = in.readLine()) != null && !l.equals(".")) {
                        body.append(l.startsWith(".") ? l.substring(1) : l).append("\r\n");
                    }
                    store(new Mail(user, from, rcpts, body.toString()));
                    from = null;
                    rcpts = new ArrayList<>();
                    reply(out, "250 stored");
                } else if (cmd.equals("RSET")) {
                    from = null;
                    rcpts = new ArrayList<>();
                    reply(out, "250 ok");
                } else if (cmd.startsWith("NOOP")) {
                    reply(out, "250 ok");
                } else if (cmd.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else {
                    reply(out, "502 not implemented");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    void store(Mail mail) throws IOException {
        int n;
        synchronized (received) {
            received.add(mail);
            n = received.size();
        }
        if (folder != null) {
            folder.mkdirs();
            String head = "X-Localcloud-From: " + mail.from + "\r\nX-Localcloud-To: " + String.join(", ", mail.recipients) + "\r\n";
            Files.write(new File(folder, System.currentTimeMillis() + "-" + n + ".eml").toPath(),
                    (head + mail.data).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String address(String arg) {
        String a = arg.trim();
        int lt = a.indexOf('<');
        int gt = a.indexOf('>');
        return lt >= 0 && gt > lt ? a.substring(lt + 1, gt) : a.split(" ")[0];
    }

    private static String decode(String b64) {
        try {
            return new String(Base64.getDecoder().decode(b64 == null ? "" : b64.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static void reply(OutputStream out, String text) throws IOException {
        out.write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
