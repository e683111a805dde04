package com.draronex.diagnostic.dpack.cache.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the package cache: table diag_infos, one row per package (pack_id = application
 * id, data = Base64 of the gzipped JSON of its DiagnosticPackageInfo).
 */
public class PackageCacheDatabaseManager {
    private static final String DATABASE_NAME = "package_cache.db";
    private static final int DATABASE_VERSION = 1;

    private final SQLiteOpenHelper applicationDatabase;

    public PackageCacheDatabaseManager(Context context) {
        applicationDatabase = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS diag_infos (pack_id TEXT PRIMARY KEY, data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // version 1 is the only schema
            }
        };
    }

    public SQLiteOpenHelper getApplicationDatabase() {
        return applicationDatabase;
    }
}
