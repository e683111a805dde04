package com.draronex.diagnostic.fwcom.servicedriver.dummy;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * A notification of the in-process (dummy) DAVM service to its client, handed with the message it
 * carries to the diagnosis processors (DiagnosisProcessor.processDummy).
 */
public class DummyDAVMNotification extends ServiceInvokeNotification {
}
