package com.draronex.appcore.database;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;

/**
 * Schema for main.db. Fresh installs get every table at the current version through onCreate,
 * while existing installs walk the upgrade steps.
 */
public class ApplicationDatabase extends SQLiteOpenHelper {
    /**
     * Raising this needs a new upgrade step, that step added to every upgradeFromN, and a new
     * upgradeFromN plus onUpgrade case for the previous version.
     */
    public static final int VERSION = 7;
    public static final String DATABASE_NAME = "main.db";

    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     *
     * @param context to use to open or create the database
     */
    public ApplicationDatabase(Context context) {
        this(context, DATABASE_NAME, null, VERSION);
    }
    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     *
     * @param context to use to open or create the database
     * @param name    of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *                {@link #onUpgrade} will be used to upgrade the database; if the database is
     *                newer, {@link #onDowngrade} will be used to downgrade the database
     */
    public ApplicationDatabase(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }
    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     *
     * <p>
     * Accepts input params: a concrete instance of {@link DatabaseErrorHandler} to be
     * used to handle corruption when sqlite reports database corruption.
     * </p>
     *
     * @param context to use to open or create the database
     * @param name of the database file, or null for an in-memory database
     * @param factory to use for creating cursor objects, or null for the default
     * @param version number of the database (starting at 1); if the database is older,
     *     {@link #onUpgrade} will be used to upgrade the database; if the database is
     *     newer, {@link #onDowngrade} will be used to downgrade the database
     * @param errorHandler the {@link DatabaseErrorHandler} to be used when sqlite reports database
     * corruption, or null to use the default error handler.
     */
    public ApplicationDatabase(Context context, String name,
                               SQLiteDatabase.CursorFactory factory, int version,
                               DatabaseErrorHandler errorHandler){
        super(context, name, factory, version, errorHandler);
    }
    /**
     * Create a helper object to create, open, and/or manage a database.
     * The database is not actually created or opened until one of
     * {@link #getWritableDatabase} or {@link #getReadableDatabase} is called.
     *
     * <p>
     * The {@code OpenParams} class enables to specify some additional options, for example a
     * concrete implementation of {@link DatabaseErrorHandler} that is used to handle corruption
     * when sqlite reports database corruption.
     * </p>
     *
     * @param context to use to open or create the database
     * @param name of the database file, or null for an in-memory database
     * @param version number of the database (starting at 1); if the database is older,
     *     {@link #onUpgrade} will be used to upgrade the database; if the database is
     *     newer, {@link #onDowngrade} will be used to downgrade the database
     * @param openParams configuration parameters that are used to open.
     */
    public ApplicationDatabase(Context context, String name, int version, SQLiteDatabase.OpenParams openParams){
        super(context, name, version, openParams);
    }

    /**
     * Called when the database is created for the first time. This is where the creation of tables and the initial population of the tables should happen.
     *
     * @param db The database.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // This builds the version 7 schema directly, with vehSysId, diag_path and thirdsynced
        // already in diag_report, so no upgrade step may run after it.
        createReportTable(db);
        createTryOutTable(db);
        createUnknownVinTable(db);
        createIBMMappingTable(db);
    }

    /**
     * Called when the database needs to be upgraded. Runs every upgrade step from the old
     * version up to the new version in order.
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dispatches on the starting version. Each upgradeFromN runs every step from N up to
        // newVersion in order, so 4 to 7 runs 4_5, 5_6 and 6_7. A pair with no matching case
        // changes nothing and throws nothing.
        switch (oldVersion) {
            case 1:
                upgradeFrom1(db, newVersion);
                break;
            case 2:
                upgradeFrom2(db, newVersion);
                break;
            case 3:
                upgradeFrom3(db, newVersion);
                break;
            case 4:
                upgradeFrom4(db, newVersion);
                break;
            case 5:
                upgradeFrom5(db, newVersion);
                break;
            case 6:
                upgradeFrom6(db, newVersion);
                break;
            default:
                break;
        }
    }

    private void upgradeFrom6(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 7:
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void upgradeFrom5(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 6:
                upgrade5_6(db);
                break;
            case 7:
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void upgradeFrom4(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 5:
                upgrade4_5(db);
                break;
            case 6:
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void upgradeFrom3(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 4:
                upgrade3_4(db);
                break;
            case 5:
                upgrade3_4(db);
                upgrade4_5(db);
                break;
            case 6:
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void upgradeFrom2(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 3:
                upgrade2_3(db);
                break;
            case 4:
                upgrade2_3(db);
                upgrade3_4(db);
                break;
            case 5:
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                break;
            case 6:
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }

    private void upgradeFrom1(SQLiteDatabase db, int newVersion) {
        switch (newVersion) {
            case 2:
                upgrade1_2(db);
                break;
            case 3:
                upgrade1_2(db);
                upgrade2_3(db);
                break;
            case 4:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                break;
            case 5:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                break;
            case 6:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                break;
            case 7:
                upgrade1_2(db);
                upgrade2_3(db);
                upgrade3_4(db);
                upgrade4_5(db);
                upgrade5_6(db);
                upgrade6_7(db);
                break;
            default:
                break;
        }
    }


    /**
     * 创建诊断报告表
     */
    private void createReportTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(Tables.DIAG_REPORT).append(" (");
        // ON CONFLICT ROLLBACK means a duplicate key rolls back the whole transaction, not only
        // the statement. The trailing numbers are column positions in a freshly created table.
        sb.append("report_id  INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT,");//0
        sb.append("rep_guid   VARCHAR,");//1
        sb.append("category   VARCHAR,");//2
        sb.append("vehicle    VARCHAR,");//3
        sb.append("packagename    VARCHAR,");//4
        sb.append("time       INTEGER NOT NULL,");//5
        sb.append("duration   INTEGER,");//6
        sb.append("sawn       BOOLEAN,");//7
        sb.append("synced     BOOLEAN,");//8
        // A fresh table has thirdsynced at position 9, but upgrade3_4 appends it after diag_path.
        // Positions therefore differ between fresh and upgraded databases, so columns must be read
        // by name.
        sb.append("thirdsynced  BOOLEAN,");//9
        sb.append("state      VARCHAR,");//10
        sb.append("content    BLOB,");//11
        sb.append("trace_file VARCHAR,");//12
        sb.append("att_file1  VARCHAR,");//13
        sb.append("att_file2  VARCHAR,");//14
        sb.append("att_file3  VARCHAR,");//15
        sb.append("remarks    VARCHAR,");//16
        sb.append("pack_id    VARCHAR NOT NULL,");//17
        sb.append("pack_ver   VARCHAR NOT NULL,");//18
        sb.append("app_ver    VARCHAR NOT NULL,");//19
        sb.append("ui_ver     VARCHAR NOT NULL,");//20
        sb.append("model      VARCHAR NOT NULL,");//21
        sb.append("bill_order VARCHAR,");//22
        sb.append("cust_name  VARCHAR,");//23
        sb.append("cust_email VARCHAR,");//24
        sb.append("cust_tel   VARCHAR,");//25
        sb.append("cust_addr  VARCHAR,");//26
        sb.append("vehSysId   INTEGER,");//27
        sb.append("diag_path  VARCHAR");//28
        sb.append(");");
        db.execSQL(sb.toString());
        // SQLite index names are database-wide, not per table, so each new index needs a name
        // unused anywhere in main.db.
        db.execSQL("CREATE INDEX index_report_time ON " + Tables.DIAG_REPORT + "(time);");
        db.execSQL("CREATE INDEX index_report_synced ON " + Tables.DIAG_REPORT + "(synced);");
        db.execSQL("CREATE INDEX index_report_rep_guid ON " + Tables.DIAG_REPORT + "(rep_guid);");
    }

    private void createUnknownVinTable(SQLiteDatabase db){
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(Tables.UNKNOWN_VIN).append(" (");
        sb.append("reg_id    INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT,");//0
        sb.append("time      INTEGER NOT NULL,");//1
        sb.append("vin       VARCHAR NOT NULL,");//2
        sb.append("ver       VARCHAR NOT NULL");//3
        sb.append(");");
        db.execSQL(sb.toString());
        db.execSQL("CREATE INDEX IF NOT EXISTS index_time ON "+Tables.UNKNOWN_VIN+"(time);");
        db.execSQL("CREATE INDEX IF NOT EXISTS index_vin ON "+Tables.UNKNOWN_VIN+"(vin);");
    }

    private void createTryOutTable(SQLiteDatabase db) {
        // One row per dpkg_id. A second insert with the same id rolls back its transaction.
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS try_out (" +
                        "dpkg_id    VARCHAR PRIMARY KEY ON CONFLICT ROLLBACK," +
                        "times      INTEGER" +
                        ");");
    }

    private void createIBMMappingTable(SQLiteDatabase db) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ").append(Tables.IBM).append(" (");
        sb.append("_ID INTEGER PRIMARY KEY ON CONFLICT ROLLBACK AUTOINCREMENT");
        // Columns come from IDMMappingModel's declared fields through reflection. Java does not
        // fix their order, and static or synthetic fields become columns too. Types other than
        // String, Integer, int and boolean get no declared type, which SQLite accepts.
        Field[] fields = IDMMappingModel.class.getDeclaredFields();
        int size = fields.length;
        for (int i = 0; i < size; i++) {
            Field f = fields[i];
            sb.append(",");
            sb.append(f.getName());
            if (f.getType() == String.class) {
                sb.append(" VARCHAR");
            } else if (f.getType() == Integer.class || f.getType() == int.class) {
                sb.append(" INTEGER");
            } else if (f.getType() == boolean.class) {
                sb.append(" BIT");
            }
        }
        sb.append(")");
        db.execSQL(sb.toString());
    }


    /**
     * add vehSysId field
     */
    private void upgrade1_2(SQLiteDatabase db) {
        // ALTER TABLE gives existing rows NULL in the new column, so readers of vehSysId,
        // diag_path and thirdsynced must allow NULL.
        String sql = "ALTER TABLE diag_report" +
                " ADD COLUMN vehSysId INTEGER;";
        db.execSQL(sql);
    }

    /**
     * add diag_path fields
     */
    private void upgrade2_3(SQLiteDatabase db) {
        String sql = "ALTER TABLE diag_report" +
                " ADD COLUMN diag_path VARCHAR;";
        db.execSQL(sql);
    }

    /**
     * 更新diag_report 增加thirdsynced字段
     */
    private void upgrade3_4(SQLiteDatabase db) {
        String sql = "ALTER TABLE diag_report" +
                " ADD COLUMN thirdsynced BOOLEAN;";
        db.execSQL(sql);
    }

    /**
     * 添加unknown_vin缓存表
     */
    private void upgrade4_5(SQLiteDatabase db){
        createUnknownVinTable(db);
    }

    /**
     * 添加IBM配置表
     */
    private void upgrade5_6(SQLiteDatabase db) {
        createIBMMappingTable(db);
    }



    /**
     * unknown表变更
     */
    private void upgrade6_7(SQLiteDatabase db){
        // Drops auto_scanner_vin_table. An existing unknown_vin table is kept because of IF NOT
        // EXISTS.
        db.execSQL("DROP TABLE IF EXISTS auto_scanner_vin_table;");
        createUnknownVinTable(db);
    }



    public final static class Tables {

        public static final String DIAG_REPORT = "diag_report";
        /**
         * The table name does not follow the model class name, so SQL should use this constant.
         */
        public static final String IBM = "_IBM";
        public static final String UNKNOWN_VIN = "unknown_vin";
    }
}
