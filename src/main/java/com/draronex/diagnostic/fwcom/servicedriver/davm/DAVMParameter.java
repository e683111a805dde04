package com.draronex.diagnostic.fwcom.servicedriver.davm;

import java.util.Date;

/**
 * A request to the DAVM: the answer to the message the engine waits on, laid out as SharedMessage.writeBuffer
 * writes it (packet type, flag, selected index, body length, body).
 */
public class DAVMParameter {
    private byte[] messageContent;
    private Date messageTime;

    public byte[] getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(byte[] messageContent) {
        this.messageContent = messageContent;
    }

    public Date getMessageTime() {
        return messageTime;
    }

    public void setMessageTime(Date messageTime) {
        this.messageTime = messageTime;
    }

    /**
     * Empties the parameter for the next request.
     */
    public void reset() {
        messageContent = null;
        messageTime = null;
    }
}
