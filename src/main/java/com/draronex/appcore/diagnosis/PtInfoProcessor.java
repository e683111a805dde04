/*
 * Answers DAVM queries for device and application information. onProcess reads a type byte, skips
 * one byte, takes a binary id and skips a C string, then fills the reply by type: expert mode,
 * hardware model, version name or code, a user version flag, connection kind, ADAS activation,
 * network type or a new-stream flag. Types 0, 6, 7 and 8 reply with raw bytes; the others reply
 * with the C-binary id followed by a C-string value, or a single 0 byte when the value is empty.
 * Type 2 instead posts code 100 to the front end and parks the request until onUserInput receives
 * key 100 with the answer.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;

import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.ByteUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.diagnostic.fwcom.vci.IVCIChannel;
import com.draronex.diagnostic.fwcom.vci.VCIChannelImpl;
import com.draronex.legacycore.SharedMessage;
import com.draronex.settings.AdasProfile;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PtInfoProcessor extends DiagnosisProcessor {

    /**
     * The type 2 request waiting for the front end's answer; a later type 2 request replaces it.
     */
    private SharedMessage lastSharedMessage;
    /**
     * Static, so the value is shared by every instance; type 0 queries return only its low byte.
     */
    private static int mExpertType=0;
    public static void setExpertType(int iType)
    {
        mExpertType=iType;
    }
    public static int getExpertType()
    {
        return mExpertType;
    }
    protected PtInfoProcessor(ProcessorContext context, int type) {
        super(context, type);
    }

    @Override
    protected void onEnter(int oldType) {

    }

    @Override
    protected void onExit(int newType) {

    }

    @Override
    protected void onProcess(DAVMServiceClient serviceClient, SharedMessage msg, DAVMNotification notification) {
        ByteUtils.Finder finder = new ByteUtils.Finder();
        finder.setSource(msg.getBody(), msg.getBodyIndex());
        try {
            // Body read in order: type byte, one ignored byte, binary id, and a UTF-8 C string
            // read only to advance the finder.
            byte type = finder.nextByte();
            finder.nextByte();
            byte[] vehicleId = finder.nextArray();
            finder.nextCString("UTF-8");
            // Defaults to "1", so type 4 answers 1 when getSupportKC501 is null or false.
            String value = "1";
            byte[] result = null;
            switch (type){
                case 0: //专家模式配置
                    // {0, 1} followed by the expert type's low byte twice, e.g. {0, 1, 3, 3} for
                    // expert type 3.
                    result = new byte[]{0, 1, (byte) getExpertType(), (byte) getExpertType()};
                    value = "";
                    break;
                case 1 ://硬件型号，非G2型号转为大写
                    // Devices of type Wild report the application model, all others the device
                    // model.
                    value = DeviceCompat.getDeviceType(getContext().getContext()) == DeviceCompat.DeviceType.Wild ? DeviceCompat.getApplicationModel(getContext().getContext()) :  DeviceCompat.getModel(getContext().getContext());
                    if("EDU91".equals(value)){ //教育版型号EDU91上报为E2
                        value = "E2";
                    }
                    if(!value.contains("G2")) {
                        value = value.toUpperCase();
                    }
                    break;
                case 2 ://车系车型匹配 车辆型号变更
                    getContext().getGlobalDiagnosticMessage().setBody("");
                    getContext().getGlobalDiagnosticMessage().setCode(100);
                    getContext().postDiagnosticMessageToFrontEnd();
                    lastSharedMessage = msg;
                    return;
                case 3: //软件版本
                    value = getContext().getCurrentPackage().getVersionName();
                    break;
                case 9: //软件版本号
                    value = AppUtils.getVersionCode(getContext().getContext())+"";
                    break;
                case 4: //用户版本配置
                    // Answers 0 only for a model with the given prefix whose account was created
                    // before the cutoff; without a session or a creation time the current time is
                    // compared, which is not before the cutoff, so the answer is 1.
                    Boolean supportKC501 = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportKC501();
                    if(supportKC501 != null && supportKC501) {
                        String model = getContext().getApplicationSettings().getUserProfile().getModel();
                        Boolean I80PADVersion = false;
                        // A null model throws here, and the outer catch then sends no reply.
                        I80PADVersion = model.toUpperCase().startsWith("I80PAD");
                        OperatingResult res = getContext().getApplicationContext().getSessionManager().getCurrentSession();
                        Date registerTime = new Date();
                        if (res != null){
                            LoginServiceResult loginServiceResult = (LoginServiceResult)res.Result;
                            if (loginServiceResult != null && loginServiceResult.CreateTime != null){
                                registerTime = loginServiceResult.CreateTime;
                            }
                        }
                        Date boundTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2019-04-30 00:00:01");
                        Boolean lessBoundtTime =registerTime.compareTo(boundTime) < 0 ;
                        if (I80PADVersion && lessBoundtTime) {//I80PAD型号且注册时间早于分界时间
                            value = "0";
                        } else {
                            value = "1";
                        }
                    }
                    break;
                case 5://用户服务端诊断连接方式配置
                    // Type 5 answers through the id field: one byte, 1 for a TTY or USB channel
                    // and 0 otherwise, followed by a single 0 byte because the value is empty.
                    vehicleId = new byte[1];
                    IVCIChannel channel =  getContext().getVci().getChannel();
                    if(null != channel && (channel.getChannelType() == VCIChannelImpl.TYPE_TTY || channel.getChannelType() == VCIChannelImpl.TYPE_USB)) {
                        vehicleId[0] = 0x01;
                    }
                    else {
                        vehicleId[0] = 0x00;
                    }
                    value = "";
                    break;
                case 6://ADAS激活信息
                    AdasProfile adasProfile = getContext().getApplicationContext().getAdasManager().getAdasActivationStatus();
                    if(adasProfile != null ){
                        result = new byte[1];
                        result[0] = (byte)(adasProfile.isActivate() ? 1 :0);
                    }else{
                        result = new byte[]{0};
                    }
                    value = "";
                    break;
                case 7://获取网络类型
                    // Only the low byte of the network port type is sent.
                    result = new byte[]{(byte) getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getNetportType()};
                    value = "";
                    break;
                case 8://是否使用新流程 True or false;
                    Boolean supportNewStream = getContext().getApplicationContext().getEnvironmentBuilder().getEnvironment().getSettings().getModelProfile().getSupportNewStream();
                    result = new byte[1];
                    result[0] = (byte) ((supportNewStream != null && supportNewStream) ? 0x01 : 0x00);
                    value = "";
                    break;
                default:
                    value = "";
                    break;

            }
            // Every type not listed here, unknown ones included, is built as id plus value; an
            // unknown type therefore replies with the echoed id and a single 0 byte.
            if(type !=0 && 6 != type && 7 != type && 8 != type) {

                byte[] idBytes = ByteUtils.convertCBinary(vehicleId);
                if(!TextUtils.isEmpty(value)){
                    byte[] valueBytes = ByteUtils.convertCStringBytes(value);
                    result = new byte[idBytes.length + valueBytes.length];
                    System.arraycopy(idBytes, 0, result, 0, idBytes.length);
                    System.arraycopy(valueBytes, 0, result, idBytes.length + 0, valueBytes.length);
                }else{
                    result = new byte[idBytes.length + 1];
                    System.arraycopy(idBytes, 0, result, 0, idBytes.length);
                    result[idBytes.length + 0] = (byte)0;
                }
            }

            msg.setBody(result);
            msg.getHeader().getFixedHeader().setSelectedIndex(ProcessorContext.SELECTED_OK);
            sendSharedMessageToDAVM(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dummy requests take the same path; onProcess reads neither the client nor the notification.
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
        if(input.getKey() == 100 && lastSharedMessage != null){
            // Answers the parked type 2 request with an empty binary id followed by the first
            // parameter as a C string. If encoding fails, only the id is sent. Without a parked
            // request the key is not handled.
            byte[] idBytes = ByteUtils.convertCBinary(new byte[0]);
            byte[] valueBytes = new byte[0];
            try {
                // Only the first parameter of the input is used as the answer.
                valueBytes = ByteUtils.convertCStringBytes(input.getParameters()[0]);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] result = new byte[idBytes.length + valueBytes.length];
            System.arraycopy(idBytes, 0, result, 0, idBytes.length);
            System.arraycopy(valueBytes, 0, result, idBytes.length + 0, valueBytes.length);

            lastSharedMessage.setBody(result);
            lastSharedMessage.getHeader().getFixedHeader().setSelectedIndex(ProcessorContext.SELECTED_OK);
            sendSharedMessageToDAVM(lastSharedMessage);
            // Cleared so a repeated key 100 is no longer handled and the parked request is
            // answered once.
            lastSharedMessage = null;
            return true;
        }
        return false;
    }
}
