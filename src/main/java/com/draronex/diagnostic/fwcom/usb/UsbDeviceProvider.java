/*
 * Combines a runtime broadcast receiver with on-demand scans of UsbManager's device list. Attach
 * broadcasts and scans pass each matching device to offer, which enables it at once when the app
 * already holds permission and otherwise asks the user; a granted permission broadcast then
 * enables it. enabledDevices, keyed by device name, makes each enable and disable callback fire
 * once per attach. start registers the receiver only once and then scans; stop unregisters it and
 * forgets all enabled devices without calling listeners.
 */
package com.draronex.diagnostic.fwcom.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the USB devices the system attaches and detaches. A device whose vendor and product id
 * match a filter is reported enabled once the app may use it (asking the user for permission when
 * needed), and disabled when it goes away.
 */
public class UsbDeviceProvider {
    private static final String TAG = "UsbDeviceProvider";
    /**
     * The action of the permission-result broadcast. The PendingIntent names this app's package,
     * and the receiver listens for this action along with attach and detach.
     */
    private static final String ACTION_USB_PERMISSION = "com.draronex.diagnostic.fwcom.usb.USB_PERMISSION";

    public interface IUsbDeviceReceiver {
        void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice device);

        void onUsbDeviceDisabled(UsbDeviceProvider provider, UsbDevice device);
    }

    private final Context context;
    private final UsbManager usbManager;
    /**
     * Each entry is {vendorId, productId}. With no entries nothing matches, so no device is
     * reported until addFilter is called.
     */
    private final List<int[]> filters = new ArrayList<int[]>();
    private final List<IUsbDeviceReceiver> listeners = new CopyOnWriteArrayList<IUsbDeviceReceiver>();
    /**
     * Names of the devices already reported as enabled. This set is what keeps a device from being
     * reported twice.
     */
    private final Set<String> enabledDevices = new HashSet<String>();
    private boolean started;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Devices outside the filters are ignored for all three actions, permission results
            // included.
            if (device == null || !matches(device)) {
                return;
            }
            String action = intent.getAction();
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // An attach may always ask the user, whatever requestPermission was passed to
                // start or detectUsbDevices.
                offer(device, true);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                disable(device);
            } else if (ACTION_USB_PERMISSION.equals(action)) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    enable(device);
                } else {
                    Log.w(TAG, "permission denied for " + device.getDeviceName());
                }
            }
        }
    };

    public UsbDeviceProvider(Context context) {
        // Keeps the application context when one exists, so the registered receiver does not hold
        // on to a short-lived component.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    public UsbDeviceProvider addFilter(int vendorId, int productId) {
        synchronized (filters) {
            filters.add(new int[]{vendorId, productId});
        }
        return this;
    }

    public void addListener(IUsbDeviceReceiver listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public UsbManager getUsbManager() {
        return usbManager;
    }

    /**
     * Starts watching and reports the matching devices that are already attached.
     */
    public synchronized void start() {
        if (!started) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(ACTION_USB_PERMISSION);
            // From API 33, a runtime receiver must declare whether it is exported; this one is
            // registered as not exported.
            if (Build.VERSION.SDK_INT >= 33) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(receiver, filter);
            }
            started = true;
        }
        // The scan runs even when already started. With again set to false, devices that are
        // already enabled are not reported a second time.
        scan(true, false);
    }

    public synchronized void stop() {
        if (started) {
            context.unregisterReceiver(receiver);
            started = false;
        }
        // After clearing, a later start or attach reports each matching device as enabled again.
        // No onUsbDeviceDisabled is sent here.
        synchronized (enabledDevices) {
            enabledDevices.clear();
        }
    }

    /**
     * Looks through the attached devices now and reports every matching one again.
     *
     * @param requestPermission ask the user for the devices the app may not use yet
     * @return whether a matching device is attached
     */
    public boolean detectUsbDevices(boolean requestPermission) {
        return scan(requestPermission, true);
    }

    private boolean scan(boolean requestPermission, boolean again) {
        if (usbManager == null) {
            return false;
        }
        boolean found = false;
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (matches(device)) {
                found = true;
                // Removing the device first lets enable report it again. For example, an already
                // enabled device gets a second onUsbDeviceEnabled from detectUsbDevices.
                if (again) {
                    synchronized (enabledDevices) {
                        enabledDevices.remove(device.getDeviceName());
                    }
                }
                offer(device, requestPermission);
            }
        }
        // True when any device matches, even one that could not be enabled for lack of permission.
        return found;
    }

    private boolean matches(UsbDevice device) {
        synchronized (filters) {
            for (int[] f : filters) {
                // Both ids must match the same filter entry. For example, vendor 0x1234 with
                // product 0x0001 matches neither {0x1234, 0x0002} nor {0x5678, 0x0001}.
                if (f[0] == device.getVendorId() && f[1] == device.getProductId()) {
                    return true;
                }
            }
        }
        return false;
    }

    private void offer(UsbDevice device, boolean requestPermission) {
        if (usbManager.hasPermission(device)) {
            enable(device);
        } else if (requestPermission) {
            Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
            // From API 31 a PendingIntent must state its mutability. It is mutable here so the
            // system can add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which onReceive reads.
            int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
            usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
        }
    }

    private void enable(UsbDevice device) {
        synchronized (enabledDevices) {
            // add returns false for a name that is already enabled, so repeated attach or
            // permission broadcasts notify only once.
            if (!enabledDevices.add(device.getDeviceName())) {
                return;
            }
        }
        // Listeners run outside the lock, on the caller's thread: the main thread for broadcasts,
        // and the calling thread for start and detectUsbDevices.
        for (IUsbDeviceReceiver listener : listeners) {
            listener.onUsbDeviceEnabled(this, device);
        }
    }

    private void disable(UsbDevice device) {
        synchronized (enabledDevices) {
            // A detach for a device that was never enabled, for example one whose permission was
            // denied, reports nothing.
            if (!enabledDevices.remove(device.getDeviceName())) {
                return;
            }
        }
        for (IUsbDeviceReceiver listener : listeners) {
            listener.onUsbDeviceDisabled(this, device);
        }
    }
}
