package com.draronex.diagnostic.fwcom.servicedriver.davm;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;
import com.draronex.legacycore.SharedMessage;

/**
 * What the DAVM reports to its client: a message of the diagnosis program that waits for its answer (MESSAGE),
 * or the end of the program (STOPPED).
 */
public class DAVMNotification extends ServiceInvokeNotification {
    public static final String MESSAGE = "MESSAGE";
    public static final String STOPPED = "STOPPED";

    private String event;
    private transient SharedMessage message;

    public DAVMNotification(String event, SharedMessage message) {
        this.event = event;
        this.message = message;
    }

    public String getEvent() {
        return event;
    }

    public SharedMessage getMessage() {
        return message;
    }
}
