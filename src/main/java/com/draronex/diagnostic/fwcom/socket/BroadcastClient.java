package com.draronex.diagnostic.fwcom.socket;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.diagnostic.fwcom.ContextHolder;
import com.draronex.settings.ApplicationSettings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * Finds the VDI on the local network: a UDP datagram (broadcast where the address is one) "DISCOVER" on the discovery port, answered
 * by the VDI with JSON {"ip": ..., "sn": ...}. An answer without "ip" takes the sender's address.
 */
public class BroadcastClient {
    private static final String TAG = "BroadcastClient";
    public static final int DISCOVERY_PORT = 2021;
    private static final int ANSWER_TIMEOUT = 2000;

    /**
     * @return the first answer, or null when none came within 2 s
     */
    public BroadcastResponse sendBroadcast() {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
            socket.setSoTimeout(ANSWER_TIMEOUT);
            // The discovery address is a setting of the model profile (this machine by default).
            InetAddress address = InetAddress.getByName(ApplicationSettings.getInstance(ContextHolder.getContext())
                    .getModelProfile().getVdiDiscoveryAddress());
            byte[] request = "DISCOVER".getBytes("US-ASCII");
            socket.send(new DatagramPacket(request, request.length, address, DISCOVERY_PORT));
            byte[] buffer = new byte[1024];
            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
            socket.receive(answer);
            String text = new String(answer.getData(), 0, answer.getLength(), "utf-8").trim();
            BroadcastResponse response = JSON.parseObject(text, BroadcastResponse.class);
            if (response == null) {
                return null;
            }
            if (response.getIp() == null || response.getIp().length() == 0) {
                response.setIp(answer.getAddress().getHostAddress());
            }
            return response;
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "no VDI answered the broadcast");
            return null;
        } catch (Exception e) {
            Log.e(TAG, "broadcast failed: " + e.getMessage());
            return null;
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }
}
