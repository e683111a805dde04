/*
 * Looks up vehicles in the installed vehicle database by the keys the VIN database returns.
 * queryCodeNosByVehicles asks the manager for the newest installed file, opens it read-only for
 * that call alone, and fills one VehicleModel per known key from a vehicle row and its
 * vehicle_name rows.
 */
package com.draronex.appcore.vsearch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** Reads the vehicle database: vehicle(name, code_no, category), vehicle_name(name, culture, text). */
public class VehicleSearcher {
    /**
     * The database file is asked for again at each query, so a newer version installed by the
     * manager is used on the next call.
     */
    private final VehicleDatabaseManager manager;

    VehicleSearcher(VehicleDatabaseManager manager) {
        this.manager = manager;
    }

    /**
     * The vehicles of the given keys (as the VIN database names them), in the order given; unknown
     * keys are skipped. Empty when no vehicle database is installed.
     */
    public List<VehicleModel> queryCodeNosByVehicles(String[] vehicles) {
        List<VehicleModel> models = new ArrayList<VehicleModel>();
        File file = manager.getDatabaseFile();
        if (vehicles == null || file == null) {
            return models;
        }
        // Trims, drops blank and duplicate keys and keeps first order: {" a", "a", "b"} gives a,
        // b.
        Set<String> keys = new LinkedHashSet<String>();
        for (String v : vehicles) {
            if (v != null && v.trim().length() > 0) {
                keys.add(v.trim());
            }
        }
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            for (String key : keys) {
                VehicleModel model = null;
                Cursor c = db.rawQuery("SELECT name, code_no, category FROM vehicle WHERE name = ?", new String[]{key});
                try {
                    // Only the first matching row is used.
                    if (c.moveToFirst()) {
                        model = new VehicleModel();
                        model.name = c.getString(0);
                        model.codeNo = c.getString(1);
                        model.categoryName = c.getString(2);
                    }
                } finally {
                    c.close();
                }
                if (model == null) {
                    continue;
                }
                c = db.rawQuery("SELECT culture, text FROM vehicle_name WHERE name = ?", new String[]{model.name});
                try {
                    while (c.moveToNext()) {
                        // Cultures are normalised as getVehicleName does, so "zh_CN" is stored as
                        // "zh-cn".
                        model.names.put(c.getString(0).toLowerCase(Locale.ROOT).replace('_', '-'), c.getString(1));
                    }
                } finally {
                    c.close();
                }
                models.add(model);
            }
        } catch (SQLiteException e) {
            // A database error ends the loop; the models read before it are still returned.
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return models;
    }
}
