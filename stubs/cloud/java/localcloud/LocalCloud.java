/*
 * Local stand-in for the maker's cloud (not the real service): one HTTP server on a loopback port for every
 * cloud service the app calls (NetPad envelope, State envelope, file downloads with Range, object uploads)
 * and an SMTP sink for its mail. Runs: java localcloud.LocalCloud [httpPort] [smtpPort] [dataDir];
 * tests: LocalCloud.start(dataDir, 0, 0) on free ports.
 */
package localcloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalCloud {
    public static final int DEFAULT_HTTP_PORT = 18080;
    public static final int DEFAULT_SMTP_PORT = 2525;
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer http;
    private final ExecutorService pool;
    private final SmtpSink smtp;
    private final CloudData data;
    private final CloudMethods methods;

    private LocalCloud(File dataDir, int httpPort, int smtpPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 50);
        data = new CloudData(dataDir, "http://127.0.0.1:" + http.getAddress().getPort() + "/files/");
        smtp = new SmtpSink(smtpPort, new File(data.getRoot(), "inbox/mail"));
        methods = new CloudMethods(data, smtp);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "localcloud-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts both servers on loopback; port 0 picks a free port. */
    public static LocalCloud start(File dataDir, int httpPort, int smtpPort) throws IOException {
        return new LocalCloud(dataDir, httpPort, smtpPort);
    }

    public void stop() throws IOException {
        http.stop(0);
        pool.shutdownNow();
        smtp.stop();
    }

    /** e.g. http://127.0.0.1:18080/ */
    public String httpBase() {
        return "http://127.0.0.1:" + getHttpPort() + "/";
    }

    public int getHttpPort() {
        return http.getAddress().getPort();
    }

    public int getSmtpPort() {
        return smtp.getPort();
    }

    public SmtpSink getSmtp() {
        return smtp;
    }

    public CloudMethods getMethods() {
        return methods;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            String verb = ex.getRequestMethod();
            if (path.startsWith("/files/") && (verb.equals("GET") || verb.equals("HEAD"))) {
                serveFile(ex, path.substring("/files/".length()));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/oss/") && (verb.equals("PUT") || verb.equals("POST"))) {
                // /oss/<key>, or /oss/<bucket>/<key> when the endpoint names the bucket
                String key = path.substring("/oss/".length());
                key = key.startsWith(CloudData.ECU_BUCKET + "/") ? key.substring(CloudData.ECU_BUCKET.length() + 1) : key;
                String md5 = data.storeUpload(key, body);
                send(ex, 200, "application/json", md5 == null ? CloudCodec.stateReply(1, "bad key", null)
                        : CloudCodec.stateReply(0, "ok", md5));
                return;
            }
            String method = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> form = CloudCodec.parseBody(new String(body, StandardCharsets.UTF_8));
            if (form.containsKey("parameters")) {
                send(ex, 200, "text/xml", methods.netPad(method, form.get("parameters")));
            } else {
                send(ex, 200, "application/json", methods.state(method, form));
            }
        } catch (RuntimeException | IOException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** Serves data/<rel>: Range "bytes=N-[M]" → 206 with the remaining bytes; N == size → 206, length 0. */
    private void serveFile(HttpExchange ex, String rel) throws IOException {
        File f = data.resolve(rel);
        String top = f == null ? "" : data.getRoot().toPath().relativize(f.toPath()).getName(0).toString();
        if (f == null || !f.isFile() || top.equals("inbox") || top.equals("state")) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        long size = f.length();
        long from = 0;
        long to = size - 1;
        int status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m != null && m.matches()) {
            from = Long.parseLong(m.group(1));
            to = m.group(2).isEmpty() ? size - 1 : Math.min(Long.parseLong(m.group(2)), size - 1);
            if (from > size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "text/plain", "range not satisfiable");
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", from == size ? "bytes */" + size : "bytes " + from + "-" + to + "/" + size);
        }
        long length = Math.max(0, to - from + 1);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head || length == 0 ? -1 : length);
        if (head || length == 0) {
            return;
        }
        try (RandomAccessFile raf = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            raf.seek(from);
            byte[] buf = new byte[8192];
            long left = length;
            int n;
            while (left > 0 && (n = raf.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
                out.write(buf, 0, n);
                left -= n;
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream i = in) {
            return i.readAllBytes();
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_HTTP_PORT;
        int smtpPort = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_SMTP_PORT;
        File dir = new File(args.length > 2 ? args[2] : "stubs/cloud/data");
        LocalCloud cloud = start(dir, httpPort, smtpPort);
        System.out.println("localcloud: http " + cloud.httpBase() + " smtp 127.0.0.1:" + cloud.getSmtpPort()
                + " data " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }
}
