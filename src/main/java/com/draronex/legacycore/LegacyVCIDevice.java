/*
 * Single VCI device object that links the native diagnosis layer to VCIDevice listeners. The
 * constructor installs a MyExportEnvironment with this object as its callback, so native
 * firmware-upgrade progress arrives through the progress methods and is passed on to every
 * registered ILegacyVCIDeviceCallback. channelChanged copies the hardware type and serial number
 * from USB or tty channels. downloadZooIfNecessary later uses the hardware type to decide whether
 * to install zoo.bin through MyExport.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.diagnostic.fwcom.vci.VCIDevice;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class LegacyVCIDevice extends VCIDevice implements DiagnosisNativeCallback {
    private static final String TAG = "LegacyVCIDevice";
    private AtomicBoolean isChannelError;
    private static LegacyVCIDevice instance;
    private MyExportEnvironment nativeEnvironment;
    private String zooPath = "";

    /**
     * Every registered callback is cast to ILegacyVCIDeviceCallback, so all of them must implement
     * it; the cast sits outside the try, so a wrong type ends the loop. An exception thrown by one
     * listener is printed and the rest still receive the progress value, all while the callback
     * lock is held.
     */
    protected void postVCIFirmwareUpgradeProgressChangedEvent(int progress) {
        synchronized (getCallbackSyncroot()) {
            for (VCIDeviceCallback callback : getCallbacks()) {
                ILegacyVCIDeviceCallback legacyCallback = (ILegacyVCIDeviceCallback) callback;
                if (legacyCallback != null) {
                    try {
                        legacyCallback.onVCIFirmwareUpgradeProgressChanged(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Same delivery as the VCI variant, calling onZooFirmwareUpgradeProgressChanged instead.
     */
    protected void postZooFirmwareUpgradeProgressChangedEvent(int progress) {
        synchronized (getCallbackSyncroot()) {
            for (VCIDeviceCallback callback : getCallbacks()) {
                ILegacyVCIDeviceCallback legacyCallback = (ILegacyVCIDeviceCallback) callback;
                if (legacyCallback != null) {
                    try {
                        legacyCallback.onZooFirmwareUpgradeProgressChanged(progress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int progress) {
        postVCIFirmwareUpgradeProgressChangedEvent(progress);
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int progress) {
        postZooFirmwareUpgradeProgressChangedEvent(progress);
    }

    /**
     * The Context from the first call is kept for the life of the process; later Contexts are
     * ignored.
     */
    public static synchronized LegacyVCIDevice getInstance(Context context) {
        if (instance == null) {
            instance = new LegacyVCIDevice(context);
        }
        return instance;
    }

    private LegacyVCIDevice(Context context) {
        super(context);
        this.nativeEnvironment = new MyExportEnvironment(context);
        // This object is added as a callback before the environment is handed to MyExport; onStop
        // removes it again.
        this.nativeEnvironment.addCallback(this);
        MyExport.setEnvironment(this.nativeEnvironment);
        this.isChannelError = new AtomicBoolean(false);
        MyExport.shareSetAppName(DeviceCompat.getModel(context));
    }

    public interface ILegacyVCIDeviceCallback extends VCIDeviceCallback {
        void onVCIFirmwareUpgradeProgressChanged(int progress);

        void onZooFirmwareUpgradeProgressChanged(int progress);
    }

    /**
     * Only USB and tty channels update the hardware type and serial number; other channel types
     * keep the previous values. newChannel must not be null, since select is called on it in every
     * case.
     */
    protected void channelChanged(VCIChannelImpl oldChannel, VCIChannelImpl newChannel) {
        if (newChannel instanceof USBLegacyVCIChannel) {
            USBLegacyVCIChannel channel = (USBLegacyVCIChannel) newChannel;
            if (newChannel != null) {
                setHardwareType(channel.getVciType());
                setSerialNo(channel.getVciSerialNo());
            }
        } else if (newChannel instanceof TtyLegacyVCIChannel) {
            TtyLegacyVCIChannel channel = (TtyLegacyVCIChannel) newChannel;
            if (newChannel != null) {
                setHardwareType(channel.getVciType());
                setSerialNo(channel.getVciSerialNo());
            }
        }

        newChannel.select();
    }

    /**
     * Returns true when there is nothing to install: no diagnosis app path, no zoo.bin beside it,
     * or a model and hardware type that do not need it. The hardware type comes from
     * channelChanged, so calling this before a USB or tty channel is selected uses whatever type
     * was set before.
     */
    public boolean downloadZooIfNecessary() {

        if (!TextUtils.isEmpty(getDiagnosisApp())) {
            File diagApp = new File(getDiagnosisApp());
            String parent = diagApp.getParent();
            File zooFile = new File(parent + "/zoo.bin");

            boolean needZoo = ZooHelper.modelSupportZoo(DeviceCompat.getModel(getContext()),getHardwareType());
            if (zooFile.exists() && needZoo) {
                String zooConfig = getContext().getFilesDir().getAbsolutePath();
                String targetZooFileName = zooConfig + "/" + "zoo.bin";
                // An empty result from the copy helper counts as success without initialising the
                // native zoo.
                String zooFileInfo = FileUtils.copyFileUseChannelIfNecessary(zooFile.getPath(), targetZooFileName);
                if (TextUtils.isEmpty(zooFileInfo)) {
                    return true;
                }
                boolean ret = false;
                // initZoo is retried until it succeeds, at most three times; if all three attempts
                // fail, the method returns false.
                int count = 3;

                while (!ret && count > 0) {
                    ret = MyExport.initZoo(zooConfig + "/");
                    count --;
                }

                return ret;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onStop() {
        // After removal, native progress events no longer reach this device, though the singleton
        // and its environment remain.
        super.onStop();
        this.nativeEnvironment.removeCallback(this);
    }

    @Override
    public void onCloseDynamicLibraryCompleted() {
    }

    @Override
    public void onNativeMessagePrepared() {
    }
}
