/*
 * Wraps the local HostapdService behind a lazily created singleton that registers itself as that
 * service's result callback. openVirtualWiFi starts the connection or resends the serial number,
 * then blocks the calling thread in ThreadWaitUtils until a callback calls Notify: on a matching
 * serial at connect, a successful bind or an error. Connection changes go to an optional
 * ISocketConnectState listener. sendBroadcast separately asks BroadcastClient for a device
 * address.
 */
package com.draronex.diagnostic.fwcom.socket;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.ThreadWaitUtils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class SocketService implements HostapdService.IHostapdResult {
    private static String TAG = "SocketService";

    private ISocketConnectState connectState;
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile SocketService service;

    private String serialNo;
    private BroadcastClient broadcastClient = null;
    private BroadcastResponse response = null;

    private HostapdService hostapdService = null;

    // 设置连接状态反馈
    public void setConnectState(ISocketConnectState connectState) {
        this.connectState = connectState;
    }

    private SocketService() {
        broadcastClient = new BroadcastClient();
        hostapdService = HostapdService.getInstance();
        hostapdService.setHostapdResult(this);
    }

    public void bindSerialNo(String serialNo){
        hostapdService.setSerialNo(serialNo);
    }

    public static SocketService getInstance() {
        if (null == service) {
            synchronized (SocketService.class) {
                if (null == service) {
                    service = new SocketService();
                }
            }
        }
        return service;
    }

    /**
     * Returns 0 when the interfaces cannot be listed, which openVirtualWiFi treats as unsupported.
     */
    public int getNetworkInterfaceCount() {
        int len = 0;
        try {
            len = Collections.list(NetworkInterface.getNetworkInterfaces()).size();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        return len;
    }

    public void doConnect() {
        if (!hostapdService.Connected()){
            hostapdService.start();
        }
    }

    public boolean openVirtualWiFi() {
        int interfaceCount = getNetworkInterfaceCount();
        // One interface or fewer is treated as no room for a virtual hotspot, so nothing is
        // started.
        if (interfaceCount <= 1) {
            Log.d(TAG, "当前设备不支持打开虚拟热点...");
            return false;
        }
        if (!hostapdService.Connected()){
            hostapdService.start();
            // Released by onHostConnected when the serial already matches, or by onBindSucceed or
            // onError; when the serial differs, onHostConnected only sends it and the wait lasts
            // until the bind result.
            ThreadWaitUtils.getInstance().Wait();
        }else{
            String serialNo = BocshFileUtils.readLocalSerialNo();
            if (TextUtils.isEmpty(serialNo) || !serialNo.equals(hostapdService.getSerialNo())){
                hostapdService.sendSN();
                ThreadWaitUtils.getInstance().Wait();
            }
        }
        // Reports the connection state after the wait rather than whether binding succeeded.
        return hostapdService.Connected();
    }

    public String getSerialNo(){
        // Returns null while disconnected.
        if (hostapdService.Connected()){
            return hostapdService.getSerialNo();
        }
        return null;
    }

    public void closeVirtualWiFi() {
        if (hostapdService.Connected()){
            hostapdService.unbind();
        }
    }

    public void closeSocket() {
        if (hostapdService.Connected()){
            hostapdService.close();
        }
    }

    @Override
    public void onHostConnected() {
        Log.d(TAG, "连接本地服务成功...");
        String serialNo = BocshFileUtils.readLocalSerialNo();
        if (TextUtils.isEmpty(serialNo) || !serialNo.equals(hostapdService.getSerialNo())){
            hostapdService.sendSN();
        }else{
            ThreadWaitUtils.getInstance().Notify();
        }
    }

    @Override
    public void onBindSucceed() {
        Log.d(TAG, "绑定成功！！！...");
        // Notifies before informing the listener, so the waiting thread is released even when no
        // listener is set.
        ThreadWaitUtils.getInstance().Notify();
        if (connectState != null)
            connectState.onConnectState(true);
    }

    @Override
    public void onError() {
        Log.d(TAG, "绑定错误!!!");
        ThreadWaitUtils.getInstance().Notify();
    }

    @Override
    public void onUnConnected() {
        if (null != connectState) {
            connectState.onConnectState(false);
        }
    }

    @Override
    public void onDisconnect() {
        if (null != connectState) {
            connectState.onConnectState(false);
        }
    }

    public BroadcastResponse sendBroadcast(){
        Log.e(TAG, "开始发送广播...");
        // Overwrites the stored response on each call; a null response or one without an IP is
        // only logged, so callers must check the returned value.
        response = broadcastClient.sendBroadcast();

        if (null != response && !TextUtils.isEmpty(response.getIp())) {
            Log.d(TAG, "获取ip地址成功:" + response.getIp());
        } else {
            Log.e(TAG, "获取ip地址失败通讯失败");
        }
        return response;
    }
}
