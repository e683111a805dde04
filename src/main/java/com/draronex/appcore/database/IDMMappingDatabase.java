/*
 * Reads and writes IDM-to-package binding rows (idm, packid, time) in the _IBM table of the shared
 * application database. clear empties the table, insert adds a batch inside one transaction, and
 * selectMapping finds one row case-insensitively. Each method catches exceptions, prints them and
 * returns false or null, so callers see a failure only through the return value.
 */
package com.draronex.appcore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

/**
 * The IDM to package bindings in main.db (table _IBM).
 */
public class IDMMappingDatabase extends DatabaseManager {

    public IDMMappingDatabase(Context context) {
        super(context);
    }

    public boolean clear() {
        try {
            // A null where clause matches every row.
            getApplicationDatabase().getWritableDatabase().delete(ApplicationDatabase.Tables.IBM, null, null);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Adds all rows in one transaction: either all are stored or none.
     */
    public boolean insert(List<IDMMappingModel> models) {
        // A null list is refused; an empty list commits nothing and still returns true.
        if (models == null) {
            return false;
        }
        SQLiteDatabase db = null;
        try {
            db = getApplicationDatabase().getWritableDatabase();
            db.beginTransaction();
            for (IDMMappingModel model : models) {
                ContentValues values = new ContentValues();
                values.put("idm", model.idm);
                values.put("packid", model.packid);
                values.put("time", model.time);
                // insert returns -1 when a row fails. Returning before setTransactionSuccessful
                // makes the finally block roll back the whole batch.
                if (db.insert(ApplicationDatabase.Tables.IBM, null, values) < 0) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            // Ending a transaction that was not marked successful rolls it back. The check skips
            // this step when opening the database or beginning the transaction failed.
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
    }

    /**
     * The binding of idm (e.g. "0x000000FF") to the package packName, both compared without case;
     * null when there is none.
     */
    public IDMMappingModel selectMapping(String idm, String packName) {
        if (idm == null || packName == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            // Both values are bound as arguments, and only the table name is concatenated. LIMIT 1
            // yields a single row even when duplicate bindings exist.
            cursor = getApplicationDatabase().getReadableDatabase().rawQuery(
                    "SELECT idm,packid,time FROM " + ApplicationDatabase.Tables.IBM
                            + " WHERE idm=? COLLATE NOCASE AND packid=? COLLATE NOCASE LIMIT 1",
                    new String[]{idm, packName});
            if (!cursor.moveToFirst()) {
                return null;
            }
            IDMMappingModel model = new IDMMappingModel();
            // Columns are read by position, in the order of the SELECT.
            model.idm = cursor.getString(0);
            model.packid = cursor.getString(1);
            model.time = cursor.getString(2);
            return model;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
