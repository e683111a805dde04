/*
 * Connects to a classic Bluetooth device over an RFCOMM socket and exposes it as a blocking byte
 * stream. connect runs under the object's lock. It closes any previous socket, opens the new one,
 * and sets both streams before the socket field. It then reports success or failure to the
 * registered ConnectionStatus before returning. read and write check the socket field on every
 * call, so after close they throw "not connected" instead of using the old streams.
 */
package com.draronex.diagnostic.fwcom.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;
import com.draronex.diagnostic.fwcom.communicate.IClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth client over the serial port profile (RFCOMM). connect blocks until the link is
 * up or failed and reports the outcome before it returns.
 */
public class BluetoothSppClient implements IClient {
    private static final String TAG = "BluetoothSppClient";
    /**
     * Service record UUID the RFCOMM socket is created with; the remote device must offer a
     * matching record for connect to succeed.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Volatile because close, isConnected, read and write read it without the lock connect holds;
     * null means not connected.
     */
    private volatile BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;
    private String address;
    private ConnectionStatus status;

    @Override
    public synchronized void connect(String address) {
        // Drops any earlier link first, so one client never holds two sockets.
        close();
        this.address = address;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            if (adapter == null) {
                throw new IOException("no Bluetooth adapter");
            }
            BluetoothDevice device = BluetoothManager.getRemoteDevice(address);
            if (device == null) {
                throw new IOException("invalid Bluetooth address " + address);
            }
            adapter.cancelDiscovery();
            BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link is up or throws an IOException, which lands in the catch
            // below.
            s.connect();
            input = s.getInputStream();
            output = s.getOutputStream();
            // The socket is set last, after both streams; read and write treat a null socket as
            // not connected.
            socket = s;
        } catch (Exception e) {
            Log.e(TAG, "connect " + address + " failed: " + e.getMessage());
            // Closes a socket that may already be set before reporting; success is posted only
            // after the whole try completes.
            close();
            post(false, e);
            return;
        }
        post(true, null);
    }

    /**
     * Runs on the thread that called connect, so the listener is told before connect returns.
     */
    private void post(boolean success, Exception error) {
        ConnectionStatus s = status;
        if (s != null) {
            s.onState(success, error);
        }
    }

    @Override
    public boolean isConnected() {
        BluetoothSocket s = socket;
        return s != null && s.isConnected();
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public void close() {
        // Nulls the field before closing, so concurrent reads and writes see not connected; a
        // close error is only logged.
        BluetoothSocket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed: " + e.getMessage());
            }
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws Exception {
        InputStream in = input;
        if (socket == null || in == null) {
            throw new IOException("not connected");
        }
        // Blocks in the socket stream; -1 means the far end closed the link, which becomes an
        // IOException.
        int n = in.read(buffer, offset, count);
        if (n < 0) {
            throw new IOException("connection closed by " + address);
        }
        return n;
    }

    @Override
    public byte[] read() throws Exception {
        // Reads at most 512 bytes in one call and trims the result, e.g. 37 bytes read gives a
        // 37-byte array.
        byte[] buffer = new byte[512];
        int n = read(buffer, 0, buffer.length);
        byte[] ret = new byte[n];
        System.arraycopy(buffer, 0, ret, 0, n);
        return ret;
    }

    @Override
    public void write(byte[] data) throws Exception {
        OutputStream out = output;
        if (socket == null || out == null) {
            throw new IOException("not connected");
        }
        out.write(data);
        // Flushes after each write so the whole array is pushed to the socket before returning.
        out.flush();
    }

    @Override
    public void setOnClientState(ConnectionStatus status) {
        this.status = status;
    }
}
