package com.peldatix.vinscan;

/**
 * Receives the VIN scan events that VinScanner relays from the native scanner.
 */
public interface IVinScanNotify {

    void onVinScanBegin();

    /**
     * vin is the vehicle's VIN, empty when the scan found none.
     */
    void onVinScanEnd(String vin);
}
