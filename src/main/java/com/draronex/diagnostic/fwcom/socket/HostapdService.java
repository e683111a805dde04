/*
 * Keeps one loopback TCP link to the hostapd service through a singleton. start launches a daemon
 * thread that connects, sets the socket and output stream under the object lock, and then reads
 * answer lines until the stream ends. send writes under that same lock. sendSN marks the serial as
 * pending before sending, and an OK answer turns the pending serial into the stored one through
 * BocshFileUtils. The fields read across threads are volatile, and output is only used inside
 * synchronized methods.
 */
package com.draronex.diagnostic.fwcom.socket;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client of the local hostapd service that runs the virtual access point the VDI joins. It speaks
 * text lines over a loopback TCP connection: "SN &lt;serial&gt;" binds the VDI with that serial number and
 * "UNBIND" releases it; the service answers "OK" or "ERR &lt;reason&gt;". Outcomes arrive through
 * IHostapdResult, on the service's reader thread.
 */
public class HostapdService {
    private static final String TAG = "HostapdService";
    public static final int HOSTAPD_PORT = 2020;
    private static final int CONNECT_TIMEOUT = 3000;
    private static final HostapdService INSTANCE = new HostapdService();

    public interface IHostapdResult {
        void onHostConnected();

        void onBindSucceed();

        void onError();

        void onUnConnected();

        void onDisconnect();
    }

    private volatile IHostapdResult hostapdResult;
    private volatile String serialNo;
    private volatile String pendingSerialNo;
    private volatile Socket socket;
    private OutputStream output;

    private HostapdService() {
    }

    public static HostapdService getInstance() {
        return INSTANCE;
    }

    public void setHostapdResult(IHostapdResult hostapdResult) {
        this.hostapdResult = hostapdResult;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public boolean Connected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    /**
     * Connects to the service in the background; onHostConnected follows, or onUnConnected and
     * onError when the service cannot be reached.
     */
    public synchronized void start() {
        if (Connected()) {
            return;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                runConnection();
            }
        }, TAG);
        // Daemon thread, so a reader blocked on the socket does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void runConnection() {
        Socket s = new Socket();
        BufferedReader reader;
        try {
            // Connects with a 3000 ms timeout. The reader is built before anything is published,
            // so a failure in getInputStream leaves socket and output untouched.
            s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), HOSTAPD_PORT), CONNECT_TIMEOUT);
            reader = new BufferedReader(new InputStreamReader(s.getInputStream(), "utf-8"));
            // Socket and output are set together under the lock that send and close also take, so
            // those methods see both fields change at once.
            synchronized (this) {
                output = s.getOutputStream();
                socket = s;
            }
        } catch (IOException e) {
            Log.e(TAG, "hostapd service not reachable: " + e.getMessage());
            closeQuietly(s);
            // On failure, onUnConnected and then onError fire. The listener is read once into a
            // local, so both calls go to the same listener even if setHostapdResult runs
            // meanwhile.
            IHostapdResult r = hostapdResult;
            if (r != null) {
                r.onUnConnected();
                r.onError();
            }
            return;
        }
        IHostapdResult r = hostapdResult;
        if (r != null) {
            r.onHostConnected();
        }
        try {
            String line;
            // The loop ends when readLine returns null (the service closed the link) or throws an
            // IOException. Closing the socket through close() causes the exception case.
            while ((line = reader.readLine()) != null) {
                onAnswer(line.trim());
            }
        } catch (IOException e) {
            Log.w(TAG, "hostapd link lost: " + e.getMessage());
        }
        boolean wasCurrent;
        synchronized (this) {
            // The shared fields are cleared only if they still point at this socket. A link lost
            // after close() or after a newer start therefore leaves the newer state alone, and an
            // explicit close() gets no onDisconnect.
            wasCurrent = socket == s;
            if (wasCurrent) {
                socket = null;
                output = null;
            }
        }
        closeQuietly(s);
        r = hostapdResult;
        if (wasCurrent && r != null) {
            r.onDisconnect();
        }
    }

    private void onAnswer(String line) {
        IHostapdResult r = hostapdResult;
        // OK is matched to the serial from the latest sendSN. An OK with nothing pending, such as
        // the answer to UNBIND, stores nothing and raises no callback.
        if (line.equals("OK")) {
            String bound = pendingSerialNo;
            pendingSerialNo = null;
            if (bound != null) {
                BocshFileUtils.writeLocalSerialNo(bound);
                if (r != null) {
                    r.onBindSucceed();
                }
            }
        } else if (line.startsWith("ERR")) {
            pendingSerialNo = null;
            Log.e(TAG, "hostapd service: " + line);
            if (r != null) {
                r.onError();
            }
        }
    }

    /**
     * Asks the service to bind the VDI with the serial number set before.
     */
    public void sendSN() {
        // serialNo is read once, so the value sent and the value marked pending are the same even
        // if setSerialNo runs meanwhile.
        String sn = serialNo;
        // Pending before the send: the service's answer may be read before send returns.
        pendingSerialNo = sn;
        // An empty serial, or a failed send (no link, or a write error), is reported as onError at
        // once, without waiting for an answer.
        if (sn == null || sn.length() == 0 || !send("SN " + sn)) {
            pendingSerialNo = null;
            IHostapdResult r = hostapdResult;
            if (r != null) {
                r.onError();
            }
        }
    }

    public void unbind() {
        // The stored serial is cleared as soon as UNBIND is written, not when the service answers
        // OK.
        if (send("UNBIND")) {
            BocshFileUtils.writeLocalSerialNo("");
        }
    }

    public synchronized void close() {
        // Setting socket to null first lets the reader thread see that its socket is no longer
        // current, so that thread skips onDisconnect.
        Socket s = socket;
        socket = null;
        output = null;
        closeQuietly(s);
    }

    private synchronized boolean send(String line) {
        // Null output means there is no link yet or it was already closed, so nothing is written.
        if (output == null) {
            return false;
        }
        try {
            output.write((line + "\n").getBytes("utf-8"));
            output.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "send to hostapd service failed: " + e.getMessage());
            return false;
        }
    }

    private static void closeQuietly(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
