/*
 * Turns battery-change broadcasts into percentage-and-charging updates for one registered
 * listener. onReceive computes a whole-number percentage and a 0/1 charging flag, drops any
 * broadcast that repeats the last pair sent, and otherwise builds a BatteryEntity, calls
 * saveBatteryState on it and hands it to the listener. An exception anywhere in that path instead
 * sends BatteryEntity.getInstance(), or a new 20 percent, not-charging entity when that is null.
 */
package com.draronex.appcore.battery;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

public class ElectricQuantityReceiver extends BroadcastReceiver {
    /**
     * Last percentage and charging flag sent to the listener; -1 means nothing has been sent yet.
     */
    private int lastMeasure = -1;
    private int lastStatus = -1;
    private IElectricQuantityListion electricQuantityListion;

    /**
     * Swapping listeners does not reset lastMeasure or lastStatus, so a replacement listener hears
     * nothing until the percentage or charging flag changes.
     */
    public void setElectricQuantityListion(IElectricQuantityListion electricQuantityListion) {
        this.electricQuantityListion = electricQuantityListion;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int status = intent.getIntExtra("status", -1);
                int health = intent.getIntExtra("health", -1);

                // Integer division truncates, so level 2 of scale 3 gives 66. A scale of 0 throws
                // ArithmeticException, which goes to the fallback branch below.
                int measure = level * 100 / scale;//得到的当前进度
                // 1 = charging, 0 = not charging
                int charging = status == BatteryManager.BATTERY_STATUS_CHARGING ? 1 : 0;
                if (electricQuantityListion != null) {

                    // lastStatus starts at -1 and charging is only ever 0 or 1, so the first broadcast
                    // after a listener is set always gets through. Nothing is cached while no
                    // listener is set.
                    if (lastMeasure == measure && lastStatus == charging) {
                        return;
                    }
                    lastMeasure = measure;
                    lastStatus = charging;
                    BatteryEntity battery = new BatteryEntity();
                    battery.setMeasure(measure);
                    battery.setStatus(charging);
                    // The entity is saved before the listener receives it.
                    battery.saveBatteryState();
                    electricQuantityListion.onCallBackBattery(battery);
                }
            }
        } catch (Exception ex) {
            //在设备不存在电池信息 返回默认电量信息
            BatteryEntity old = BatteryEntity.getInstance();
            if (old == null) {
                old = new BatteryEntity();
                old.setMeasure(20);
                old.setStatus(0);
            }
            // The fallback is sent on every failure, with no duplicate check and without updating
            // lastMeasure or lastStatus.
            if (electricQuantityListion != null) {
                electricQuantityListion.onCallBackBattery(old);
            }
        }
    }
}
