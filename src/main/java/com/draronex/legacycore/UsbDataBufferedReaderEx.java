package com.draronex.legacycore;

import android.os.SystemClock;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;

/**
 * Reads a serial port on a thread of its own into a buffer, so callers take what arrived without
 * blocking. The thread runs until stop().
 */
public class UsbDataBufferedReaderEx {
    private static final String TAG = "UsbDataBufferedReaderEx";
    private static final int READ_TIMEOUT = 100;
    private static final int CAPACITY = 64 * 1024;

    private final UsbSerialDevice serial;
    private final byte[] buffer = new byte[CAPACITY];
    private int count;
    private volatile boolean running;
    private Thread thread;

    public UsbDataBufferedReaderEx(UsbSerialDevice serial) {
        this.serial = serial;
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readLoop();
            }
        }, TAG);
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        Thread t;
        synchronized (this) {
            running = false;
            t = thread;
            thread = null;
        }
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(READ_TIMEOUT * 5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void readLoop() {
        byte[] chunk = new byte[512];
        while (running) {
            int n = serial.syncRead(chunk, READ_TIMEOUT);
            if (n > 0) {
                append(chunk, n);
            } else if (n < 0) {
                // A timeout, or a port being closed: wait a little so a closed port does not spin.
                SystemClock.sleep(10);
            }
        }
    }

    private synchronized void append(byte[] data, int length) {
        int n = Math.min(length, CAPACITY - count);
        if (n < length) {
            Log.w(TAG, "buffer full, dropped " + (length - n) + " bytes");
        }
        System.arraycopy(data, 0, buffer, count, n);
        count += n;
    }

    /**
     * Takes up to len buffered bytes.
     *
     * @return the number of bytes copied, 0 when nothing arrived
     */
    public synchronized int read(byte[] dest, int offset, int len) {
        int n = Math.min(len, count);
        if (n <= 0) {
            return 0;
        }
        System.arraycopy(buffer, 0, dest, offset, n);
        System.arraycopy(buffer, n, buffer, 0, count - n);
        count -= n;
        return n;
    }
}
