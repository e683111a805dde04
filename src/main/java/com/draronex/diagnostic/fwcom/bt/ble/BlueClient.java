/*
 * Runs the BLE link of the VCI as a process-wide singleton and also scans for BLE devices. connect
 * starts a GATT connection and returns at once. The GATT callbacks then discover services and pick
 * the first writable and the first notifying characteristic. They enable notifications through the
 * configuration descriptor and only then post success. Notified values are copied into a blocking
 * queue that read drains; a pending array holds the tail of a value that did not fit the caller's
 * buffer. write splits data into 20-byte chunks and waits on a semaphore released by each write
 * callback. The connecting flag makes setup failures get reported, while later disconnects only
 * clear connected.
 */
package com.draronex.diagnostic.fwcom.bt.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;
import com.draronex.diagnostic.fwcom.communicate.IClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The BLE VCI client (one per process) and the BLE scanner. The link uses the first characteristic
 * that can be written and the first that notifies; connect returns at once and reports through
 * the ConnectionStatus once notifications are on, or on failure.
 */
public class BlueClient implements IClient {
    private static final String TAG = "BlueClient";
    /**
     * Descriptor on the notifying characteristic that is written with ENABLE_NOTIFICATION_VALUE;
     * if the characteristic lacks it, the link counts as ready without that write.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Bytes per characteristic write; a 45-byte write goes out as 20, 20 and 5.
     */
    private static final int CHUNK_SIZE = 20;
    /**
     * Milliseconds write waits for each chunk's onCharacteristicWrite before throwing.
     */
    private static final long WRITE_TIMEOUT = 1000;
    /**
     * Milliseconds read waits on the queue before returning null.
     */
    private static final long READ_WAIT = 100;

    public interface IScanResult {
        void got(List<BluetoothDevice> devices);
    }

    private static BlueClient instance;

    /**
     * Main-looper handler that runs the scan timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Notified values in arrival order, filled on the GATT callback thread and drained by read;
     * cleared on close.
     */
    private final LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
    /**
     * Starts with no permits; onCharacteristicWrite releases one per completed chunk.
     */
    private final Semaphore writeDone = new Semaphore(0);

    private BluetoothAdapter.LeScanCallback leScanCallback;
    private ScanCallback scanCallback;
    private Runnable scanTimeout;

    /**
     * Volatile since GATT callbacks, write and isConnected read these without the object lock.
     */
    private volatile BluetoothGatt gatt;
    /**
     * Set only once notifications are enabled, cleared by close, disconnect or failure.
     */
    private volatile boolean connected;
    /**
     * True from connect until the outcome is posted; decides whether a failure is reported.
     */
    private volatile boolean connecting;
    private BluetoothDevice device;
    private BluetoothGattCharacteristic writeCharacteristic;
    private ConnectionStatus status;
    /**
     * Tail of a notification a partial read did not consume; the next read returns it whole before
     * touching the queue.
     */
    private byte[] pending;

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized BlueClient getInstance() {
        if (instance == null) {
            instance = new BlueClient();
        }
        return instance;
    }

    private BlueClient() {
    }

    /**
     * The device of the last connect.
     */
    public BluetoothDevice getBluetoothDevice() {
        return device;
    }

    /**
     * Scans for BLE devices for timeoutMs, or until stopLeScan; a running scan is ended first.
     */
    public synchronized void scan(long timeoutMs, final ScanCallback callback) {
        // Ends any running scan first, which also calls that scan's onSuccess.
        stopLeScan();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without an enabled adapter the scan ends at once with onSuccess and no devices.
        if (adapter == null || !adapter.isEnabled()) {
            callback.onSuccess();
            return;
        }
        scanCallback = callback;
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                callback.onScanning(device, rssi, scanRecord);
            }
        };
        // A scan that does not start is only logged; the timeout still fires and reports
        // onSuccess.
        if (!adapter.startLeScan(leScanCallback)) {
            Log.e(TAG, "BLE scan did not start");
        }
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                stopLeScan();
            }
        };
        // After timeoutMs the main looper calls stopLeScan, which reports onSuccess.
        handler.postDelayed(scanTimeout, timeoutMs);
    }

    /**
     * Scans for timeoutMs and then hands over every named device seen, each once.
     */
    public void scan(long timeoutMs, final IScanResult result) {
        // Touched by the scan callback and by onSuccess, so both use the list as their lock.
        final List<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
        scan(timeoutMs, new ScanCallback() {
            @Override
            public void onScanning(BluetoothDevice device, int rssi, byte[] scanRecord) {
                synchronized (devices) {
                    // Unnamed devices and ones already listed are skipped, so each device appears
                    // once however often it advertises.
                    if (device != null && device.getName() != null && !devices.contains(device)) {
                        devices.add(device);
                    }
                }
            }

            @Override
            public void onSuccess() {
                List<BluetoothDevice> copy;
                synchronized (devices) {
                    // Hands a copy to result.got, outside the list lock.
                    copy = new ArrayList<BluetoothDevice>(devices);
                }
                result.got(copy);
            }
        });
    }

    public synchronized void stopLeScan() {
        // No scan running: nothing to stop, and onSuccess is not called a second time.
        if (leScanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
        // Removes the pending timeout so an early stop is not followed by a second one.
        handler.removeCallbacks(scanTimeout);
        ScanCallback callback = scanCallback;
        // Fields are cleared before onSuccess, so a new scan started from inside that callback
        // keeps its own fields.
        leScanCallback = null;
        scanCallback = null;
        scanTimeout = null;
        callback.onSuccess();
    }

    @Override
    public synchronized void connect(String address) {
        // Closes any earlier GATT and clears queued data and the pending tail before the new link.
        close();
        device = BluetoothManager.getRemoteDevice(address);
        if (device == null) {
            post(false, new IOException("invalid Bluetooth address " + address));
            return;
        }
        // Set before connectGatt so callbacks arriving during setup treat failures as connect
        // failures.
        connecting = true;
        // autoConnect false asks for a direct connection; the outcome arrives in gattCallback.
        gatt = device.connectGatt(ContextHolder.getContext(), false, gattCallback);
        if (gatt == null) {
            connecting = false;
            post(false, new IOException("GATT connect to " + address + " refused"));
        }
    }

    /**
     * Clears connecting, so a disconnect after this point is no longer reported.
     */
    private void post(boolean success, Exception error) {
        connecting = false;
        ConnectionStatus s = status;
        if (s != null) {
            s.onState(success, error);
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int gattStatus, int newState) {
            // Connected with success: service discovery follows, and success waits for it.
            if (newState == BluetoothProfile.STATE_CONNECTED && gattStatus == BluetoothGatt.GATT_SUCCESS) {
                if (!g.discoverServices()) {
                    fail(g, "service discovery did not start");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || gattStatus != BluetoothGatt.GATT_SUCCESS) {
                connected = false;
                if (connecting) {
                    fail(g, "GATT connect failed, status " + gattStatus);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int gattStatus) {
            BluetoothGattCharacteristic write = null;
            BluetoothGattCharacteristic notify = null;
            // For each role the first match in service order wins; one characteristic can fill
            // both roles if it both writes and notifies.
            for (BluetoothGattService service : g.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    if (write == null && (p & (BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = c;
                    }
                    if (notify == null && (p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                }
            }
            // A discovery error or a missing role aborts the connect.
            if (gattStatus != BluetoothGatt.GATT_SUCCESS || write == null || notify == null) {
                fail(g, "no serial characteristics on the device");
                return;
            }
            writeCharacteristic = write;
            // Turns on local delivery of notifications; the descriptor write below asks the device
            // to send them.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
            if (config == null) {
                connected = true;
                post(true, null);
                return;
            }
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!g.writeDescriptor(config)) {
                fail(g, "notifications could not be enabled");
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int gattStatus) {
            // Descriptor writes after setup ended or after close are ignored.
            if (!connecting) {
                return;
            }
            if (gattStatus == BluetoothGatt.GATT_SUCCESS) {
                connected = true;
                post(true, null);
            } else {
                fail(g, "notifications could not be enabled, status " + gattStatus);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (value != null && value.length > 0) {
                // Queues a copy so later changes to the passed array leave queued data alone;
                // empty values are dropped, so read never returns an empty array.
                received.offer(value.clone());
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            onCharacteristicChanged(g, c, c.getValue());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int gattStatus) {
            // Releases one permit for write, whatever the status.
            writeDone.release();
        }
    };

    /**
     * Closes the given GATT but clears the field only if it still refers to it, so a newer
     * connection's GATT stays; then posts failure.
     */
    private void fail(BluetoothGatt g, String reason) {
        Log.e(TAG, reason);
        connected = false;
        g.close();
        if (gatt == g) {
            gatt = null;
        }
        post(false, new IOException(reason));
    }

    @Override
    public boolean isConnected() {
        // True only after notifications are set up and until close, a disconnect or a failure.
        return connected && gatt != null;
    }

    @Override
    public String getAddress() {
        BluetoothDevice d = device;
        return d == null ? null : d.getAddress();
    }

    @Override
    public synchronized void close() {
        // Clears both flags first so callbacks arriving during teardown neither report nor mark
        // the link ready.
        connected = false;
        connecting = false;
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        received.clear();
        pending = null;
    }

    @Override
    public byte[] read() throws Exception {
        // A leftover tail from a partial read comes before anything queued.
        byte[] rest = pending;
        if (rest != null) {
            pending = null;
            return rest;
        }
        // Queued data is still handed out after the link drops; only an empty queue on a dead link
        // throws.
        if (!isConnected() && received.isEmpty()) {
            throw new IOException("connection break");
        }
        // Returns null when nothing arrives within 100 ms.
        return received.poll(READ_WAIT, TimeUnit.MILLISECONDS);
    }

    @Override
    public int read(byte[] buffer, int offset, int count) throws Exception {
        // Takes one whole notification, or the pending tail, per call; null becomes 0 bytes read.
        byte[] data = read();
        if (data == null) {
            return 0;
        }
        // Copies what fits, e.g. a 30-byte value with count 20 returns 20 and keeps the last 10 as
        // pending.
        int n = Math.min(count, data.length);
        System.arraycopy(data, 0, buffer, offset, n);
        if (n < data.length) {
            byte[] rest = new byte[data.length - n];
            System.arraycopy(data, n, rest, 0, rest.length);
            pending = rest;
        }
        return n;
    }

    /**
     * Writes in 20-byte pieces, each waiting for the device's write confirmation.
     */
    @Override
    public void write(byte[] data) throws Exception {
        BluetoothGatt g = gatt;
        BluetoothGattCharacteristic c = writeCharacteristic;
        if (!isConnected() || g == null || c == null) {
            throw new IOException("not connected");
        }
        for (int i = 0; i < data.length; i += CHUNK_SIZE) {
            byte[] chunk = new byte[Math.min(CHUNK_SIZE, data.length - i)];
            System.arraycopy(data, i, chunk, 0, chunk.length);
            // Drops leftover permits so the wait below counts only this chunk's confirmation.
            writeDone.drainPermits();
            c.setValue(chunk);
            // A refused write aborts; chunks already sent stay sent.
            if (!g.writeCharacteristic(c)) {
                throw new IOException("BLE write refused");
            }
            // Waits up to one second per chunk, so a 45-byte write can take up to three seconds.
            if (!writeDone.tryAcquire(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                throw new IOException("BLE write timed out");
            }
        }
    }

    @Override
    public void setOnClientState(ConnectionStatus status) {
        this.status = status;
    }
}
