/*
 * Drives a USB serial adapter through the felhr UsbSerialDevice library as a ScheduleMachine.
 * onStart finds a matching interface, opens the USB connection and builds the serial wrapper.
 * initDevice then opens the serial port once and sets the Connected flag, which every read and
 * write checks first. inikc or ini8x set the line parameters, and inikc also starts a background
 * buffered reader. onStop releases everything and clears the init flags so the device can be
 * initialised again; serial is non-null only between onStart and close, so initDevice, ini8x and
 * inikc must be called in that window.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.os.Message;
import android.util.Log;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.draronex.diagnostic.fwcom.ScheduleMachine;
import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.rpc.channels.UsbClientChannel;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class KC501DeviceEx extends ScheduleMachine {
    private static final String TAG = "KC501DeviceEx";
    private UsbDeviceProvider kc501Provider;
    /**
     * One provider shared by all instances, created by getKC501Provider with the first Context it
     * is given.
     */
    private static UsbDeviceProvider USB_DEVICE_PROVIDER;
    private UsbClientChannel usbClientChannel;
    private UsbDevice usbDevice;
    private UsbDeviceConnection usbDeviceConnection;
    private UsbInterface usbInterface;
    private Object syncRoot;
    private UsbSerialDevice serial;
    private AtomicBoolean isInit;
    private IKC501DataReceiver dataReceiver;
	private UsbDataBufferedReaderEx usbDataBufferedReaderEx =null;

    /**
     * Set only by initDevice from the result of syncOpen and cleared by close; while it is false,
     * reads return -1 or an empty array and writes return false.
     */
    private boolean Connected;
    private boolean runinitDevice;
    /**
     * Cached result of the single initDevice attempt, returned to later callers until onStop
     * resets runinitDevice.
     */
    private boolean initDeviceResult;
    private int DEFAULT_TIMEOUT = 500;
    private int DEFAULT_READ_TIMEOUT = 3000;
    private int DEFAULT_READ_BUFFER_SIZE=512;
    private DeviceType deviceType;
    /**
     * Scratch buffer of DEFAULT_READ_BUFFER_SIZE bytes reused by read(int); each call copies the
     * received bytes into a new array before returning them.
     */
    private byte[] default_read_buf;

    /**
     * Later calls return the same provider and ignore their Context, so the three vendor/product
     * filters are added only once, when the provider is created.
     */
    public static UsbDeviceProvider getKC501Provider(Context context) {
        if (USB_DEVICE_PROVIDER == null) {
            USB_DEVICE_PROVIDER = new UsbDeviceProvider(context);
            USB_DEVICE_PROVIDER.addFilter(0x1A86, 0x7523).addFilter(0x1A86, 0x5523).addFilter(0x0483, 0x5740);
        }
        return USB_DEVICE_PROVIDER;
    }

    public IKC501DataReceiver getDataReceiver() {
        return dataReceiver;
    }

    public void setDataReceiver(IKC501DataReceiver dataReceiver) {
        this.dataReceiver = dataReceiver;
    }

    public UsbClientChannel getUsbClientChannel() {
        return usbClientChannel;
    }

	public UsbDataBufferedReaderEx getUsbDataBufferedReader() {
		return usbDataBufferedReaderEx;
	}

    /**
     * Only stores the provider and device; no USB resources are opened until onStart.
     */
    public KC501DeviceEx(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice) {
        super(TAG);

        kc501Provider = usbDeviceProvider;
        usbClientChannel = null;
        this.usbDevice = usbDevice;
        usbDeviceConnection = null;
        usbInterface = null;
        syncRoot = null;
        isInit = new AtomicBoolean(false);
    }

    @Override
    protected void onStart() throws Exception {
        /* try to open usb device */
        usbInterface = findInterface(usbDevice);
        if (null == usbInterface) {
            throw new Exception("findInterface failed at KC501DeviceEx.onStart");
        }

        // A null connection aborts start-up with an exception, so super.onStart below is reached
        // only when both the interface lookup and openDevice succeeded.
        usbDeviceConnection = kc501Provider.getUsbManager().openDevice(usbDevice);
        if (null == usbDeviceConnection) {
            throw new Exception("openDevice failed at KC501DeviceEx.onStart");
        }
        // The serial wrapper is built on the freshly opened connection but not opened; that
        // happens later in initDevice through syncOpen.
        serial = UsbSerialDevice.createUsbSerialDevice(usbDevice, usbDeviceConnection);
        super.onStart();
    }

    public boolean write(byte[] command) {
        if (!Connected) {
            return false;
        }
        return write(command, 1000);
    }

    /**
     * Returns true when syncWrite reports more than zero bytes written; a zero or negative result
     * gives false.
     */
    public boolean write(byte[] command, int timeout) {
        if (!Connected) {
            return false;
        }
        int ret = serial.syncWrite(command, timeout);
        return ret > 0 ? true : false;
    }

    public boolean write(byte[] command, int offset, int len) {
        if (!Connected) {
            return false;
        }
        return write(command, offset, len, 1000);
    }

    public boolean write(byte[] command, int offset, int len, int timeout) {
        if (!Connected) {
            return false;
        }
        int ret = serial.syncWrite(command, offset, len, timeout);
        return ret > 0 ? true : false;
    }

    /**
     * Uses the 3000 ms DEFAULT_READ_TIMEOUT; returns -1 when not connected, otherwise whatever
     * syncRead returns.
     */
    public int read(byte[] buf, int offset, int number) {
        if (!Connected) {
            return -1;
        }
        return read(buf, offset, number, DEFAULT_READ_TIMEOUT);
    }

    public int read(byte[] buf, int offset, int number, int timeout) {
        if (!Connected) {
            return -1;
        }
        return serial.syncRead(buf, offset, number, timeout);
    }

    public byte[] read() {
        if (!Connected) {
            return new byte[0];
        }
        return read(DEFAULT_READ_TIMEOUT);
    }

    /**
     * Reads up to 512 bytes into the shared buffer and returns only the filled part: if syncRead
     * returns 7, a new 7-byte array holding default_read_buf[0..6] comes back. A zero or negative
     * result, or a disconnected device, gives an empty array, never null.
     */
    public byte[] read(int timeout) {
        if (!Connected) {
            return new byte[0];
        }
        if (null == default_read_buf) {
            default_read_buf = new byte[DEFAULT_READ_BUFFER_SIZE];
        }
        int ret = serial.syncRead(default_read_buf, timeout);
        if (ret > 0) {
            byte[] returnData = new byte[ret];
            System.arraycopy(default_read_buf, 0, returnData, 0, ret);
            return returnData;
        }
        return new byte[0];
    }

    /**
     * Logs the first len bytes as space-separated hex pairs, so bytes 0x0A and 0xFF with len 2
     * print "0A FF ". Null or empty arrays log nothing.
     */
    private static void logs(String tag, byte[] bufs, int len) {
        if (null == bufs || 0 == bufs.length) {
            return;
        }
        StringBuilder buf = new StringBuilder(bufs.length * 3);
        for (int i = 0; i < len; i++) {
            buf.append(String.format("%02X ", bufs[i] & 0xff));
        }
        Log.d(tag, buf.toString());
    }

    /**
     * Returns the first interface, in index order, that matches the class triple expected for the
     * device's vendor, or null when none matches or device is null; onStart treats null as
     * failure.
     */
    private UsbInterface findInterface(UsbDevice device) {
        if (null == device) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            // A device with vendor id 0x0483 must expose a CDC data interface with subclass and
            // protocol 0; any other vendor needs a vendor-specific interface with subclass 1 and
            // protocol 2.
            if (device.getVendorId() == 0x0483) {
                if (UsbConstants.USB_CLASS_CDC_DATA == usbInterface.getInterfaceClass() && 0 == usbInterface.getInterfaceSubclass() && 0 == usbInterface.getInterfaceProtocol()) {
                    return usbInterface;
                }
            } else {
                if (UsbConstants.USB_CLASS_VENDOR_SPEC == usbInterface.getInterfaceClass() && 1 == usbInterface.getInterfaceSubclass() && 2 == usbInterface.getInterfaceProtocol()) {
                    return usbInterface;
                }
            }
        }
        return null;
    }

    /**
     * Messages posted to this machine are accepted and ignored.
     */
    @Override
    protected void handleMessage(Message message) throws IOException {
    }

    /**
     * Looks only at the vendor id: 0x1A86 gives KC100, 0x0483 gives KC501, and any other id, or a
     * device already cleared by onStop, gives Unknown.
     */
    public DeviceType getDeviceType() {
        if (null == this.usbDevice) {
            return DeviceType.Unknown;
        }
        switch (usbDevice.getVendorId()) {
            case 0x1A86 /*6790*/:
                //KC100
                return DeviceType.KC100;
            case 0x0483/*1155*/:
                //KC501
                return DeviceType.KC501;
        }
        return DeviceType.Unknown;
    }

    /**
     * Runs at most once per start: later calls return the cached initDeviceResult, even after a
     * failed open, until onStop clears runinitDevice. A baudRate of zero or less keeps the serial
     * wrapper's initial rate.
     */
    public boolean initDevice(int baudRate) {
        if (runinitDevice) {
            return initDeviceResult;
        }
        runinitDevice = true;
        if (baudRate > 0) {
            serial.setInitialBaudRate(baudRate);
        }
        // The result of syncOpen becomes both the Connected gate and the isInit flag.
        Connected = serial.syncOpen();
        isInit.set(Connected);
        return initDeviceResult = Connected;
    }

    /**
     * Sets 8 data bits, no parity and RTS/CTS flow control; unlike inikc it leaves the baud rate
     * unchanged and starts no reader.
     */
    public void ini8x() {
        serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
        serial.setParity(UsbSerialInterface.PARITY_NONE);
        serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_RTS_CTS);
    }

    /**
     * Configures 115200 baud, 8 data bits, no parity and no flow control, then makes sure a
     * buffered reader is pulling data from the serial port.
     */
    public void inikc() {
        serial.setBaudRate(115200);
        serial.setDataBits(UsbSerialInterface.DATA_BITS_8);
        serial.setParity(UsbSerialInterface.PARITY_NONE);
        serial.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

		// A new reader is built only when none exists or the previous one has stopped, so repeated
		// calls do not start a second reader on the same port.
		if (usbDataBufferedReaderEx==null || usbDataBufferedReaderEx.isRunning() == false){
			usbDataBufferedReaderEx = new UsbDataBufferedReaderEx(serial);
			usbDataBufferedReaderEx.start();
		}
    }

    /**
     * Can be called repeatedly: the serial wrapper is closed and nulled only once, and Connected
     * is cleared every time so later reads and writes fail at once. Always returns true.
     */
    public boolean close() {
        if (null != serial) {
            Log.d(TAG, ">>>>>>>>>>>>>>>>>>>serial.syncClose");
            serial.syncClose();
            serial = null;
        }
        Connected = false;
        return true;
    }

    public boolean isinitDevice() {
        return runinitDevice;
    }

    @Override
    protected void onStop() {
        // super.onStop runs first, then resources are released from the serial layer down to the
        // raw USB connection.
        super.onStop();
        Log.d(TAG, ">>>>>>>>>停止相关服务...");
        close();
        if (null != usbClientChannel) {
            usbClientChannel.close();
            usbClientChannel = null;
        }
		if (null != usbDataBufferedReaderEx) {
			usbDataBufferedReaderEx.stop();
			usbDataBufferedReaderEx = null;
		}

        // The interface is released through the connection, so this step must come before the
        // connection is closed below.
        if (null != usbDeviceConnection && null != usbInterface) {
            usbDeviceConnection.releaseInterface(usbInterface);
            usbInterface = null;
        }

        if (null != usbDeviceConnection) {
            usbDeviceConnection.close();
            usbDeviceConnection = null;
        }
        if (null != usbDevice) {
            usbDevice = null;
        }
        if (null != syncRoot) {
            syncRoot = null;
        }
        // Clearing these lets initDevice reopen the port after the next onStart instead of
        // returning the cached result.
        isInit.set(false);
        runinitDevice = false;
        initDeviceResult = false;

        Log.d(TAG, ">>>>>>>>>完成停止...");
    }
}
