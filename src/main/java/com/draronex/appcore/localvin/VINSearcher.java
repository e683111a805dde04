package com.draronex.appcore.localvin;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Decodes a VIN with the VIN database: the WMI (characters 1-3) names the maker, the VDS
 * (characters 4-8) with the model year (character 10) can narrow it to a model.
 * Tables: wmi(code, make, vehicles), vds(wmi, vds_prefix, year_from, year_to, model, vehicles).
 */
public class VINSearcher {
    private static final Pattern VIN = Pattern.compile("[A-HJ-NPR-Z0-9]{17}");
    private static final String YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789";

    private final File file;

    VINSearcher(File file) {
        this.file = file;
    }

    /**
     * @return the keys of the vehicle database that fit the VIN, comma-separated (the longest
     * matching VDS entry of its model year, else the maker's); "" when the VIN is malformed or
     * unknown, or no database is installed
     */
    public String findVehicle(String vin) {
        String v = vin == null ? "" : vin.trim().toUpperCase(Locale.ROOT);
        if (!VIN.matcher(v).matches() || file == null || !file.isFile()) {
            return "";
        }
        String wmi = v.substring(0, 3);
        String vds = v.substring(3, 8);
        int year = modelYear(v);
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            c = db.rawQuery("SELECT vds_prefix, year_from, year_to, vehicles FROM vds WHERE wmi = ?"
                    + " ORDER BY length(vds_prefix) DESC", new String[]{wmi});
            while (c.moveToNext()) {
                boolean fromOk = c.isNull(1) || (year > 0 && year >= c.getInt(1));
                boolean toOk = c.isNull(2) || (year > 0 && year <= c.getInt(2));
                if (vds.startsWith(c.getString(0)) && fromOk && toOk) {
                    return c.getString(3);
                }
            }
            c.close();
            c = db.rawQuery("SELECT vehicles FROM wmi WHERE code = ?", new String[]{wmi});
            return c.moveToFirst() ? c.getString(0) : "";
        } catch (SQLiteException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The model year of character 10, 0 when it is no year code. The code repeats every 30
     * years: North American VINs (1-5) mark 2010 on with a letter in position 7, other VINs take
     * the latest year that is not after next year.
     */
    static int modelYear(String vin) {
        int i = YEAR_CODES.indexOf(vin.charAt(9));
        if (i < 0) {
            return 0;
        }
        int year = 1980 + i;
        char region = vin.charAt(0);
        if (region >= '1' && region <= '5') {
            if (Character.isLetter(vin.charAt(6))) {
                year += 30;
            }
        } else {
            int last = Calendar.getInstance().get(Calendar.YEAR) + 1;
            while (year + 30 <= last) {
                year += 30;
            }
        }
        return year;
    }
}
