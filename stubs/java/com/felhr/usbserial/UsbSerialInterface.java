/*
 * Stand-in for com.felhr.usbserial.UsbSerialInterface of felHR85's UsbSerial library (6.1.0), which
 * Maven Central does not serve. Only the constants and members the app calls, with the library's
 * values and meaning.
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
    int DATA_BITS_8 = 8;

    int PARITY_NONE = 0;

    int FLOW_CONTROL_OFF = 0;
    int FLOW_CONTROL_RTS_CTS = 1;

    boolean syncOpen();

    void syncClose();

    int syncWrite(byte[] buffer, int timeout);

    int syncWrite(byte[] buffer, int offset, int length, int timeout);

    int syncRead(byte[] buffer, int timeout);

    int syncRead(byte[] buffer, int offset, int length, int timeout);

    void setBaudRate(int baudRate);

    void setDataBits(int dataBits);

    void setParity(int parity);

    void setFlowControl(int flowControl);
}
