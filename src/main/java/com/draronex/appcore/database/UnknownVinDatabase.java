/*
 * Writes, deletes, counts and pages through rows of the unknown_vin table, using the executeSql
 * and getApplicationDatabase helpers that DatabaseManager provides. Inserts and deletes build
 * literal SQL strings and pass text values through escapeSql first. getRecords calls getCount with
 * the same filter, so each page also carries the total row count, and it maps each cursor row
 * through fromCursor. The filters argument is a bare SQL condition and column is a SQL select
 * list, and both go into the statement exactly as given.
 */
package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.draronex.diagnostic.fwcom.MiscUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UnknownVinDatabase extends DatabaseManager {
    public UnknownVinDatabase(Context context) {
        super(context);
    }

    public boolean insert(UnknownVinModel record){
        return insert(record.vin, record.ver, record.time);
    }

    /**
     * A null or empty ver or vin is stored as SQL NULL rather than as a quoted string, and any
     * exception is logged and reported as false. For example, vin "AB'C", ver null and time 5 give
     * INSERT INTO unknown_vin(time,ver,vin) VALUES(5,NULL,'AB''C');
     */
    public boolean insert(String vin, String ver, long time){
        boolean result = false;
        try {
            StringBuilder command = new StringBuilder();
            command.append("INSERT INTO unknown_vin(time,ver,vin) VALUES(");
            command.append(time).append(",");
            command.append((TextUtils.isEmpty(ver) ? "NULL" : "'" + escapeSql(ver) + "'")).append(",");
            command.append((TextUtils.isEmpty(vin) ? "NULL" : "'" + escapeSql(vin) + "'"));
            command.append(");");
            result = executeSql(command.toString(), null);
        }
        catch (Exception err){
            err.printStackTrace();
        }
        return result;
    }

    public boolean delete(String vin){
        // Every row whose vin matches exactly is removed, and the result is whatever executeSql
        // reports.
        return executeSql(String.format(Locale.getDefault(), "DELETE FROM unknown_vin WHERE vin='%s';", escapeSql(vin)), null);
    }

    // Doubles single quotes so a value cannot end its SQL string literal.
    private static String escapeSql(String value){
        return value == null ? null : value.replace("'", "''");
    }

    public int getCount(String filters){
        // A null or empty filter drops the WHERE clause, so all rows are counted.
        String where = TextUtils.isEmpty(filters) ? "" : "WHERE " + filters;
        String sql = "SELECT COUNT(*) FROM unknown_vin " + where + ";";

        Cursor reader = null;
        int count = 0;
        try{
            reader = getApplicationDatabase().getReadableDatabase().rawQuery(sql, null);
            // An empty cursor or a failed query leaves count at 0, and the cursor is closed in
            // either case.
            if (reader.getCount() > 0){
                reader.moveToNext();
                count = reader.getInt(0);
            }
        }
        catch (Exception err){
            err.printStackTrace();
        }
        MiscUtils.closeObject(reader);
        return count;
    }

    public SearchResult<UnknownVinModel> getRecords(String column, String filters, int page, int psize){
        String where = TextUtils.isEmpty(filters) ? "" : "WHERE " + filters;
        // The count uses the same filter but ignores paging, so the total covers every page.
        int count = getCount(filters);

        // page is zero-based and rows come newest first. For example, page 2 with psize 20 gives
        // LIMIT 20 OFFSET 40, which returns rows 41 to 60.
        String sql = "SELECT " + column + " FROM unknown_vin " + where + " ORDER BY time DESC LIMIT " + psize
                + " OFFSET " + page * psize + ";";

        Cursor reader = null;
        try{
            reader = getApplicationDatabase().getReadableDatabase().rawQuery(sql, null);
        }
        catch (Exception err){
            err.printStackTrace();
        }

        // null is returned only when rawQuery threw. A query that succeeds but matches nothing
        // still gives a result with an empty array.
        if (reader == null){
            return null;
        }

        List<UnknownVinModel> records = new ArrayList<>();
        try{
            while (reader.moveToNext()){
                records.add(fromCursor(reader));
            }
        }
        catch (Exception err){
            err.printStackTrace();
        }
        MiscUtils.closeObject(reader);

        SearchResult<UnknownVinModel> result = new SearchResult<>();
        // The array is sized to the exact row count, so toArray fills this array in place instead
        // of allocating a new one.
        result.setData(new UnknownVinModel[records.size()]);
        if (records.size() > 0) records.toArray(result.getData());
        records.clear();
        result.setPageIndex(page);
        result.setPageSize(psize);
        result.setTotal(count);
        return result;
    }

    /**
     * Columns that are absent from the select list are skipped and keep their default values, so a
     * column argument such as "vin,time" still maps cleanly.
     */
    private UnknownVinModel fromCursor(Cursor reader){
        UnknownVinModel record = new UnknownVinModel();
        int index = reader.getColumnIndex("reg_id");
        if (index > -1) record.reg_id = reader.getInt(index);
        index = reader.getColumnIndex("ver");
        if (index > -1) record.ver = reader.getString(index);
        index = reader.getColumnIndex("time");
        if (index > -1) record.time = reader.getLong(index);
        index = reader.getColumnIndex("vin");
        if (index > -1) record.vin = reader.getString(index);
        return record;
    }
}
