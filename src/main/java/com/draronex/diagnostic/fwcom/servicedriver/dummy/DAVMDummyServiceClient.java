package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.diagnostic.fwcom.servicedriver.ClientBaseImpl;
import com.draronex.diagnostic.fwcom.servicedriver.IServiceClientListener;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMNotification;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMParameter;
import com.draronex.diagnostic.fwcom.servicedriver.davm.DAVMServiceClient;
import com.draronex.legacycore.SharedMessage;

/**
 * The DAVM run inside the app process, for devices without the vendor's DAVM service: it drives the same native
 * engine through its own DAVMServiceClient and hands the engine's notifications to its listeners as
 * DummyDAVMNotification, on the engine's notification thread.
 */
public class DAVMDummyServiceClient extends DummyClientBaseImpl implements IServiceClientListener {
    private final DAVMServiceClient engine = new DAVMServiceClient();

    public DAVMDummyServiceClient() {
        super("DAVMDummyServiceClient");
    }

    @Override
    protected boolean onConnect() {
        engine.addListener(this);
        return engine.connect();
    }

    @Override
    protected void onDisconnect() {
        engine.disconnect();
        engine.removeListener(this);
    }

    /**
     * See DAVMServiceClient.start.
     */
    public boolean start(String dir, String assembly, byte[] startParameter) {
        return connect() && engine.start(dir, assembly, startParameter);
    }

    public boolean isRunning() {
        return engine.isRunning();
    }

    /**
     * Answers the message the program waits on; false when none waits.
     */
    public boolean invoke(DAVMParameter request) {
        return engine.invoke(request);
    }

    public SharedMessage getPendingMessage() {
        return engine.getPendingMessage();
    }

    public boolean control(String command, Object argument) {
        return engine.control(command, argument);
    }

    public void stop(boolean force) {
        engine.stop(force);
    }

    @Override
    public void onServiceConnected(ClientBaseImpl<?, ?> client) {
    }

    @Override
    public void onServiceDisconnected(ClientBaseImpl<?, ?> client) {
    }

    @Override
    public void onServiceResult(ClientBaseImpl<?, ?> client, ServiceInvokeNotification notification) {
        if (!(notification instanceof DAVMNotification)) {
            return;
        }
        DAVMNotification source = (DAVMNotification) notification;
        DummyDAVMNotification result = new DummyDAVMNotification();
        result.setServiceName(getName());
        result.setEvent(source.getEvent());
        result.setMessage(source.getMessage());
        postResult(result);
    }
}
