/*
 * Local stand-in for two devices this machine lacks (not the real ones): the pad's hotspot service, which runs
 * the virtual access point a Bosch VDI joins, and the Bosch VDI on it. All on loopback, at the ports the app
 * uses: the hotspot service on TCP 2020 (text lines: "SN <serial>" and "UNBIND" are answered "OK", anything
 * else "ERR <reason>"), the VDI's discovery on UDP 2021 ("DISCOVER" is answered {"sn": ..., "ip": ...}) and
 * the VDI's diagnostic port on TCP 2021, which takes connections and holds them (the native stand-in simulates
 * the VCI behind it). The VDI's serial number is the simulated VCI's: system property draronex.vci.serial
 * (default 985990000001). The start example and the tests start it with LocalVdi.start().
 */
package localvdi;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class LocalVdi {
    public static final int HOTSPOT_PORT = 2020;
    public static final int VDI_PORT = 2021;
    public static final String DEFAULT_SERIAL = "985990000001";

    private final InetAddress loopback = InetAddress.getLoopbackAddress();
    private final ServerSocket hotspot;
    private final ServerSocket vdi;
    private final DatagramSocket discovery;
    private final List<Closeable> open = new ArrayList<>();

    private LocalVdi() throws IOException {
        hotspot = new ServerSocket(HOTSPOT_PORT, 50, loopback);
        vdi = new ServerSocket(VDI_PORT, 50, loopback);
        discovery = new DatagramSocket(VDI_PORT, loopback);
        open.add(hotspot);
        open.add(vdi);
        open.add(discovery);
        run("localvdi-hotspot", () -> accept(hotspot, true));
        run("localvdi-link", () -> accept(vdi, false));
        run("localvdi-discovery", this::answerDiscovery);
    }

    /** Starts the hotspot service and the VDI on loopback. */
    public static LocalVdi start() throws IOException {
        return new LocalVdi();
    }

    public static String serial() {
        return System.getProperty("draronex.vci.serial", DEFAULT_SERIAL);
    }

    public void stop() {
        synchronized (open) {
            for (Closeable c : open) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
            open.clear();
        }
    }

    private static void run(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void accept(ServerSocket server, boolean hotspotService) {
        try {
            while (true) {
                Socket s = server.accept();
                synchronized (open) {
                    open.add(s);
                }
                run("localvdi-" + server.getLocalPort(), () -> serve(s, hotspotService));
            }
        } catch (IOException closed) {
        }
    }

    /** The hotspot service's lines, or the VDI link held until the app closes it. */
    private void serve(Socket s, boolean hotspotService) {
        try (Socket peer = s) {
            InputStream in = peer.getInputStream();
            BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            OutputStream out = peer.getOutputStream();
            String line;
            while (!hotspotService && in.read(new byte[256]) >= 0) {
            }
            while (hotspotService && (line = lines.readLine()) != null) {
                line = line.trim();
                String answer = line.matches("SN \\S+") || line.equals("UNBIND") ? "OK" : "ERR unknown request";
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException ignored) {
        }
        synchronized (open) {
            open.remove(s);
        }
    }

    private void answerDiscovery() {
        try {
            while (true) {
                DatagramPacket request = new DatagramPacket(new byte[64], 64);
                discovery.receive(request);
                String text = new String(request.getData(), 0, request.getLength(), StandardCharsets.US_ASCII).trim();
                if (text.equals("DISCOVER")) {
                    byte[] answer = ("{\"sn\":\"" + serial() + "\",\"ip\":\"" + loopback.getHostAddress() + "\"}")
                            .getBytes(StandardCharsets.UTF_8);
                    discovery.send(new DatagramPacket(answer, answer.length, request.getSocketAddress()));
                }
            }
        } catch (IOException closed) {
        }
    }
}
