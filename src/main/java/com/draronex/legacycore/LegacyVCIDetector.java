/*
 * Finds a working link to the vehicle interface over tty, Bluetooth/BLE, USB or socket, and keeps
 * at most one cached channel object per transport. Each detect method holds the LegacyVCIDetector
 * class lock and builds its channel lazily from stored settings. It then either re-checks an
 * already open channel or opens a closed one, returning it on success and null otherwise. The
 * detector registers as a state listener on every channel it creates, so onVCIChannelClosed can
 * drop the cached Bluetooth and USB channels and the next detect builds fresh ones; the
 * constructor fixes which ports are tried.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.socket.BroadcastResponse;
import com.draronex.diagnostic.fwcom.socket.SocketService;
import com.draronex.diagnostic.fwcom.vci.IVCIChannelStateListener;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDetector;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.draronex.settings.ApplicationSettings;
import com.ralmezo.platform.MyExport;

public class LegacyVCIDetector extends VCIDetector implements IVCIChannelStateListener {

    private static final String TAG = "LegacyVCIDetector";

    private static final int BLUETOOTH_DETECT_INTERVAL = 5000;

    private BluetoothLegacyVCIChannel bluetoothChannel;
    private TtyLegacyVCIChannel ttyChannel;
    private USBLegacyVCIChannel usbChannel;
    private SocketLegacyVCIChannel socketChannel = null;

    private ApplicationSettings applicationSettings;

    /**
     * Ports are registered only when the VCI is not integrated. USB is skipped on Wild devices. BLE is
     * added only when the model profile enables BLE.
     */
    public LegacyVCIDetector(Context context, ApplicationSettings applicationSettings) {
        super(context, 0);
        this.applicationSettings = applicationSettings;
        setVCIDevice(LegacyVCIDevice.getInstance(context));
        // The USB manager is initialised here because doUSBDetect polls it for the attached
        // device.
        UsbDeviceManager.getInstance().init(context);

        boolean bleVCI = applicationSettings.getModelProfile().getBleVCI();

        if (!DeviceCompat.isVCIIntegrated(context)) {
            addSupportPort(PORT_BLUETOOTH);
            if (DeviceCompat.getDeviceType(context) != DeviceCompat.DeviceType.Wild) {
                addSupportPort(PORT_USB);
            }
            addSupportPort(PORT_SOCKET);
            if (bleVCI) {
                addSupportPort(PORT_BLE);
            }
        }
    }

    @Override
    protected VCIChannelImpl doTtyDetect(String mode) {
        // Static class lock: every detect method, on any detector instance, runs one at a time.
        synchronized (LegacyVCIDetector.class) {
            if (this.ttyChannel == null) {
                // An empty tty parameter means no channel is created, and the next call tries
                // again.
                String ttyParameter = LegacyVCIChannelParameterBuilder.getTtyParameter(getContext());

                Log.d("LegacyVCIDetector",">>>>>>>>>>doTtyDetect:"+ttyParameter);
                if (TextUtils.isEmpty(ttyParameter)) {
                    return null;
                }

                this.ttyChannel = new TtyLegacyVCIChannel(getContext(), ttyParameter);
                this.ttyChannel.setSupportRebootVci(applicationSettings.getApplicationProfile(false).getModelProfile().getSupportRebootVic());
                this.ttyChannel.addStateListener(this);
            }

            // An open tty channel is re-initialised rather than reopened; a failed check returns
            // null but keeps the cached channel.
            if (this.ttyChannel.isOpened()) {
                MyExport.setComm(MyExport.COMM_TYPE_TTY);

                if (this.ttyChannel.initializeVCIForDetectingAvailable()) {
                    return this.ttyChannel;
                }
            } else {
                if (this.ttyChannel.open()) {
                    return this.ttyChannel;
                }
            }

            return null;
        }
    }


    /**
     * Holds both this instance's monitor and the class lock; doBLEDetect also comes here, so BLE
     * and Bluetooth share one cached channel.
     */
    synchronized protected VCIChannelImpl doBTDetect(String mode) {
        synchronized (LegacyVCIDetector.class) {

            if (this.bluetoothChannel == null) {
                String bluetoothParameter = LegacyVCIChannelParameterBuilder.getBluetoothParameter(getContext(), applicationSettings);

                if (TextUtils.isEmpty(bluetoothParameter)) {
                    return null;
                }

                this.bluetoothChannel = new BluetoothLegacyVCIChannel(getContext(), bluetoothParameter);
                this.bluetoothChannel.addStateListener(this);
            } else {
                // Re-reads the configured Bluetooth name on every call, so a changed selection
                // takes effect without waiting for the channel to close.
                String blueName = LegacyVCIChannelParameterBuilder.getBluetoothParameter(getContext(), applicationSettings);
                if (!TextUtils.isEmpty(blueName)) {
                    try {
                        if (!blueName.equals(this.bluetoothChannel.getName())) {

                            // An open channel to the old name is closed and replaced, while a
                            // closed one is only renamed and opened below. Closing also fires
                            // onVCIChannelClosed, which clears the field before it is reassigned.
                            if (this.bluetoothChannel.isOpened()) {
                                this.bluetoothChannel.close();
                                this.bluetoothChannel = null;
                                this.bluetoothChannel = new BluetoothLegacyVCIChannel(getContext(), blueName);
                                this.bluetoothChannel.addStateListener(this);
                            } else {
                                this.bluetoothChannel.setName(blueName);
                            }
                        }
                    } catch (NullPointerException e) {
                        // A NullPointerException in this rename step is only printed, and
                        // detection continues with whatever channel the field still holds.
                        e.printStackTrace();
                    }
                }
            }

            // The field can be null here if the close above cleared it and the rebuild did not
            // complete.
            if (this.bluetoothChannel == null) {
                return null;
            }

            // An open Bluetooth channel is returned as it is, without the availability re-check
            // done for tty and USB.
            if (this.bluetoothChannel.isOpened()) {
                return this.bluetoothChannel;
            } else {
                if (this.bluetoothChannel.open()) {
                    return this.bluetoothChannel;
                }
            }

            return null;
        }
    }

    @Override
    protected VCIChannelImpl doBLEDetect(String mode) {
        return doBTDetect(mode);
    }

    @Override
    protected VCIChannelImpl doUSBDetect(String parameter) {
        synchronized (LegacyVCIDetector.class) {
            UsbDevice device = null;
            int i = 0;
            // Polls the manager until a device appears: at most 22 lookups with 21 sleeps of 50
            // ms, about one second, before giving up with null.
            while ((device = UsbDeviceManager.getInstance().getUsbDevice()) == null && i <= 20) {
                i++;
                MiscUtils.sleep(50);
            }
            if (device == null) {
                return null;
            }
            if (!UsbDeviceManager.getInstance().hasUsbDevice()) {
                return null;
            }

            // Only one vendor/product pair with device subclass 2 is accepted; any other attached
            // USB device gives null and leaves the cached channel untouched.
            if (device.getVendorId() != 0x0483 || device.getProductId() != 0x5740)
                return null;
            if (device.getDeviceSubclass() != 2) {
                return null;
            }

            // parameter is used only when the channel is first created; later calls with a
            // different parameter reuse the cached channel.
            if (this.usbChannel == null) {
                this.usbChannel = new USBLegacyVCIChannel(getContext(), parameter);
                this.usbChannel.addStateListener(this);
            }

            // The cached USB channel is discarded on a failed initialization or open, so the next
            // detect builds a fresh one. One still open is closed first, which also tells its
            // listeners and removes this one.
            if (this.usbChannel.isOpened()) {
                // MyExport is switched to USB before the availability check runs on the open
                // channel.
                MyExport.setComm(MyExport.COMM_TYPE_USB);
                if (this.usbChannel.initializeVCIForDetectingAvailable()) {
                        return this.usbChannel;
                }
                if (this.usbChannel != null) {
                    this.usbChannel.close();
                }
                this.usbChannel = null;
            } else {
                if (this.usbChannel.open()) {
                    return this.usbChannel;
                }

                this.usbChannel = null;
            }

            return null;
        }
    }


    @Override
    protected VCIChannelImpl doSockDetect(String mode) {
        synchronized (LegacyVCIDetector.class) {
            if (this.socketChannel == null) {
                // Requires more than one network interface; with one or none, no socket channel is
                // created.
                if (SocketService.getInstance().getNetworkInterfaceCount() <= 1){
                    Log.e(TAG,"网卡不支持socket");
                    return null;
                }
                // A stored broadcast response with an IP overrides mode, always with port 2021: an
                // IP text "<ip>" becomes "<ip>:2021".
                BroadcastResponse bocshResponse = applicationSettings.getUserProfile().getBocshResponse();
                if (null != bocshResponse && !TextUtils.isEmpty(bocshResponse.getIp())) {
                    mode = bocshResponse.getIp() + ":" + 2021;
                }

                // Only checks that mode is non-empty and contains a colon; the host and port
                // themselves are not validated here.
                if (TextUtils.isEmpty(mode) || !mode.contains(":")) {
                    Log.e(TAG,"无效的ip地址:"+mode);
                    return null;
                }
                this.socketChannel = new SocketLegacyVCIChannel(getContext(), mode);
                this.socketChannel.setIgnoreDownloadVci(applicationSettings.getModelProfile().getIgnoreDownloadVci());

                this.socketChannel.addStateListener(this);
            }

            // An open socket channel is returned without an availability check, and the comm type
            // is set only on this path, not after a fresh open. A failed open discards the
            // channel, so the next call rebuilds it, possibly with a new IP.
            if (this.socketChannel.isOpened()) {
                MyExport.setComm(MyExport.COMM_TYPE_SOCKET);
                return this.socketChannel;
            } else {
                if (this.socketChannel.open()) {
                    return this.socketChannel;
                }
                this.socketChannel = null;
            }

            return null;
        }
    }

    /**
     * Opening needs no bookkeeping here, because the cached fields are already set before open is
     * called.
     */
    @Override
    public void onVCIChannelOpened(VCIChannelImpl vciChannel) {

    }

    /**
     * Bluetooth and USB channels are forgotten so the next detect rebuilds them; a tty channel
     * only loses this listener and stays cached, and any other channel type is left untouched.
     */
    @Override
    public void onVCIChannelClosed(VCIChannelImpl vciChannel, VCIDevice.ChannelCloseReason reason) {
        if (vciChannel instanceof BluetoothLegacyVCIChannel) {
            vciChannel.removeStateListener(this);
            this.bluetoothChannel = null;
        } else if (vciChannel instanceof USBLegacyVCIChannel) {
            vciChannel.removeStateListener(this);
            this.usbChannel = null;
        } else if (vciChannel instanceof TtyLegacyVCIChannel) {
            vciChannel.removeStateListener(this);
        }
    }
}
