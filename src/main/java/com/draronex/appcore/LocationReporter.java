/*
 * Keeps the device's latest position as GeoPosition JSON and reports every attempt to the listener
 * as success or failure. onStart posts a single read to the schedule handler. handleMessage takes
 * the newest last known fix of the enabled providers and registers for updates on each provider,
 * delivered on that handler's looper, so each later fix reaches report on the same thread. onStop
 * unregisters those updates.
 */
package com.draronex.appcore;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.common.GeoPosition;
import com.draronex.diagnostic.fwcom.ScheduleMachine;

import java.util.List;
import java.util.Locale;

/**
 * Keeps the device's last position (for diagnostic reports and the page) from Android's location
 * providers while started: the best last known fix at start, then updates. Every update is
 * reported to the listener. Without location permission nothing is found.
 */
public class LocationReporter extends ScheduleMachine implements LocationListener {
    private static final int MSG_READ_LAST = 1;
    /**
     * Updates come at most about once a minute and only after a move of 50 metres.
     */
    private static final long MIN_TIME_MS = 60 * 1000;
    private static final float MIN_DISTANCE_M = 50;

    public interface ILocationReporterListener {
        void onReportLocationCompleted(boolean success);
    }

    private final Context context;
    private final ILocationReporterListener listener;
    private volatile String lastPositionData;

    public LocationReporter(Context context, ILocationReporterListener listener) {
        super("LocationReporter");
        this.context = context;
        this.listener = listener;
    }

    /** The last position as GeoPosition JSON, or null when none is known. */
    public String getLastPositionData() {
        return lastPositionData;
    }

    @Override
    protected void onStart() {
        getScheduleHandler().sendEmptyMessage(MSG_READ_LAST);
    }

    @Override
    protected void onStop() {
        LocationManager lm = locationManager();
        if (lm != null) {
            lm.removeUpdates(this);
        }
    }

    @Override
    protected void handleMessage(Message msg) {
        if (msg.what != MSG_READ_LAST) {
            return;
        }
        LocationManager lm = locationManager();
        Location best = null;
        // Without the location service the listener is told of a failure and no position is
        // stored.
        if (lm == null) {
            report(null);
            return;
        }
        try {
            for (String provider : lm.getProviders(true)) {
                Location l = lm.getLastKnownLocation(provider);
                // The newest fix by getTime across the enabled providers wins; for example, a
                // network fix 10 s old beats a GPS fix 5 min old.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
                // Registering on the schedule looper makes onLocationChanged run on the schedule
                // thread.
                lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, getScheduleHandler().getLooper());
            }
        } catch (SecurityException e) {
            Log.w("LocationReporter", "no location permission");
        }
        report(best);
    }

    @Override
    public void onLocationChanged(Location location) {
        report(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void report(Location location) {
        // A null location reports failure and leaves the previous position in place, so
        // getLastPositionData can still return an older fix.
        if (location != null) {
            GeoPosition pos = new GeoPosition();
            pos.Latitude = location.getLatitude();
            pos.Longitude = location.getLongitude();
            describe(pos);
            lastPositionData = JSON.toJSONString(pos);
        }
        if (listener != null) {
            listener.onReportLocationCompleted(location != null);
        }
    }

    /** Fills the address names from the platform geocoder where one is present. */
    private void describe(GeoPosition pos) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            // getFromLocation runs on the calling thread, here the schedule thread. A failure
            // leaves the address names empty, but the coordinates are still stored.
            List<Address> found = new Geocoder(context, Locale.getDefault()).getFromLocation(pos.Latitude, pos.Longitude, 1);
            if (found != null && !found.isEmpty()) {
                Address a = found.get(0);
                pos.Address = a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null;
                pos.AoiName = a.getSubLocality();
                pos.PoiName = a.getFeatureName();
            }
        } catch (Exception e) {
            Log.w("LocationReporter", "no address for the position: " + e.getMessage());
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }
}
