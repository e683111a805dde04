package com.draronex.appcore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.draronex.appcore.database.DatabaseManager;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;

/**
 * Trial runs of a device that is not activated, counted in main.db's try_out table: one row per
 * package plus the row ANY_DIAGNOSIS_PACKAGE for all runs. Once that total reaches the model
 * profile's allowance (ModelProfile.getTryoutTimes()), further runs are refused until the device
 * is activated.
 */
public class TryoutManager extends DatabaseManager {
    public static final String ANY_DIAGNOSIS_PACKAGE = "ANY_DIAGNOSIS_PACKAGE";

    private final Context context;

    public TryoutManager(Context context) {
        super(context);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** Runs counted for id (a package id or ANY_DIAGNOSIS_PACKAGE); 0 when none. */
    public int getTryoutTimes(String id) {
        return getTryoutTimes(getApplicationDatabase().getReadableDatabase(), id);
    }

    /** Trial runs the model allows a device that is not activated; 0 when the profile sets none. */
    private int getAllowedTimes() {
        Integer times = ApplicationSettings.getInstance(context).getModelProfile().getTryoutTimes();
        return times == null || times < 0 ? 0 : times;
    }

    /**
     * Called before a package is run. An activated device always may and counts nothing. Otherwise
     * the run is refused (false) when the allowance is used up, else it is counted for the package
     * and in the total, and allowed.
     */
    public synchronized boolean tryRun(String packageId) {
        if (DeviceCompat.isActivated(context)) {
            return true;
        }
        SQLiteDatabase db = getApplicationDatabase().getWritableDatabase();
        db.beginTransaction();
        try {
            if (getTryoutTimes(db, ANY_DIAGNOSIS_PACKAGE) >= getAllowedTimes()) {
                return false;
            }
            if (packageId != null && !ANY_DIAGNOSIS_PACKAGE.equals(packageId)) {
                increase(db, packageId);
            }
            increase(db, ANY_DIAGNOSIS_PACKAGE);
            db.setTransactionSuccessful();
            return true;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    private static int getTryoutTimes(SQLiteDatabase db, String id) {
        Cursor cursor = db.rawQuery("SELECT times FROM try_out WHERE dpkg_id=?", new String[]{id});
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private static void increase(SQLiteDatabase db, String id) {
        ContentValues values = new ContentValues();
        values.put("dpkg_id", id);
        values.put("times", getTryoutTimes(db, id) + 1);
        db.insertWithOnConflict("try_out", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
