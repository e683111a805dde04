/*
 * Base class for diagnosis processors, each tagged with a ptType. enter makes a processor alive
 * and exit makes it inactive. While it is alive, it takes service messages through process or
 * processDummy and user input through userInput. All three entry points hold one lock and drop
 * their work while the processor is not alive, so calls made through them to onProcess,
 * onProcessDummy and onUserInput run one at a time. UserInput wraps a key and string parameters,
 * and its key can be consumed once. Static helpers build zero-terminated byte bodies in a
 * culture's charset, and protected helpers send output through the shared objects of
 * ProcessorContext.
 */
package com.draronex.appcore.diagnosis;

import android.text.TextUtils;
import android.util.Log;

import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DAVMDummyServiceClient;
import com.draronex.diagnostic.fwcom.servicedriver.dummy.DummyDAVMNotification;
import com.draronex.legacycore.SharedMessage;

import io.netty.buffer.ByteBufUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DiagnosisProcessor {
    public static class UserInput
    {
        /**
         * Sentinel key that marks an input as already consumed. isValid checks for it.
         */
        public static final int INVALID_INPUT = -1987;

        public UserInput(int key, String[] parameters){
            this.key = key;
            this.parameters = parameters;
            syncRoot = new Object();
            ptType = -1;
        }

        /**
         * The two-argument constructor leaves ptType at -1, and this one overrides that value.
         */
        public UserInput(int ptType, int key, String[] parameters){
            this(key, parameters);
            this.ptType = ptType;
        }

        public int getPtType() {
            return ptType;
        }

        public void setPtType(int ptType) {
            this.ptType = ptType;
        }

        public int getKey() {
            return key;
        }

        public String[] getParameters() {
            return parameters;
        }

        /**
         * Returns null for null or empty parameters. A non-numeric entry makes Integer.valueOf
         * throw NumberFormatException to the caller.
         */
        public int[] getIntParameters() {
            if (parameters == null || parameters.length == 0){
                return null;
            }
            int[] result = new int[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                result[i] = Integer.valueOf(parameters[i]);
            }
            return result;
        }

        /**
         * Returns the key and replaces it with INVALID_INPUT, so a second call returns -1987 and
         * isValid becomes false.
         */
        public int consume(){
            int rkey = key;
            key = INVALID_INPUT;
            return rkey;
        }

        public boolean isValid(){
            return key != INVALID_INPUT;
        }

        /**
         * A lock object created per input. This class never synchronizes on it itself.
         */
        public Object getSyncRoot(){
            return syncRoot;
        }

        private int key;
        private String[] parameters;
        private Object syncRoot;
        private int ptType;
    }

    private final static String TAG = "Processor";

    protected DiagnosisProcessor(ProcessorContext context, int ptType){
        this.context = context;
        processAndInputSyncroot = new Object();
        this.ptType = ptType;
    }

    public int getPtType() {
        return ptType;
    }

    public boolean isAlive(){
        return alive.get();
    }

    public ProcessorContext getContext(){
        return context;
    }

    /**
     * Does nothing if the processor is already alive, so onEnter runs once per activation. alive
     * is set before onEnter runs, so process and userInput calls made during onEnter are already
     * handled.
     */
    public void enter(int ptType){
        if (isAlive()){
            return;
        }
        alive.set(true);
        onEnter(ptType);
    }

    protected abstract void onEnter(int ptType);

    /**
     * alive is cleared before onExit, so new process and input calls are dropped while onExit
     * runs. A call that already holds the lock finishes first.
     */
    public void exit(int ptType){
        if (!isAlive()){
            return;
        }
        alive.set(false);
        onExit(ptType);
    }

    protected abstract void onExit(int ptType);

    public void process(DAVMServiceClient davm, SharedMessage message, DAVMNotification notification){
        // This is the same lock as processDummy and userInput, so message handling and user input
        // never interleave.
        synchronized (processAndInputSyncroot){
            if (!alive.get()){
                return;
            }
            onProcess(davm, message, notification);
        }

    }

    protected abstract void onProcess(DAVMServiceClient davm, SharedMessage message, DAVMNotification notification);

    public void processDummy(DAVMDummyServiceClient davm, SharedMessage message, DummyDAVMNotification notification){
        synchronized (processAndInputSyncroot){
            if (!alive.get()){
                return;
            }
            onProcessDummy(davm, message, notification);
        }
    }

    protected abstract void onProcessDummy(DAVMDummyServiceClient davm, SharedMessage message, DummyDAVMNotification notification);

    /**
     * The default is a no-op hook. Subclasses override it to react when a diagnostic package
     * starts.
     */
    public void onAppRun(DiagnosticPackageInfo diagnosticPackageInfo) {
    }

    public void onAppExit(DiagnosticPackageInfo diagnosticPackageInfo){

    }

    /**
     * By default no input is intercepted.
     */
    public boolean interceptInput(UserInput input){
        return false;
    }

    public boolean userInput(UserInput input){
        synchronized (processAndInputSyncroot){
            if (!alive.get()){
                Log.d(TAG, "ignored user input:" + input.getKey());
                return false;
            }
            // Only the first parameter is logged, along with the subclass name.
            Log.i(TAG, new StringBuilder().append("user input key:")
                    .append(input.getKey()).append(",").append("value:")
                    .append(input.getParameters() == null || input.getParameters().length <= 0 ? "" : input.getParameters()[0]).append(",").append(getClass().getSimpleName())
                    .toString());
            return onUserInput(input);
        }
    }

    protected abstract boolean onUserInput(UserInput input);

    /**
     * Encodes parameter in the charset that MiscUtils.cultureToCharsetName gives for cultureStr
     * and appends one zero byte. For example, "AB" becomes the three bytes A, B, 0. It returns
     * null for a null or empty parameter or when encoding fails.
     */
    public static byte[] buildCStringBody(String parameter, String cultureStr){
        if (TextUtils.isEmpty(parameter)){
            return null;
        }
        try{
            byte[] data = parameter.getBytes(MiscUtils.cultureToCharsetName(cultureStr));
            byte[] body = new byte[data.length + 1];
            body[body.length-1] = 0;
            System.arraycopy(data, 0, body, 0, data.length);
            return body;
        }
        catch (Exception err){
            err.printStackTrace();
        }
        return null;
    }

    /**
     * Concatenates every parameter as a zero-terminated string. For example, {"A","BC"} becomes
     * the five bytes A, 0, B, C, 0. A null params array or an empty one returns null, and a null
     * entry throws inside the try, which is caught and also returns null.
     */
    public static byte[] buildMessageBody(String[] params, String cultureStr){
        if (params == null || params.length == 0){
            return null;
        }
        try{
            List<byte[]> bodies = new ArrayList<byte[]>();

            int bodyLength = 0;
            for (int i = 0; i < params.length; i++) {
                byte[] data = params[i].getBytes(MiscUtils.cultureToCharsetName(cultureStr));
                byte[] body = new byte[data.length + 1];
                body[body.length - 1] = 0;
                System.arraycopy(data, 0, body, 0, data.length);
                bodies.add(body);
                bodyLength += body.length;
            }
            if (bodies.size() > 0){
                byte[] message = new byte[bodyLength];
                int loc = 0;
                for (int i = 0; i < bodies.size(); i++) {
                    System.arraycopy(bodies.get(i), 0, message, loc, bodies.get(i).length);
                    loc += bodies.get(i).length;
                }
                return message;
            }
            bodies.clear();
            return null;
        }
        catch (Exception err){
            err.printStackTrace();
        }
        return null;
    }

    /**
     * Serializes the message into the context's shared global buffer and copies the readable bytes
     * into the shared DAVM parameter with ByteBufUtil.getBytes, which does not move the reader
     * index, before posting.
     */
    protected void sendSharedMessageToDAVM(SharedMessage message){
        message.writeBuffer(getContext().getGlobalBuffer());
        getContext().getGlobalDavmParameter().setMessageContent(ByteBufUtil.getBytes(getContext().getGlobalBuffer()));
        getContext().postMessageToDAVMAutoReset();
    }

    /**
     * Overwrites the body and code of the single shared diagnostic message before posting it.
     */
    protected void sendDiagnosisMessageToFrontEnd(String body, int messageCode){
        getContext().getGlobalDiagnosticMessage().setBody(body);
        getContext().getGlobalDiagnosticMessage().setCode(messageCode);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    /**
     * Sends a plain info message with an empty title and index 0, under the PT_MESSAGE code.
     */
    protected void notifyDumyInfoMessageToFrontEnd(int flag, String message){
        DiagnosticMessage.MessageMessage infoMessage = new DiagnosticMessage.MessageMessage();
        infoMessage.title = "";
        infoMessage.flag = flag;
        infoMessage.index = 0;
        infoMessage.text = message;
        getContext().getGlobalDiagnosticMessage().setBody(infoMessage.toJsonString());
        getContext().getGlobalDiagnosticMessage().setCode(ProcessorContext.PT_MESSAGE);
        getContext().postDiagnosticMessageToFrontEnd();
    }

    private int ptType;
    private ProcessorContext context;
    private Object processAndInputSyncroot;
    /**
     * Starts false, so every message and input is dropped until enter is called.
     */
    private AtomicBoolean alive = new AtomicBoolean(false);
}
