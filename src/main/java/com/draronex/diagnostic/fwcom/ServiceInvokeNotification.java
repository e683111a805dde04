package com.draronex.diagnostic.fwcom;

import java.io.Serializable;

/**
 * The result or progress of a call to a service: which service, for which client, and the error
 * (code 0 means none).
 */
public class ServiceInvokeNotification implements IClientResource, Serializable {
    private String serviceName;
    private long clientId;
    private int errorCode;
    private String errorText;

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public long getClientId() {
        return clientId;
    }

    @Override
    public void setClientId(long id) {
        this.clientId = id;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
