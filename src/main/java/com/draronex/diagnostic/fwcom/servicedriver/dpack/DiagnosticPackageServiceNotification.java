package com.draronex.diagnostic.fwcom.servicedriver.dpack;

import com.draronex.diagnostic.fwcom.ServiceInvokeNotification;

/**
 * The result of a call to the diagnostic package service (error code 0 means none).
 */
public class DiagnosticPackageServiceNotification extends ServiceInvokeNotification {
}
