package com.draronex.appcore.battery;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches the battery (ACTION_BATTERY_CHANGED through ElectricQuantityReceiver) while started and
 * passes each changed reading to its listeners. A listener is held once however often it is added.
 */
public class ElectricQuantityManager implements IElectricQuantityListion {
    private final Context context;
    private final CopyOnWriteArrayList<IElectricQuantityListion> listeners = new CopyOnWriteArrayList<>();
    private ElectricQuantityReceiver receiver;

    public ElectricQuantityManager(Context context) {
        this.context = context;
    }

    public void addEventListener(IElectricQuantityListion listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void removeEventListener(IElectricQuantityListion listener) {
        listeners.remove(listener);
    }

    /**
     * Registers the receiver; the sticky battery broadcast gives the first reading at once. When
     * already started, the last reading is passed again so a listener added since gets it.
     */
    public synchronized void start() {
        if (receiver != null) {
            BatteryEntity last = BatteryEntity.getInstance();
            if (last != null) {
                onCallBackBattery(last);
            }
            return;
        }
        receiver = new ElectricQuantityReceiver();
        receiver.setElectricQuantityListion(this);
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public synchronized void stop() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public void onCallBackBattery(BatteryEntity entity) {
        for (IElectricQuantityListion listener : listeners) {
            listener.onCallBackBattery(entity);
        }
    }
}
