package com.draronex.appcore.battery;

/**
 * Told the battery level and charging state whenever one of them changes.
 */
public interface IElectricQuantityListion {
    void onCallBackBattery(BatteryEntity entity);
}
