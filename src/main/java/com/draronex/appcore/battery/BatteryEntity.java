package com.draronex.appcore.battery;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;

/**
 * A battery reading: the level in percent and the charging state (1 charging, 0 not). The last
 * saved reading stays available through getInstance().
 */
public class BatteryEntity implements Serializable {
    private static volatile BatteryEntity last;

    private int measure;
    private int status;

    /** The reading saved last, or null before the first. */
    public static BatteryEntity getInstance() {
        return last;
    }

    public void saveBatteryState() {
        last = this;
    }

    public int getMeasure() {
        return measure;
    }

    public void setMeasure(int measure) {
        this.measure = measure;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
