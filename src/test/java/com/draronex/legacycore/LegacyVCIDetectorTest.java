/*
 * Checks how LegacyVCIDetector and the LegacyVCIDevice singleton track the current VCI channel.
 * detectUsb opens a channel on a shadow USB device and installs it as the device's channel. A
 * channel that closes removes itself from the device only while it is still the installed one. The
 * USB tests build a CDC-style device by hand and add it to the shadow UsbManager with permission
 * granted. They close the UsbDeviceManager singleton in finally so that later tests start without
 * an open device.
 */
package com.draronex.legacycore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.settings.ApplicationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class LegacyVCIDetectorTest {

    /** An STM32 CDC virtual COM port, as the USB VCI presents itself. */
    private static UsbDevice usbVci() {
        // The communication interface carries no endpoints; both bulk endpoints sit on the data
        // interface.
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new Parcelable[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Address 0x81 has the USB direction bit set, so it is the IN endpoint, and 0x01 is the
        // OUT endpoint; both use 64-byte bulk packets.
        data.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "vci", 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        // The serial given to the builder and the one returned by the serial reader are the same,
        // so either way of reading the serial gives the same value.
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 2, 0, "STM", "VCI", "1.0",
                new UsbConfiguration[]{config}, "VCI-USB", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "VCI-USB";
                    }
                });
    }

    @Test
    public void detachedUsbVciIsNoLongerFoundAndItsChannelLeavesTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        // Without this manufacturer value the test would not take the supported-USB path that the
        // inline note describes.
        ShadowBuild.setManufacturer("Draronex");   // a vendor tablet: the USB port is supported
        UsbDevice usb = usbVci();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // The true argument grants permission up front, so detection needs no permission prompt.
        shadowOf(usbManager).addOrUpdateUsbDevice(usb, true);

        LegacyVCIDevice device = LegacyVCIDevice.getInstance(app);
        try {
            LegacyVCIDetector detector = new LegacyVCIDetector(app, ApplicationSettings.getInstance(app));
            // detectUsb both returns the opened channel and installs it on the device singleton,
            // which is why assertSame holds.
            VCIChannelImpl channel = detector.detectUsb();
            assertSame(channel, device.getChannel());

            // The detach broadcast is handled on the main looper, so idling it is needed before
            // the manager has dropped the device.
            app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usb));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(UsbDeviceManager.getInstance().getUsbDevice());
            assertNull(detector.detectUsb());

            // Closing a channel whose device was detached must still clear it from
            // LegacyVCIDevice.
            channel.close();
            assertNull(device.getChannel());
        } finally {
            // Runs even when an assertion fails, so the next test never inherits an open USB
            // device.
            UsbDeviceManager.getInstance().close();
        }
    }

    @Test
    public void anOpenUsbChannelThatCannotBeInitializedAgainIsClosed() {
        Application app = RuntimeEnvironment.getApplication();
        ContextHolder.init(app);
        ShadowBuild.setManufacturer("Draronex");
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(usbVci(), true);

        LegacyVCIDevice device = LegacyVCIDevice.getInstance(app);
        try {
            LegacyVCIDetector detector = new LegacyVCIDetector(app, ApplicationSettings.getInstance(app));
            VCIChannelImpl channel = detector.detectUsb();
            assertSame(channel, device.getChannel());

            // the USB link is gone, so the next detection cannot initialize the VCI again
            UsbDeviceManager.getInstance().closeDevice();
            // The stale channel is still installed when initialization fails, so detection must
            // close it and clear the device rather than return it.
            assertNull(detector.detectUsb());
            assertFalse(channel.isOpened());
            assertNull(device.getChannel());
        } finally {
            UsbDeviceManager.getInstance().close();
        }
    }

    /** A channel that opens and closes on request and talks to nothing. */
    private static VCIChannelImpl quietChannel(Context context) {
        // Opening succeeds without hardware because initializeVCI answers true; the I/O hooks do
        // nothing, and read and write report zero bytes.
        return new VCIChannelImpl(context) {
            @Override
            protected void onOpen() {
            }

            @Override
            protected void onClose() {
            }

            @Override
            public void select() {
            }

            @Override
            public boolean initializeVCI() {
                return true;
            }

            @Override
            public int read(byte[] buffer) {
                return 0;
            }

            @Override
            public int write(byte[] buffer, int offset, int count) {
                return 0;
            }
        };
    }

    @Test
    public void aClosedChannelOpenedAndClosedAgainLeavesTheNextChannelInPlace() {
        Application app = RuntimeEnvironment.getApplication();
        LegacyVCIDevice device = LegacyVCIDevice.getInstance(app);
        VCIChannelImpl first = quietChannel(app);
        VCIChannelImpl second = quietChannel(app);
        // The && makes setChannel run only after open succeeds, matching the order the detector
        // uses: open first, then install.
        assertTrue(first.open() && device.setChannel(first));
        first.close();
        assertNull(device.getChannel());
        assertTrue(second.open() && device.setChannel(second));

        // Reopening and closing the old channel after a newer one is installed must leave the
        // newer one in place; only the channel currently held is cleared.
        first.open();
        first.close();
        assertSame(second, device.getChannel());
        // Closing the installed channel still clears it.
        second.close();
        assertNull(device.getChannel());
    }
}
