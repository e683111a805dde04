/*
 * Stand-in for com.felhr.usbserial.UsbSerialDevice of felHR85's UsbSerial library (6.1.0), which
 * Maven Central does not serve. Only the members the app calls, in the library's synchronous mode,
 * over Android's UsbDeviceConnection, with two drivers: CDC ACM (the STM32 virtual COM port of the
 * VCI and the KC501) and WCH CH34x (the KC100). Other chips give null, as the library does for an
 * unsupported device.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Picks a driver from the device's vendor id or its CDC data interface. The line settings held in
 * the fields are sent to the chip in syncOpen, and again after each setter once the device is
 * open. Reads and writes are plain bulk transfers on the data interface's endpoints, and they
 * return -1 until syncOpen has succeeded.
 */
public abstract class UsbSerialDevice implements UsbSerialInterface {
    private static final int WCH_VENDOR_ID = 0x1A86;
    private static final int CONTROL_TIMEOUT = 5000;

    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected UsbInterface dataInterface;
    protected UsbEndpoint inEndpoint;
    protected UsbEndpoint outEndpoint;
    protected int baudRate = 9600;
    protected int dataBits = DATA_BITS_8;
    protected int parity = PARITY_NONE;
    protected int flowControl = FLOW_CONTROL_OFF;
    private boolean opened;

    protected UsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * @return the driver for the device, or null when its chip is not supported
     */
    public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null) {
            return null;
        }
        // Any device with WCH's vendor id gets the CH34x driver here, whatever its product id,
        // while the library matches CH34x chips against a list of vendor and product id pairs.
        if (device.getVendorId() == WCH_VENDOR_ID) {
            return new CH34xSerialDevice(device, connection);
        }
        if (findInterface(device, UsbConstants.USB_CLASS_CDC_DATA) != null) {
            return new CDCSerialDevice(device, connection);
        }
        return null;
    }

    static UsbInterface findInterface(UsbDevice device, int interfaceClass) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == interfaceClass) {
                return device.getInterface(i);
            }
        }
        return null;
    }

    public void setInitialBaudRate(int initialBaudRate) {
        this.baudRate = initialBaudRate;
    }

    /**
     * Claims the data interface, finds its bulk endpoints and sets the line up.
     */
    @Override
    public boolean syncOpen() {
        if (dataInterface == null || !connection.claimInterface(dataInterface, true)) {
            return false;
        }
        for (int i = 0; i < dataInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = dataInterface.getEndpoint(i);
            if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                continue;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                inEndpoint = endpoint;
            } else {
                outEndpoint = endpoint;
            }
        }
        if (inEndpoint == null || outEndpoint == null || !initLine()) {
            connection.releaseInterface(dataInterface);
            return false;
        }
        opened = true;
        return true;
    }

    @Override
    public void syncClose() {
        if (opened) {
            opened = false;
            connection.releaseInterface(dataInterface);
        }
        connection.close();
    }

    @Override
    public int syncWrite(byte[] buffer, int timeout) {
        return opened && buffer != null ? connection.bulkTransfer(outEndpoint, buffer, buffer.length, timeout) : -1;
    }

    @Override
    public int syncWrite(byte[] buffer, int offset, int length, int timeout) {
        return opened && buffer != null ? connection.bulkTransfer(outEndpoint, buffer, offset, length, timeout) : -1;
    }

    /**
     * @return the number of bytes read, or -1 on timeout or error
     */
    @Override
    public int syncRead(byte[] buffer, int timeout) {
        return opened && buffer != null ? connection.bulkTransfer(inEndpoint, buffer, buffer.length, timeout) : -1;
    }

    @Override
    public int syncRead(byte[] buffer, int offset, int length, int timeout) {
        return opened && buffer != null ? connection.bulkTransfer(inEndpoint, buffer, offset, length, timeout) : -1;
    }

    @Override
    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
        applyLine();
    }

    @Override
    public void setDataBits(int dataBits) {
        this.dataBits = dataBits;
        applyLine();
    }

    @Override
    public void setParity(int parity) {
        this.parity = parity;
        applyLine();
    }

    @Override
    public void setFlowControl(int flowControl) {
        // Neither driver's initLine reads flowControl, so this stub stores the mode without
        // sending it to the chip, while the library's CH34x driver does handle RTS/CTS flow
        // control.
        this.flowControl = flowControl;
        applyLine();
    }

    private void applyLine() {
        if (opened) {
            initLine();
        }
    }

    protected boolean control(int requestType, int request, int value, int index, byte[] data) {
        int length = data == null ? 0 : data.length;
        return connection.controlTransfer(requestType, request, value, index, data, length, CONTROL_TIMEOUT) >= 0;
    }

    /**
     * Sends baud rate, data bits, parity and flow control to the chip.
     */
    protected abstract boolean initLine();

    /**
     * USB CDC ACM: SET_LINE_CODING and SET_CONTROL_LINE_STATE on the control interface.
     */
    private static class CDCSerialDevice extends UsbSerialDevice {
        private static final int REQTYPE_CLASS_OUT = 0x21;
        private static final int SET_LINE_CODING = 0x20;
        private static final int SET_CONTROL_LINE_STATE = 0x22;
        private static final int LINE_DTR_RTS = 0x03;

        private final int controlIndex;

        CDCSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
            super(device, connection);
            dataInterface = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA);
            UsbInterface control = findInterface(device, UsbConstants.USB_CLASS_COMM);
            controlIndex = control != null ? control.getId() : 0;
        }

        @Override
        protected boolean initLine() {
            byte[] coding = new byte[]{
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    0, (byte) parity, (byte) dataBits};
            return control(REQTYPE_CLASS_OUT, SET_LINE_CODING, 0, controlIndex, coding)
                    && control(REQTYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, LINE_DTR_RTS, controlIndex, null);
        }
    }

    /**
     * WCH CH340/CH341: vendor requests as in the Linux ch341 driver.
     */
    private static class CH34xSerialDevice extends UsbSerialDevice {
        private static final int REQTYPE_VENDOR_OUT = 0x40;
        private static final int REQ_WRITE_REG = 0x9A;
        private static final int REQ_SERIAL_INIT = 0xA1;
        private static final int REQ_MODEM_CTRL = 0xA4;
        private static final int BAUDBASE_FACTOR = 1532620800;
        private static final int DTR_RTS = 0x60;

        CH34xSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
            super(device, connection);
            dataInterface = findInterface(device, UsbConstants.USB_CLASS_VENDOR_SPEC);
        }

        @Override
        protected boolean initLine() {
            int factor = BAUDBASE_FACTOR / Math.max(baudRate, 1);
            int divisor = 3;
            while (factor > 0xfff0 && divisor > 0) {
                factor >>= 3;
                divisor--;
            }
            factor = 0x10000 - factor;
            int lcr = 0xC0 | (dataBits - 5) | (parity != PARITY_NONE ? 0x08 | ((parity - 1) << 4) : 0);
            return control(REQTYPE_VENDOR_OUT, REQ_SERIAL_INIT, 0, 0, null)
                    && control(REQTYPE_VENDOR_OUT, REQ_WRITE_REG, 0x1312, (factor & 0xff00) | divisor, null)
                    && control(REQTYPE_VENDOR_OUT, REQ_WRITE_REG, 0x0f2c, factor & 0xff, null)
                    && control(REQTYPE_VENDOR_OUT, REQ_WRITE_REG, 0x2518, lcr, null)
                    && control(REQTYPE_VENDOR_OUT, REQ_MODEM_CTRL, ~DTR_RTS & 0xffff, 0, null);
        }
    }
}
