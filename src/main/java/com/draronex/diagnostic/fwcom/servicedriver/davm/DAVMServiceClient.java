package com.draronex.diagnostic.fwcom.servicedriver.davm;

import android.util.Log;

import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.legacycore.SharedMessage;
import com.ralmezo.platform.DiagnosisNativeCallback;
import com.ralmezo.platform.MyExport;
import com.ralmezo.platform.MyExportEnvironment;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Client of the DAVM, the diagnosis engine of the native library (MyExport): it loads a package's diagnosis
 * program and talks to it over the library's message board. The program puts one message at a time on the board
 * (packet type, flag, selected index, one binary item = the body; state 1 while it waits) and tells Java through
 * the environment's onNativeMessagePrepared; the client reads it and posts it as a MESSAGE notification. The
 * answer (invoke) is written on the board the same way and handed over with afterDiagUpdate. The environment of
 * MyExport (set by LegacyVCIDevice) must exist before connecting.
 */
public class DAVMServiceClient extends ClientBaseImpl<DAVMParameter, DAVMNotification> implements DiagnosisNativeCallback {
    private static final String TAG = "DAVMServiceClient";
    /** Board state of a message of the program that waits for its answer. */
    private static final char STATE_WAITING = 1;
    /** Selected index of the answer "back". */
    public static final int SELECTED_BACK = 0xfffe;
    /** Link speed of the VCI outside a VDI fast-speed session. */
    private static final int NORMAL_COMM_SPEED = 115200;

    private final Object syncRoot = new Object();
    private MyExportEnvironment environment;
    private SharedMessage pendingMessage;
    private int lastIndex;
    private volatile boolean running;
    /** A program of this client was loaded and has not been stopped. */
    private volatile boolean loaded;
    /** Per unload this client asked for, in order: whether its end is to be posted. */
    private final Queue<Boolean> closes = new ConcurrentLinkedQueue<Boolean>();

    public DAVMServiceClient() {
        super("DAVMServiceClient");
    }

    @Override
    protected boolean onConnect() {
        environment = MyExport.getEnvironment();
        if (environment == null) {
            Log.e(TAG, "the native environment is not set up");
            return false;
        }
        environment.addCallback(this);
        return true;
    }

    @Override
    protected void onDisconnect() {
        stop(false);
        if (environment != null) {
            environment.removeCallback(this);
        }
    }

    /**
     * Loads the diagnosis program of a package and hands it the start-parameter block.
     *
     * @param dir      the folder of the program
     * @param assembly the program file (the package's entry assembly)
     */
    public boolean start(String dir, String assembly, byte[] startParameter) {
        if (!connect()) {
            return false;
        }
        synchronized (syncRoot) {
            pendingMessage = null;
            environment.setExecutablePackageAssembly(assembly);
            MyExport.shareInit((char) 0);
            MyExport.shareAddBinary(startParameter == null ? new byte[0] : startParameter);
            running = MyExport.loadDynamic(dir);
            loaded = running;
        }
        return running;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Unloads the diagnosis program.
     *
     * @param force true: stops a program that may still run, and its end is posted as a STOPPED notification;
     *              false: unloads a program that has ended (sent PT_END), nothing is posted
     */
    public void stop(boolean force) {
        synchronized (syncRoot) {
            if (!running && !force) {
                return;
            }
            running = false;
            pendingMessage = null;
            closes.add(force && loaded);
            loaded = false;
        }
        MyExport.closeDynamicLibrary();
    }

    /**
     * Engine commands: STOP_LOW_LINK_DATA_LOG ends the engine's communication log, STOP_VDI_SPEED puts the link
     * back to its normal speed.
     *
     * @return false for an unknown command or when the engine refused it
     */
    public boolean control(String command, Object argument) {
        if ("STOP_LOW_LINK_DATA_LOG".equals(command)) {
            MyExport.endLog();
            return true;
        }
        if ("STOP_VDI_SPEED".equals(command)) {
            return MyExport.shareSwtichCommSpeed(NORMAL_COMM_SPEED);
        }
        Log.w(TAG, "unknown control command " + command);
        return false;
    }

    /**
     * The message the program waits on, or null.
     */
    public SharedMessage getPendingMessage() {
        synchronized (syncRoot) {
            return pendingMessage;
        }
    }

    /**
     * Answers the waiting message with the request's content.
     *
     * @return false when no message waits or the content is no message
     */
    @Override
    protected boolean onInvoke(DAVMParameter request) {
        byte[] content = request == null ? null : request.getMessageContent();
        if (content == null || content.length < 8) {
            return false;
        }
        ByteBuffer in = ByteBuffer.wrap(content);
        int type = in.get() & 0xff;
        int flag = in.get() & 0xff;
        int selected = in.getShort() & 0xffff;
        int length = in.getInt();
        if (length < 0 || length > in.remaining()) {
            return false;
        }
        byte[] body = new byte[length];
        in.get(body);
        synchronized (syncRoot) {
            if (pendingMessage == null || !running) {
                return false;
            }
            pendingMessage = null;
            MyExport.shareInit((char) type);
            MyExport.shareSetFlag((char) flag);
            MyExport.shareSetSel(selected);
            MyExport.shareAddBinary(body);
            MyExport.afterDiagUpdate();
        }
        return true;
    }

    @Override
    public void onNativeMessagePrepared() {
        SharedMessage message;
        synchronized (syncRoot) {
            if (!running || MyExport.shareGetState() != STATE_WAITING || MyExport.shareGetIndex() == lastIndex) {
                return;
            }
            lastIndex = MyExport.shareGetIndex();
            SharedMessage.FixedHeader header = new SharedMessage.FixedHeader(MyExport.shareGetType(),
                    MyExport.shareGetFlag(), MyExport.shareGetSel() & 0xffff);
            MyExport.shareResetPtr();
            message = new SharedMessage(header, MyExport.shareGetBinary(), 0);
            pendingMessage = message;
        }
        post(DAVMNotification.MESSAGE, message);
    }

    @Override
    public void onCloseDynamicLibraryCompleted() {
        Boolean notify = closes.poll();
        if (notify != null && notify) {
            post(DAVMNotification.STOPPED, null);
        }
    }

    @Override
    public void onVCIFirmwareUpgradeProgressChanged(int progress) {
    }

    @Override
    public void onZooFirmwareUpgradeProgressChanged(int progress) {
    }

    private void post(String event, SharedMessage message) {
        DAVMNotification notification = new DAVMNotification(event, message);
        notification.setServiceName(getName());
        notification.setClientId(getClientId());
        getNotificationQueue().enqueue(notification);
    }
}
