/*
 * Reads and writes the diag_report table. The collector built here hands finished reports to
 * insertReport, list and detail screens read through getReportsSummary and getReportDetail, and
 * the uploader takes unsynced rows and marks them synced. Every row is mapped by fromCursor using
 * column names. Database errors caught inside the try blocks are logged and turned into an empty
 * page, null, false or -1. Any change a user stores through addAdditionInformation clears synced,
 * which sends the report through the upload again.
 */
package com.draronex.appcore.report;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.draronex.appcore.database.ApplicationDatabase;
import com.draronex.appcore.database.DatabaseManager;
import com.draronex.appcore.database.DiagnosticReportModel;
import com.draronex.appcore.database.SearchResult;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.DeviceCompat;
import com.draronex.settings.ApplicationSettings;
import com.draronex.settings.UIPackage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The diagnostic reports in main.db (table diag_report): written at the end of each diagnosis
 * through the report data collector, listed, read, completed by the user and removed.
 */
public class ReportManager extends DatabaseManager {
    private static final String TABLE = ApplicationDatabase.Tables.DIAG_REPORT;
    /** Every column but content, for lists. */
    private static final String SUMMARY_COLUMNS = "report_id,rep_guid,category,vehicle,packagename,time,duration,"
            + "sawn,synced,thirdsynced,state,trace_file,att_file1,att_file2,att_file3,remarks,pack_id,pack_ver,"
            + "app_ver,ui_ver,model,bill_order,cust_name,cust_email,cust_tel,cust_addr,vehSysId,diag_path";
    /**
     * Columns the keyword is matched against. Each adds one LIKE term and one bound argument, nine
     * in all.
     */
    private static final String[] SEARCHED_COLUMNS = {"vehicle", "packagename", "pack_id", "category",
            "bill_order", "cust_name", "cust_tel", "remarks", "diag_path"};
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Context context;
    private final ReportDataCollector collector;

    public ReportManager(Context context) {
        super(context);
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // The collector writes through this manager's insertReport and getDeviceModel, so a
        // manager and its collector share one database and one set of settings.
        this.collector = new ReportDataCollector(this);
    }

    public ReportDataCollector getReportDataCollector() {
        return collector;
    }

    /**
     * One page of reports (without their content) whose vehicle, package, category, order,
     * customer, remarks or diagnosis path contain keyword (empty: all).
     *
     * @param pageIndex   0-based page
     * @param pageSize    rows a page; 0 or less: all rows
     * @param newestFirst order by time, newest first, else oldest first
     */
    public SearchResult<DiagnosticReportModel> getReportsSummary(String keyword, int pageIndex, int pageSize,
                                                                 boolean newestFirst) {
        SearchResult<DiagnosticReportModel> result = new SearchResult<>();
        // A negative page index is treated as page 0.
        pageIndex = Math.max(pageIndex, 0);
        result.setPageIndex(pageIndex);
        result.setPageSize(pageSize);
        // Data is set to an empty array first, so a failed query still returns a usable, empty
        // page.
        result.setData(new DiagnosticReportModel[0]);

        StringBuilder where = new StringBuilder();
        List<String> args = new ArrayList<>();
        if (!TextUtils.isEmpty(keyword)) {
            // Escapes the LIKE wildcards so the keyword matches literally. The backslash is
            // escaped first so the escapes added after it are not doubled. Example: 50%_a becomes
            // %50\%\_a%, which finds a literal 50%_a anywhere in a column.
            String like = "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            where.append(" WHERE ");
            for (int i = 0; i < SEARCHED_COLUMNS.length; i++) {
                where.append(i == 0 ? "" : " OR ").append(SEARCHED_COLUMNS[i]).append(" LIKE ? ESCAPE '\\'");
                args.add(like);
            }
        }
        SQLiteDatabase db = getApplicationDatabase().getReadableDatabase();
        Cursor cursor = null;
        try {
            // The count and the page use the same where clause and arguments, so the total counts
            // exactly the rows the pages are cut from.
            cursor = db.rawQuery("SELECT COUNT(*) FROM " + TABLE + where, args.toArray(new String[0]));
            result.setTotal(cursor.moveToFirst() ? cursor.getInt(0) : 0);
            // Closed here before the variable is reused for the page query.
            cursor.close();

            // LIMIT -1 means no limit in SQLite, so a pageSize of 0 or less returns every matching
            // row from offset 0.
            long limit = pageSize > 0 ? pageSize : -1;
            // Multiplied as long so the offset cannot overflow int. pageIndex 2 with pageSize 20
            // gives LIMIT 20 OFFSET 40.
            long offset = pageSize > 0 ? (long) pageIndex * pageSize : 0;
            // report_id breaks ties between equal times, so consecutive pages neither repeat nor
            // skip rows that share a time.
            cursor = db.rawQuery("SELECT " + SUMMARY_COLUMNS + " FROM " + TABLE + where
                    + " ORDER BY time " + (newestFirst ? "DESC" : "ASC") + ", report_id " + (newestFirst ? "DESC" : "ASC")
                    + " LIMIT " + limit + " OFFSET " + offset, args.toArray(new String[0]));
            List<DiagnosticReportModel> rows = new ArrayList<>();
            while (cursor.moveToNext()) {
                rows.add(fromCursor(cursor));
            }
            result.setData(rows.toArray(new DiagnosticReportModel[0]));
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The report with its collected content; null when there is none.
     *
     * @param markSawn also mark the report as seen by the user
     */
    public ReportDetailRecord getReportDetail(int reportId, boolean markSawn) {
        DiagnosticReportModel row = readReport(reportId);
        if (row == null) {
            return null;
        }
        ReportDetailRecord record = null;
        // Empty or unreadable content gives an empty record, so the caller still gets the row.
        if (row.content != null && row.content.length > 0) {
            try {
                record = JSON.parseObject(new String(row.content, UTF8), ReportDetailRecord.class);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            }
        }
        if (record == null) {
            record = new ReportDetailRecord();
        }
        // Dropped from the row because the content has been unpacked into the record's own fields.
        row.content = null;
        // Written only when the report is not yet seen, and the returned row shows sawn only after
        // the write succeeded.
        if (markSawn && !row.sawn && update(reportId, booleanValue("sawn", true))) {
            row.sawn = true;
        }
        record.report = row;
        return record;
    }

    /**
     * Removes the report, its trace log and the attachments the app itself keeps (files in the
     * app's own folders; pictures elsewhere, e.g. the gallery, stay).
     */
    public boolean removeReportDeep(int reportId) {
        // Read first, because the file paths are still needed after the row is gone.
        DiagnosticReportModel row = readReport(reportId);
        if (row == null) {
            return false;
        }
        int removed;
        try {
            removed = getApplicationDatabase().getWritableDatabase().delete(TABLE, "report_id=?",
                    new String[]{String.valueOf(reportId)});
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return false;
        }
        // Zero means no row matched. Files are touched only after the row itself was deleted.
        if (removed == 0) {
            return false;
        }
        deleteOwnFile(row.trace_file);
        deleteOwnFile(row.att_file1);
        deleteOwnFile(row.att_file2);
        deleteOwnFile(row.att_file3);
        return true;
    }

    /**
     * Stores what the user adds to a report (order, customer, attachments, remarks); the report is
     * then uploaded again. False when there is no such report.
     */
    public boolean addAdditionInformation(int reportId, String bill_order, String cust_name, String cust_email,
                                          String cust_tel, String cust_addr, String att_file1, String att_file2,
                                          String att_file3, String remarks) {
        ContentValues values = new ContentValues();
        values.put("bill_order", bill_order);
        values.put("cust_name", cust_name);
        values.put("cust_email", cust_email);
        values.put("cust_tel", cust_tel);
        values.put("cust_addr", cust_addr);
        values.put("att_file1", att_file1);
        values.put("att_file2", att_file2);
        values.put("att_file3", att_file3);
        values.put("remarks", remarks);
        // Clearing synced puts the report back into getUnsyncedReports. Null arguments clear their
        // columns.
        values.put("synced", false);
        return update(reportId, values);
    }

    /** Reports not yet uploaded, oldest first (with content). */
    List<DiagnosticReportModel> getUnsyncedReports(int max) {
        List<DiagnosticReportModel> rows = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getApplicationDatabase().getReadableDatabase().rawQuery("SELECT * FROM " + TABLE
                    + " WHERE synced IS NULL OR synced=0 ORDER BY time ASC LIMIT " + max, null);
            while (cursor.moveToNext()) {
                rows.add(fromCursor(cursor));
            }
        } catch (RuntimeException ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return rows;
    }

    boolean markSynced(int reportId) {
        return update(reportId, booleanValue("synced", true));
    }

    /** Stores a new report row; returns its report_id, -1 on failure. */
    int insertReport(ContentValues values) {
        // app_ver, ui_ver and model are added to every insert, replacing any value the caller put
        // under those keys.
        values.put("app_ver", AppUtils.getVerName(context));
        UIPackage ui = ApplicationSettings.getInstance(context).getUIPackage();
        values.put("ui_ver", ui == null || ui.getVersionName() == null ? "" : ui.getVersionName());
        values.put("model", getDeviceModel());
        try {
            long id = getApplicationDatabase().getWritableDatabase().insertOrThrow(TABLE, null, values);
            // The row id returned by the insert is narrowed to int.
            return (int) id;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return -1;
        }
    }

    /** The product model the reports are made on (user profile's, else the device's). */
    String getDeviceModel() {
        // Falls back to the device's model when the profile has none; if both are missing the
        // result is "", never null.
        String model = ApplicationSettings.getInstance(context).getUserProfile().getModel();
        if (TextUtils.isEmpty(model)) {
            model = DeviceCompat.getModel(context);
        }
        return model == null ? "" : model;
    }

    private DiagnosticReportModel readReport(int reportId) {
        Cursor cursor = null;
        try {
            cursor = getApplicationDatabase().getReadableDatabase().rawQuery(
                    "SELECT * FROM " + TABLE + " WHERE report_id=?", new String[]{String.valueOf(reportId)});
            return cursor.moveToFirst() ? fromCursor(cursor) : null;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean update(int reportId, ContentValues values) {
        try {
            return getApplicationDatabase().getWritableDatabase().update(TABLE, values, "report_id=?",
                    new String[]{String.valueOf(reportId)}) > 0;
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * ContentValues stores a boolean as 1 or 0 in SQLite, which matches the != 0 checks in
     * fromCursor.
     */
    private static ContentValues booleanValue(String column, boolean value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        return values;
    }

    /** Deletes a file given as path or file:// URI if it lies in one of the app's own folders. */
    private void deleteOwnFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }
        File file = new File(path.startsWith("file://") ? path.substring(7) : path);
        // getExternalFilesDir can return null, and the loop skips that entry.
        File[] roots = {context.getFilesDir(), context.getCacheDir(), context.getExternalFilesDir(null)};
        try {
            // Canonical paths resolve .. and links, so a path like files/../other is judged by
            // where it really lies.
            String target = file.getCanonicalPath();
            for (File root : roots) {
                // The added separator keeps a sibling folder such as files2 from passing as inside
                // files. The root folder itself never matches.
                if (root != null && target.startsWith(root.getCanonicalPath() + File.separator)) {
                    if (file.isFile() && !file.delete()) {
                        // A file that cannot be deleted now is scheduled for deletion when the VM
                        // exits.
                        file.deleteOnExit();
                    }
                    // The first matching root ends the search; files outside every root are left
                    // alone.
                    return;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /** Columns are read by name: fresh and upgraded tables order them differently. */
    private static DiagnosticReportModel fromCursor(Cursor c) {
        DiagnosticReportModel m = new DiagnosticReportModel();
        m.reportId = getInt(c, "report_id");
        m.rep_guid = getString(c, "rep_guid");
        m.category = getString(c, "category");
        m.vehicle = getString(c, "vehicle");
        m.packagename = getString(c, "packagename");
        int i = c.getColumnIndex("time");
        // time holds milliseconds. A null or missing column gives a null Date rather than a Date
        // of 0.
        m.time = i < 0 || c.isNull(i) ? null : new Date(c.getLong(i));
        m.duration = getInt(c, "duration");
        // The flags are stored as 0 or 1; a null or missing column reads as false through getInt's
        // 0.
        m.sawn = getInt(c, "sawn") != 0;
        m.synced = getInt(c, "synced") != 0;
        m.thirdsynced = getInt(c, "thirdsynced") != 0;
        m.state = getString(c, "state");
        i = c.getColumnIndex("content");
        m.content = i < 0 || c.isNull(i) ? null : c.getBlob(i);
        m.trace_file = getString(c, "trace_file");
        m.att_file1 = getString(c, "att_file1");
        m.att_file2 = getString(c, "att_file2");
        m.att_file3 = getString(c, "att_file3");
        m.remarks = getString(c, "remarks");
        m.pack_id = getString(c, "pack_id");
        m.pack_ver = getString(c, "pack_ver");
        m.app_ver = getString(c, "app_ver");
        m.ui_ver = getString(c, "ui_ver");
        m.model = getString(c, "model");
        m.bill_order = getString(c, "bill_order");
        m.cust_name = getString(c, "cust_name");
        m.cust_email = getString(c, "cust_email");
        m.cust_tel = getString(c, "cust_tel");
        m.cust_addr = getString(c, "cust_addr");
        i = c.getColumnIndex("vehSysId");
        // Read as a nullable Long so a report without a vehicle system id stays null, not 0.
        m.vehSysId = i < 0 || c.isNull(i) ? null : c.getLong(i);
        m.diag_path = getString(c, "diag_path");
        return m;
    }

    private static String getString(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column reads as null, the same as an SQL NULL.
        return i < 0 ? null : c.getString(i);
    }

    private static int getInt(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        // A missing column or an SQL NULL reads as 0.
        return i < 0 || c.isNull(i) ? 0 : c.getInt(i);
    }
}
