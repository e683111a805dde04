package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.legacycore.SharedMessage;

/**
 * A notification of the in-process (dummy) DAVM service to its client, handed with the message it
 * carries to the diagnosis processors (DiagnosisProcessor.processDummy). The event is one of
 * DAVMNotification's (MESSAGE, STOPPED).
 */
public class DummyDAVMNotification extends ServiceInvokeNotification {
    private String event;
    private transient SharedMessage message;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public SharedMessage getMessage() {
        return message;
    }

    public void setMessage(SharedMessage message) {
        this.message = message;
    }
}
