/*
 * Bridges DAVM diagnostic requests to a USB-attached device and returns the device's reply frame.
 * onProcess dispatches on the fixed header flag: 0 starts the device and sets its baud rate, 1
 * writes the request payload and waits for a complete reply frame, and 2 stores a new read
 * timeout. When the model profile does not enable the box, the request is answered at once with
 * selected index 0xfffc. Received bytes collect in recvBuff, appended by the USB callback and by
 * the read loop under bufLock, and writeIndex is cleared when an exchange ends. When no device can
 * be found, input interception stays on until key 1 arrives or the processor exits.
 */
package com.draronex.appcore.diagnosis;

import android.util.Log;

import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.DeviceType;
import com.draronex.legacycore.IKC501DataReceiver;
import com.draronex.legacycore.KC501DeviceEx;
import com.draronex.legacycore.SharedMessage;
import com.draronex.legacycore.UsbDataBufferedReaderEx;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 普通车型软件主动防盗处理器
 */
public class PtImmoProcessor extends DiagnosisProcessor implements IKC501DataReceiver {
    private static final String TAG = "IMMOProcessor";

    /**
     * One frame found by a parser: startIndex is the buffer index of its 0x80 marker, packageSize
     * its whole length in bytes (-1 while the length field is not yet received), isFull whether
     * every byte has arrived, and remainSize how many are still missing (0 when full, -1 when
     * unknown).
     */
    class KC501MessageFeature{
        public boolean isFull;
        public int remainSize;
        public int startIndex;
        public int packageSize;
    }

    /**
     * Set when a request arrives with no device attached and reported by interceptInput; it is
     * written and read outside bufLock, hence volatile.
     */
    private volatile boolean interceptingInput;
    /**
     * Cleared after a complete frame, on a read timeout and when a parse finds no frame, so bytes
     * from one exchange are not carried into the next.
     */
    private int writeIndex = 0;
    /**
     * writeIndex counts the valid bytes from index 0 of recvBuff. Both the USB callback and the
     * read loop in processCommunicate append at writeIndex, each holding bufLock.
     */
    private byte[] recvBuff = new byte[2048];
    /**
     * Milliseconds processCommunicate waits for a complete frame; 2000 until a flag 2 request
     * replaces it, and any value from 10000 to 60000 is widened to 60000.
     */
    private long lastTimeout = 2000;
    private Object bufLock = new Object();
    private SharedMessage lastSharedMessage;

    public PtImmoProcessor(ProcessorContext context, int type) {
        super(context, type);
        interceptingInput = false;
    }

    /**
     * USB callback: appends the chunk at writeIndex under bufLock so it cannot interleave with the
     * read loop's own appends; a null chunk is ignored.
     */
    @Override
    public void onKC501DataArrived(byte[] data) {
        synchronized (bufLock) {
            if (data == null) {
                return;
            }
            // Only free space is filled and the rest is dropped and logged; e.g. with 2000 of 2048
            // bytes held, a 100-byte chunk copies 48 and drops 52.
            int count = Math.min(data.length, recvBuff.length - writeIndex);
            if (count < data.length) {
                Log.d(TAG, "usb buffer full, dropped size:" + (data.length - count));
            }
            if (count > 0) {
                System.arraycopy(data, 0, recvBuff, writeIndex, count);
                writeIndex += count;
            }
            Log.d(TAG, "new usb data size:" + data.length + ",current size:" + writeIndex);
        }
    }

    /**
     * Scans USB devices through the provider only when the context has no device yet, then blocks
     * one second after a successful scan; it does not read the device back, so onProcess checks
     * getKc501Device again afterwards.
     */
    @Override
    protected void onEnter(int oldType) {

        KC501DeviceEx kc501Device = getContext().getKc501Device();
        if(kc501Device == null) {
            //尝试进行手动探测
            if (KC501DeviceEx.getKC501Provider(getContext().getContext()).detectUsbDevices(true)) {
                Log.d(TAG, "detect a kc501 device manually.");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Leaving this processor ends interception, so a pending connect prompt no longer captures
     * user input.
     */
    @Override
    protected void onExit(int newType) {
        interceptingInput = false;
    }

    /**
     * With no device known, detection is retried once through onEnter; if there is still none, the
     * connect prompt is shown, interception is switched on and the method returns without
     * answering DAVM. Otherwise flag 0, 1 or 2 selects init, communicate or setTimeout, and any
     * other flag gets no reply.
     */
    @Override
    protected void onProcess(DAVMServiceClient serviceClient, SharedMessage msg, DAVMNotification notification) {
        if(getContext().getApplicationSettings().getModelProfile().getSupportImmoBox()){
            if(getContext().getKc501Device() == null){
                onEnter(ProcessorContext.PT_IMMO);
            }
            if(getContext().getKc501Device() == null){
                Log.d(TAG, "notify user connecting kc501 is required...");
                interceptingInput = true;
                notifyDumyInfoMessageToFrontEnd(0, "R.text.ConnectKCXXX");
                lastSharedMessage = msg;
                return;
            }else{
                switch (msg.getHeader().getFixedHeader().getFlag()){
                    case 0 :
                        init(serviceClient, msg);
                        break;
                    case 1 :
                        communicate(serviceClient, msg);
                        break;
                    case 2 :
                        setTimeout(serviceClient, msg);
                        break;
                }
            }
        }else{
            // The request is echoed with index 0xfffc, serialised into the global buffer, copied
            // with the current time into the global DAVM parameter and posted.
            msg.getHeader().getFixedHeader().setSelectedIndex(0xfffc);
            msg.writeBuffer(getContext().getGlobalBuffer());
            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().postMessageToDAVMAutoReset();
        }
    }

    /**
     * Dummy requests run the same path with null client and notification; onProcess and its
     * helpers read neither argument.
     */
    @Override
    protected void onProcessDummy(DAVMDummyServiceClient dummyServiceClient, SharedMessage msg, DummyDAVMNotification notification) {
        onProcess(null, msg, null);
    }

    /**
     * 接收用户输入
     * @param input 用户输入参数
     * @return true或false
     */
    @Override
    protected boolean onUserInput(UserInput input){
        // Key 1 calls unlock with 0xfffc, the index this class sets on its non-OK replies, and
        // ends interception; other keys are left unhandled.
        if(input.getKey() == 1){
            getContext().unlock(0xfffc);
            interceptingInput = false;
            return true;
        }
        return false;
    }

    /**
     * 是否拦截用户输入
     * @return true或false
     */
    @Override
    public boolean interceptInput(UserInput input){
        return interceptingInput;
    }

    /**
     * Called only after onProcess has found a device. Start and receiver registration happen only
     * when the device is not running, so a running device keeps whatever receiver it already has.
     * A successful initDevice is followed by inikc and an echo with SELECTED_OK, a failed one by
     * an echo with 0xfffc; both go out through the global buffer and DAVM parameter.
     */
    private void init(DAVMServiceClient serviceClient, SharedMessage msg){

        KC501DeviceEx kc501Device = getContext().getKc501Device();
        if(!kc501Device.isRunning()){
            kc501Device.start(); //kc501必须连接running状态下才可进行通讯
            kc501Device.setDataReceiver(this); //kc501数据监听
        }
        if(kc501Device.initDevice(115200)){ //设置波特率

            kc501Device.inikc();
            msg.getHeader().getFixedHeader().setSelectedIndex(ProcessorContext.SELECTED_OK);
            msg.writeBuffer(getContext().getGlobalBuffer());
            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().postMessageToDAVMAutoReset();
        }else{
            msg.getHeader().getFixedHeader().setSelectedIndex(0xfffc);
            msg.writeBuffer(getContext().getGlobalBuffer());
            getContext().getGlobalDavmParameter().setMessageTime(new Date());
            getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
            getContext().postMessageToDAVMAutoReset();
        }
    }

    /**
     * A device that is not running is treated as Unknown. Only DeviceType KC100 and KC501 reach
     * processCommunicate; any other type is answered at once with body {0, 0} and index 0xfffc
     * through sendSharedMessageToDAVM.
     */
    private void communicate(DAVMServiceClient serviceClient, SharedMessage msg){

        KC501DeviceEx kc501Device = getContext().getKc501Device();
        DeviceType deviceType = kc501Device.getDeviceType();
        if(!kc501Device.isRunning()){
            deviceType = DeviceType.Unknown;
        }
        switch (deviceType){
            case KC100:
            case KC501:
                processCommunicate(serviceClient, msg);
                break;
            default:
                msg.getHeader().getFixedHeader().setSelectedIndex(0xfffc);
                msg.setBody(new byte[] { 0, 0 });
                sendSharedMessageToDAVM(msg);
                break;
        }
    }

    /**
     * Reads a millisecond int from the body and acknowledges with body {0, 0} before widening it,
     * so the logged value is the requested one; e.g. 15000 becomes 60000, while 5000 and 90000 are
     * kept as sent.
     */
    private void setTimeout(DAVMServiceClient serviceClient, SharedMessage msg){


        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msg.getBody(), msg.getBodyIndex());
        int toutMs = finder.nextInt();
        lastTimeout = toutMs;
        msg.setBody(new byte[]{ 0, 0 });
        msg.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
        Log.d(TAG, "current timeout:"+lastTimeout);
        if(lastTimeout >= 10000 && lastTimeout<=60000){//超时时间在10s~60s之间时统一设为60s
            lastTimeout = 60000;
        }
    }

    /**
     * Logs the first length bytes of msg as two upper-case hex digits and a space each; length
     * must not exceed msg.length, and nothing is logged for a null or empty array.
     */
    private static void logs(String tag, byte[] msg, int length){
        if(msg!=null && msg.length>0){
            StringBuilder builder = new StringBuilder(msg.length * 3);
            for(int i = 0; i < length; ++i){
                builder.append(String.format("%02X ", msg[i]&0xff));
            }

            Log.d(tag, builder.toString());
        }
    }

    /**
     * Writes the payload, then polls the device's buffered reader into recvBuff until the parser
     * reports the last frame in the buffer as complete or lastTimeout elapses. On success the body
     * is that frame, packageSize bytes from its 0x80 marker converted by convertCBinary, with
     * SELECTED_OK; on timeout it is {0, 0} with 0xfffc.
     */
    private  void processCommunicate(DAVMServiceClient serviceClient, SharedMessage msg){

        KC501DeviceEx kc501Device = getContext().getKc501Device();
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msg.getBody(), msg.getBodyIndex());
        // The payload is a binary array in the request body; when it is null or empty nothing is
        // written, but the loop still waits for a reply.
        byte[] bytes = finder.nextArray();
        if(bytes!=null && bytes.length>0){
            if(!kc501Device.write(bytes, 0, bytes.length)){
                Log.d(TAG, "数据写入失败...");
            }
        }

        KC501MessageFeature messageFeature = null;

        // The timeout is measured from after the write and compared with lastTimeout at the top of
        // each pass.
        long currentMillis = System.currentTimeMillis();
        boolean sucFlag = false;
        while (true){
            if(System.currentTimeMillis()-currentMillis > lastTimeout){
                Log.d(TAG, "read timeout.");
                // Bytes of an unfinished frame are dropped, so the next exchange starts empty.
                synchronized (bufLock) {
                    writeIndex = 0;
                }
                break;
            }
            try {
                synchronized (bufLock) {
                    UsbDataBufferedReaderEx usbDataBufferedReader = kc501Device.getUsbDataBufferedReader();
                    // Reads into the free space after writeIndex, so bytes already appended by the
                    // USB callback stay ahead of the new ones; the lock keeps the callback out
                    // between this read and the index update.
                    int len = usbDataBufferedReader.read(recvBuff, writeIndex, recvBuff.length - writeIndex);
                    if(len>0){//有数据从缓冲中读走，将数据分析与缓冲中
                        writeIndex += len;
                        List<KC501MessageFeature> messageFeatures;
                        Log.d(TAG, "this.writeIndex=" + writeIndex);
                        if(kc501Device.getDeviceType() == DeviceType.KC501){
                            // The whole buffer from index 0 is parsed again on each pass, so a
                            // frame split over several reads is recognised once its last byte
                            // arrives.
                            messageFeatures = parseKC501Messages(recvBuff, 0, writeIndex);
                        }else{
                            // The sent payload is passed so that only frames carrying its PID
                            // bytes count as replies.
                            messageFeatures = parseKC100Messages(bytes, recvBuff, 0, writeIndex);
                        }

                        // Only the last frame decides: earlier complete frames in the same buffer
                        // are passed over, and an incomplete last frame keeps the loop reading.
                        if(messageFeatures !=null && messageFeatures.size()>0){//取最后一个包判断是否已收完整
                            KC501MessageFeature lastFeature = messageFeatures.get(messageFeatures.size() - 1);
                            if(lastFeature.isFull){
                                messageFeature = lastFeature;
                                sucFlag = true;
                                if(kc501Device.getDeviceType() == DeviceType.KC501){
                                    int i = recvBuff[messageFeature.startIndex+1];
                                    int j = recvBuff[messageFeature.startIndex+2];
                                }else{
                                    int i = recvBuff[messageFeature.startIndex+3];
                                    int j = recvBuff[messageFeature.startIndex+4];
                                }
                                // writeIndex is cleared while recvBuff still holds the frame; the
                                // reply below copies it from messageFeature.startIndex.
                                writeIndex = 0;//复位
                                break;
                            }else{
                                Log.d(TAG, "continue receive,current size:"+(writeIndex - lastFeature.startIndex)+",packsize:"+lastFeature.packageSize+".");
                                continue;
                            }
                        }else{
                            // No frame found, such as bytes without a 0x80 marker: everything
                            // buffered is discarded.
                            writeIndex = 0;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if(sucFlag){
            msg.getHeader().getFixedHeader().setSelectedIndex(ProcessorContext.SELECTED_OK);
            msg.setBody(ByteUtils.convertCBinary(recvBuff, messageFeature.startIndex, messageFeature.packageSize));
        }else{
            msg.getHeader().getFixedHeader().setSelectedIndex(0xfffc);
            msg.setBody(new byte[] { 0, 0 });
        }
        // Both outcomes are serialised into the global buffer, copied with a timestamp into the
        // global DAVM parameter and posted.
        msg.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageTime(new Date());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
    }

    /**
     * Scans data[offset, offset + len) for 0x80 markers and returns the frames found in order,
     * stopping at the first incomplete one. The 12-bit length counts the 3-byte header, so 80 00
     * 06 needs three data bytes to be full; with one data byte received, remainSize is 6 - (1 + 3)
     * = 2. Lengths below 3 are skipped and scanning resumes after the length bytes.
     */
    private List<KC501MessageFeature> parseKC501Messages(byte[] data, int offset, int len){
        List<KC501MessageFeature> messageFeatures = new ArrayList<>();
        //KC501报文格式 80 + 两字节长度(低12位有效，含包头3字节) + 数据
        for(int i=0; i<len;){
            if((data[offset + i]&0xff)==0x80){ //找到包
                i++;

                if(len-i<2){//包头都还没收完
                    KC501MessageFeature messageFeature = new KC501MessageFeature();
                    messageFeature.isFull = false;
                    messageFeature.packageSize = -1;
                    messageFeature.startIndex = offset + i - 1;
                    messageFeature.remainSize = -1;
                    messageFeatures.add(messageFeature);
                    break;
                }else{//包头都收完了
                    // Big-endian length; e.g. bytes 10 06 give 0x1006, which the mask below
                    // reduces to 6.
                    int packageSize = ((data[offset + i]&0xff)<<8)|(data[offset + i + 1]&0xff);
                    packageSize &= 0xfff;//高四位无用
                    i += 2;

                    if (packageSize < 3) {//长度不足包头大小，不是有效包
                        continue;
                    }

                    if (len - i >= packageSize - 3) {//后续剩余可接收的数据超大于整个包数据段的大小
                        KC501MessageFeature messageFeature = new KC501MessageFeature();
                        messageFeature.isFull = true;
                        messageFeature.packageSize = packageSize;
                        messageFeature.startIndex = offset + i - 3;
                        messageFeature.remainSize = 0;
                        messageFeatures.add(messageFeature);
                        i += (packageSize - 3);//直接跳过这个包
                        continue;
                    }else{
                        KC501MessageFeature messageFeature = new KC501MessageFeature();
                        messageFeature.isFull = false;
                        messageFeature.packageSize = packageSize;
                        messageFeature.startIndex = offset + i - 3;
                        messageFeature.remainSize = packageSize - (len - i + 3);
                        messageFeatures.add(messageFeature);
                        break;
                    }
                }
            }else{
                i++;
            }
        }
        return messageFeatures;
    }

    /**
     * Scans for 0x80 followed by the sent payload's PID bytes in swapped order, send[2] then
     * send[1]; a marker with other PIDs is skipped together with those two bytes. The 2-byte
     * big-endian length counts only the data, which one more byte follows, so a frame spans length
     * + 6 bytes. E.g. length 4 needs 5 bytes after the length field and gives packageSize 10; with
     * 3 received, remainSize is 4 + 1 - 3 = 2. send must hold at least three bytes.
     */
    private List<KC501MessageFeature> parseKC100Messages(byte[] send, byte[] data, int offset, int len){
        List<KC501MessageFeature> messageFeatures = new ArrayList<>();
        //报文格式 80 PIDS PIDL 两字节长度 数据 + 1字节
        for(int i=0; i<len;){
            if((data[offset + i]&0xff) == 0x80){ //找到包
                i++;
                if(len-i<2) {//包头都还没收完
                    KC501MessageFeature messageFeature = new KC501MessageFeature();
                    messageFeature.isFull = false;
                    messageFeature.packageSize = -1;
                    messageFeature.startIndex = offset + i - 1;
                    messageFeature.remainSize = -1;
                    messageFeatures.add(messageFeature);
                    break;
                }else{
                    if ((data[offset + i]&0xff) == (send[2]&0xff) && (data[offset + i + 1]&0xff) == (send[1]&0xff)) {//PID与发送的一致
                        i += 2;//跳过PIDS PIDL

                        if(len-i<2){//数据长度都没收完
                            KC501MessageFeature messageFeature = new KC501MessageFeature();
                            messageFeature.isFull = false;
                            messageFeature.packageSize = -1;
                            // i has moved past the marker and both PID bytes, so i - 3 is the
                            // marker.
                            messageFeature.startIndex = offset + i - 3;
                            messageFeature.remainSize = -1;
                            messageFeatures.add(messageFeature);
                            break;
                        }else {//数据长度收完了
                            int packageSize = ((data[offset + i]&0xff)<<8)|(data[offset + i + 1]&0xff);
                            i += 2;

                            if (len - i >= packageSize + 1) {//后续剩余可接收的数据超大于整个包数据段的大小
                                KC501MessageFeature messageFeature = new KC501MessageFeature();
                                messageFeature.isFull = true;
                                messageFeature.packageSize = packageSize + 5 + 1;
                                // i has moved past marker, PIDs and length, so i - 5 is the
                                // marker.
                                messageFeature.startIndex = offset + i - 5;
                                messageFeature.remainSize = 0;
                                messageFeatures.add(messageFeature);
                                i += (packageSize + 1);//直接跳过这个包
                                continue;
                            } else {
                                KC501MessageFeature messageFeature = new KC501MessageFeature();
                                messageFeature.isFull = false;
                                messageFeature.packageSize = packageSize + 5 + 1;
                                messageFeature.startIndex = offset + i - 5;
                                messageFeature.remainSize = packageSize + 1 - (len - i);
                                messageFeatures.add(messageFeature);
                                break;
                            }
                        }
                    }else{//不是自已发的PID
                        i += 2;
                    }
                }
            }else{
                i++;
            }
        }
        return messageFeatures;
    }
}
