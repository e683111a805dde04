/*
 * Bridges a native diagnostic layer to a Bluetooth link through static state, so only one
 * connection exists at a time. connect() runs doConnect() to build or reuse an IClient, then
 * starts one reader thread that moves incoming bytes into mQueue. Callers poll that queue with
 * getData() or getBytes(). sendData() writes straight to the client. Any read, write or connect
 * failure funnels into close(Exception), which stops the reader and notifies the optional state
 * listener.
 */
package com.ralmezo.platform;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.bt.BluetoothManager;
import com.draronex.diagnostic.fwcom.bt.ble.BlueClientFactory;
import com.draronex.diagnostic.fwcom.communicate.ConnectionStatus;
import com.draronex.diagnostic.fwcom.communicate.IClient;
import com.draronex.legacycore.IBluetoothCommStateListener;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class BluetoothComm {
	private static final String TAG = "BluetoothComm";
	/**
	 * Byte FIFO shared by the reader thread, which adds bytes, and the consumer methods, which
	 * poll them. Batch add and batch drain both lock on it, so a partial chunk is never
	 * interleaved with a drain.
	 */
	private static ConcurrentLinkedQueue<Byte> mQueue = new ConcurrentLinkedQueue<Byte>();
	/**
	 * True while the reader loop should keep running. connectWrap sets it, and close(Exception)
	 * clears it to end doRead.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);
	private static Context context;
	private static Thread thread;
	private static IClient client = null;
	/**
	 * Set by doConnect for the current device. doRead reads it to choose between buffered reads
	 * and whole-array reads.
	 */
	private static BlueClientFactory.BluetoothType type;
	private static IBluetoothCommStateListener stateListener;
	private static int retryTimes;

	public static void setContext(Context ctx)
	{
		context = ctx;
	}

	public static void setStateListener(IBluetoothCommStateListener listener)
	{
		stateListener = listener;
	}

	/**
	 * Listener exceptions are caught and printed so a faulty callback cannot abort connect or
	 * close.
	 */
	private static void postOpened()
	{
		if(stateListener != null)
		{
			try {
				stateListener.onBluetoothCommOpened();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}

	/**
	 * error is null when the close was requested rather than caused by a failure.
	 */
	private static void postClosed(Exception error)
	{
		if(stateListener != null)
		{
			try {
				stateListener.onBluetoothCommClosed(error);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	/**
	 * Returns false without touching the client if the adapter is missing or not on, the address
	 * is invalid, or the device reports no name. Otherwise it returns whether the client ends up
	 * connected.
	 */
	private static boolean doConnect(String bluetoothAddress) {
		final BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (bluetoothAdapter == null) {
			return false;
		}

		if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			return false;
		}

		BluetoothDevice device = null;
		// getRemoteDevice is only called for a well-formed address, so a malformed one leaves
		// device null and fails below.
		if (BluetoothAdapter.checkBluetoothAddress(bluetoothAddress)) {
			device = bluetoothAdapter.getRemoteDevice(bluetoothAddress);
		}

		if (device == null || TextUtils.isEmpty(device.getName())) {
			return false;
		}

		// Discovery is cancelled before connecting, since a running scan competes with the
		// connection for the radio.
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
		}
		AtomicBoolean isBLEConnectCompleted = new AtomicBoolean(false);
		// The device kind comes from its advertised name. A name containing "ASD60" selects the
		// ASD60 client, and any other name selects the NORMAL one.
		type = device.getName().contains("ASD60") ? BlueClientFactory.BluetoothType.ASD60 : BlueClientFactory.BluetoothType.NORMAL;
		if (type == BlueClientFactory.BluetoothType.NORMAL) {
			// A NORMAL device must already be bonded. Otherwise any previous client is closed and
			// the connect fails.
			if(BluetoothManager.findBoundDeviceByMac(bluetoothAddress) == null) {
				Log.e(TAG, ">>>>>>The pairing list does not exist");
				if(client != null)
					client.close();
				return false;
			}
		}
		// A client already connected to this address is reused. Otherwise a client of this device's
		// type is built and gets this call's completion callback.
		if(client != null && client.isConnected() && bluetoothAddress.equals(client.getAddress())) {
			isBLEConnectCompleted.set(true);
		}
		else {
			if(client != null)
				client.close();
			client = BlueClientFactory.newClient(type);
			client.setOnClientState(new ConnectionStatus() {
				@Override
				public void onState(boolean isSuccess, Exception e) {
					isBLEConnectCompleted.set(true);
					if(!isSuccess){
						BluetoothComm.close(e);
					}
				}
			});
			client.connect(bluetoothAddress);
		}
		// BLE connections complete asynchronously; wait for the state callback
		if (type == BlueClientFactory.BluetoothType.ASD60) {
			// Spins until the state callback sets the flag. When an existing connected client was
			// reused, the flag is already true and the loop exits at once.
			while (true) {
				if (isBLEConnectCompleted.get()) {
					break;
				}
			}
		}else {
			// NORMAL clients are treated as finished as soon as connect() returns.
			isBLEConnectCompleted.set(true);
		}
		return client.isConnected();
	}

	/**
	 * Runs on the reader thread until isRunning is cleared or an exception occurs. It returns that
	 * exception, or null on a normal stop.
	 */
	private static Exception doRead() {
		byte[] buffer = new byte[512];
		while (isRunning.get()) {
			try {
				if (!client.isConnected()) {
					throw new IOException("connection break");
				}
				int count = 0;
				// NORMAL reads fill the fixed 512-byte buffer and report a count. Other types
				// return a fresh array, which replaces buffer, and null counts as zero bytes.
				if (type == BlueClientFactory.BluetoothType.NORMAL) {
					count = client.read(buffer, 0, buffer.length);
				}
				else {
					buffer = client.read();
					count = buffer == null ? 0 : buffer.length;
				}
				synchronized (mQueue){
					for (int i = 0; i < count; ++i) {
						mQueue.add(buffer[i]);
					}
				}
			} catch (Exception e) {
				Log.d(TAG, "蓝牙读取数据异常:" + e.getMessage());
				e.printStackTrace();
				// Returning the exception ends the loop, so the caller can close the link with it
				// as the cause.
				return e;
			}
		}
		return null;
	}

	/**
	 * Builds a hex dump of the first count bytes, each as two upper-case digits and a space. For
	 * example {0x0A, 0xFF} gives "0A FF ". Null or empty input logs nothing.
	 */
	private static void logs(byte[] buffer, String tag, int count) {
		if (buffer == null || buffer.length <= 0) return;
		StringBuilder builder = new StringBuilder(buffer.length * 3);
		for (int j = 0; j < count; ++j) {
			builder.append(String.format("%02X ", (0x0ff & buffer[j])));
		}
		Log.d(tag, builder.toString());
	}

	/**
	 * Reader-thread entry point. A stop without an error, such as after close(), does not call
	 * close again.
	 */
	private static void doReadEx(String bluetoothAddress) {
		Exception error = BluetoothComm.doRead();

		Log.d(TAG, "------------->退出" + bluetoothAddress + " 读数据....");

		if (error != null) {
			BluetoothComm.close(error);
		}
	}

	/**
	 * isRunning is set before the thread starts so doRead's loop condition is already true. A
	 * reader that is still alive is kept rather than duplicated, and it keeps the address it was
	 * started with.
	 */
	private static boolean connectWrap(final String bluetoothAddress) {
		if (!BluetoothComm.doConnect(bluetoothAddress)) {
			return false;
		}

		isRunning.set(true);

		if (thread == null || !thread.isAlive()) {
			thread = new Thread(() -> BluetoothComm.doReadEx(bluetoothAddress));
			thread.start();
		}

		return true;
	}

	/**
	 * The opened notification is sent only after a successful connect.
	 */
	public static boolean connect(final String bluetoothAddress) {
		retryTimes = 0;
		boolean returnValue = BluetoothComm.connectWrap(bluetoothAddress);
		if (!returnValue) {
			return returnValue;
		}

		postOpened();

		return true;
	}

	/**
	 * A failed write closes the link with that error, then reports false to the caller.
	 */
	public static boolean sendData(byte[] data) {
		if (!BluetoothComm.isConnected()) {
			return false;
		}

		try {
			client.write(data);
		}catch (Exception error) {
			BluetoothComm.close(error);
			return false;
		}
		return true;
	}

	/**
	 * Returns one byte as an unsigned char from 0 to 255. It returns 65535 when the queue is
	 * empty, a value no byte can produce.
	 */
	public static char getData() {
		if (mQueue.isEmpty()) {
			return 65535;
		}
		char ret = 65535;
		try {
			int data = mQueue.poll();
			// Maps a signed byte to unsigned. For example -1 becomes 255 and -128 becomes 128.
			if(data < 0) {
				data += 256;
			}
			ret = (char) (data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Copies up to buf.length minus index bytes, starting at buf[index], and returns how many it
	 * copied. With timeout > 0 it first waits up to timeout milliseconds for data.
	 */
	public static int getBytes(byte[] buf, int index, int timeout) {
		if (mQueue.isEmpty() && timeout > 0) {
			BluetoothComm.waitDataAvailable(timeout);
		}
		if (mQueue.isEmpty()) {
			// Empty after waiting gives -1. Empty with no wait requested (timeout <= 0) gives 0.
			return (timeout > 0 ? -1 : 0);
		}

		int len = 0;
		// The lock keeps the size read and the polls consistent against a reader batch being added
		// at the same time.
		synchronized (mQueue) {
			len = Math.min(mQueue.size(), buf.length - index);
			for (int i = 0; i < len; ++i) {
				int data = mQueue.poll();
				if(data < 0) {
					data = 256 + data;
				}
				buf[index + i] = (byte) (data);
			}
		}
		return len;
	}

	/**
	 * Polls the queue until a byte arrives or timeout milliseconds pass since entry.
	 */
	private static void waitDataAvailable(int timeout) {
		for (long start = System.currentTimeMillis(); mQueue.isEmpty()
				&& (System.currentTimeMillis() - start) < timeout;) {
		}
	}

	public static void clearBuffer() {
		mQueue.clear();
	}

	public static boolean isConnected() {
		return (client != null && client.isConnected());
	}

	public static synchronized void close() {
		Log.d(TAG, "------------->close");
		// A live link is closed first, so close(null) stops the reader and tells the listener.
		if (BluetoothComm.isConnected()) {
			client.close();
		}
		close(null);
	}
	/**
	 * Acts only once the link is down and the reader is running. It clears isRunning so doRead
	 * exits, closes the client and reports error. Repeated calls after the first return early.
	 */
	public static synchronized void close(Exception error) {
		// A failure callback that arrives while the client still reports connected is ignored
		// here.
		if (BluetoothComm.isConnected()) {
			return;
		}
		if (!isRunning.get()) {
			return;
		}

		isRunning.set(false);
		if(client != null)
			client.close();
		postClosed(error);
	}
}
