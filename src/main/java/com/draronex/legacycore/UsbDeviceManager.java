/*
 * Keeps one process-wide USB link to a VCI. init starts a UsbDeviceProvider that reports plug and
 * unplug events to this object. A plug stores the device and wraps it in a new KC501DeviceEx; an
 * unplug stops and drops that wrapper and clears the connected flag. connect only works after a
 * plug event: it starts the wrapper, sets 115200 baud and marks the link connected. Reads and
 * writes go through the wrapper only while connected, and events are forwarded to one receiver and
 * one client state listener.
 */
package com.draronex.legacycore;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import com.draronex.diagnostic.fwcom.usb.UsbDeviceProvider;
import com.draronex.diagnostic.fwcom.vci.IClientStateListener;

import java.util.Arrays;

public class UsbDeviceManager implements UsbDeviceProvider.IUsbDeviceReceiver {

    private  static final String TAG = "UsbDeviceManager";
    /**
     * Lazily created singleton; getInstance takes no lock.
     */
    private static UsbDeviceManager usbDeviceManager;
    private UsbDeviceProvider usbDeviceProvider;
    private UsbDevice currentUsbDevice;
    private KC501DeviceEx kc501Device;
    /**
     * Single receiver slot; addListener replaces rather than adds.
     */
    private UsbDeviceProvider.IUsbDeviceReceiver receiver;//USB设备监听
    /**
     * Set by connect and cleared by closeDevice and setDisConnected; read and write refuse to run
     * while it is false.
     */
    private boolean Connected;
    private Context context;
    private IClientStateListener listener;
    private UsbDeviceConnection usbDeviceConnection;

    private UsbDeviceManager() {
    }

    public static UsbDeviceManager getInstance() {
        if (usbDeviceManager == null) {
            usbDeviceManager = new UsbDeviceManager();
        }
        return usbDeviceManager;
    }

    /**
     * Must run before any device can be found, since the wrapper is only created in
     * onUsbDeviceEnabled.
     */
    public void init(Context context) {
        this.context = context;
        usbDeviceProvider = KC501DeviceEx.getKC501Provider(context);//USB 设备管理类（主要负责枚举usb设备、监听USB设备再插拔操作）
        usbDeviceProvider.addListener(this);//USB设备监听（本类实现）实现设备枚举监听
        usbDeviceProvider.start();
    }

    public void addListener(UsbDeviceProvider.IUsbDeviceReceiver receiver) {
        this.receiver = receiver;
    }

    /**
     * A device with zero interfaces counts as absent and is logged with a request to replug.
     */
    public boolean hasUsbDevice() {
        //接口个数为0时无法通讯
        if (this.currentUsbDevice != null && this.currentUsbDevice.getInterfaceCount() == 0) {
            Log.e(TAG, ">>>>>>>>>>>>当前设备getInterfaceCount为0 无法进行通讯,请拔插usb....");
        }
        return this.currentUsbDevice != null && this.currentUsbDevice.getInterfaceCount() > 0;
    }

    public UsbDevice getUsbDevice() {
        return this.currentUsbDevice;
    }

    public boolean connect(String portName) {
        Log.d(TAG, "开始连接USB设备...");
        // With no plugged device there is nothing to start.
        if (kc501Device == null) {
            return false;
        }
        if (kc501Device.start()) {
            if (kc501Device.initDevice(115200)) {
                kc501Device.ini8x();
                Connected = true;
                Log.e(TAG, "USB初始化成功。。。");
            } else {
                Log.e(TAG, "USB初始化失败。。。");
                Connected = false;
            }

            // State 0 is posted after every started attempt, even when initDevice failed;
            // unplugging posts state 1.
            if (listener != null) {
                listener.onDeviceState(0, null);
            }
            // If start() fails, Connected keeps its previous value and no event is posted.
            return Connected;

        }
        return false;
    }

    public UsbDeviceProvider getUsbDeviceProvider() {
        return usbDeviceProvider;
    }

    public KC501DeviceEx getKc501Device() {
        return kc501Device;
    }

    public int read(byte[] bytes, int off, int len) {
        // a local copy, as an unplug on the callback thread may drop kc501Device meanwhile
        KC501DeviceEx device = this.kc501Device;
        if (!Connected || device == null){
            // -1 marks "not connected", distinct from a zero-length read.
            return -1;
        }
        return device.read(bytes, off, len);
    }

    public byte[] read() {
        KC501DeviceEx device = this.kc501Device;
        if(!Connected || device == null){
            // An empty array, not null, is returned when not connected.
            return new byte[0];
        }
        return device.read();
    }

    /**
     * Hex dump, e.g. {0x0A, 0xFF} logs "0A FF "; only the first len bytes are printed, so len must
     * not exceed bytes.length.
     */
    private static void logs(String tag, byte[] bytes, int len) {
        if (bytes != null && bytes.length > 0) {
            StringBuilder builder = new StringBuilder(bytes.length * 3);

            for (int i = 0; i < len; ++i) {
                builder.append(String.format("%02X ", bytes[i] & 255));
            }
            Log.d(tag, builder.toString());
        }
    }

    // 写入指令
    public boolean write(byte[] bytes) {
        if (!Connected){
            return false;
        }
        return this.write(bytes, 1000);
    }

    public boolean write(byte[] bs,int timeout) {
        KC501DeviceEx device = this.kc501Device;
        if(!Connected || device == null){
            return false;
        }
        // The whole buffer is sent in one call with the given timeout; on failure the caller's
        // stack is logged.
        if (!device.write(bs,0,bs.length,timeout)){
            Log.e(TAG, "................写入失败:\n" +new Throwable().toString());
            return false;
        }else{
            return true;
        }
    }

    public boolean batchwrite(byte[] bytes,int timeout) {
        if(bytes == null){
            return false;
        }
        // Buffers over 16384 bytes go out in 16 KiB chunks; e.g. 40000 bytes gives size 3:
        // [0,16384), [16384,32768), [32768,40000).
        if(bytes.length>16*1024) {
            boolean success=true;
            int size = bytes.length / (16*1024);
            if (bytes.length % (16*1024) > 0) {
                size++;
            }
            for (int index = 0; index < size; index++) {
                int start = index*(16*1024);
                byte[] sub= Arrays.copyOfRange(bytes,start,Math.min(start+16*1024, bytes.length));
                success=write(sub, timeout);//写入指令
                if(!success){
                   // Returns at the first failed chunk, so earlier chunks may already have been
                   // sent.
                   return  false;
                }
            }
            return success;
        }
        return write(bytes,timeout);
    }

    public boolean batchwrite(byte[] bytes) {
       return batchwrite(bytes,1000);
    }


    /**
     * Always returns true; with no wrapper it only clears the flag.
     */
    public boolean closeDevice() {
        if(kc501Device!=null) {
            Log.d(TAG,">>>>>>>>>kc501Device 停止服务.....");
            kc501Device.stop();
            kc501Device = null;
        }
        Connected = false;
        return true;
    }

    public boolean close() {
        this.closeDevice();
        // Also stops the provider, so no plug events arrive until init is called again.
        this.usbDeviceProvider.stop();
        return true;
    }

    public boolean isConnected() {
        return Connected;
    }

    /**
     * Unlike closeDevice, this leaves the wrapper running and only forgets the device and the
     * flag.
     */
    public void setDisConnected(){
        Log.d(TAG,">>>>>>>>>>>>>setDisConnected");
        Connected =false;
        currentUsbDevice = null;
    }

    public void setClientStateListener(IClientStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUsbDeviceEnabled(UsbDeviceProvider provider, UsbDevice usbDevice) {
        // Plug and unplug handling lock on the class so they don't interleave; read and write take
        // no lock, which is why they copy kc501Device into a local first.
        synchronized (UsbDeviceManager.class) {
            Log.d(TAG,">>>>>>>>>>>>>>>>>发现USB设备。。。。");
            currentUsbDevice = usbDevice;
            // A new wrapper is made for each plug event, and connect must be called again before
            // it can be used.
            kc501Device = new KC501DeviceEx(usbDeviceProvider, usbDevice);
            if (receiver!=null)
            receiver.onUsbDeviceEnabled(provider,usbDevice);
        }
    }



    /**
     * 当监测到USB关闭时调用
     */
    @Override
    public void onUsbDeviceDisabled(UsbDeviceProvider usbDeviceProvider, UsbDevice usbDevice) {
        Log.d(TAG,">>>>>>>>>>>>>>>>>USB设备关闭。。。");
        synchronized (UsbDeviceManager.class) {
            // closeDevice already clears Connected; dropping the device as well makes hasUsbDevice
            // return false.
            closeDevice();
            currentUsbDevice =null;
            if (this.listener != null) {
                this.listener.onDeviceState(1, null);
            }
            if (receiver!=null)
            receiver.onUsbDeviceDisabled(usbDeviceProvider,usbDevice);
        }
    }


}
