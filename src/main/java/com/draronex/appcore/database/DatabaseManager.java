package com.draronex.appcore.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/**
 * The prototype design of database management tools
 *
 */
public abstract class DatabaseManager {

    private ApplicationDatabase applicationDatabase;

    protected DatabaseManager(Context context) {
        this.applicationDatabase = new ApplicationDatabase(context);
    }

    /**
     * constructing hints SQL statement(CREATE、UPDATE、ALTER、TRUNCATE、DELETE)
     *
     * @return if it's success
     */
    protected boolean executeSql(String sql, Object[] args) {
        SQLiteDatabase sqLiteDatabase = null;
        try {
            // getReadableDatabase normally returns the same writable handle as
            // getWritableDatabase, so writes work here. The handle is closed after every call, and
            // any exception returns false.
            sqLiteDatabase = applicationDatabase.getReadableDatabase();
            // execSQL(sql, args) throws IllegalArgumentException for a null args array, so the
            // call splits on null.
            if (args == null)
                sqLiteDatabase.execSQL(sql);
            else
                sqLiteDatabase.execSQL(sql, args);
            return true;
        } catch (SQLException sql_ex) {
            sql_ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
        }
        return false;
    }

    /**
     * query SQL
     */
    protected Cursor query(String sql, String[] args) {
        SQLiteDatabase sqLiteDatabase = null;

        Cursor cursor = null;
        try {
            sqLiteDatabase = applicationDatabase.getReadableDatabase();
            cursor = sqLiteDatabase.rawQuery(sql, args);
        } catch (SQLException ise) {
            ise.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The cursor fills its window from the open database, so it stays open with a cursor.
            if (sqLiteDatabase != null && cursor == null)
                sqLiteDatabase.close();
        }
        // This is null when opening or running the query fails; the exception is only printed.
        // Callers must check for null and close the cursor.
        return cursor;
    }


    /**
     * Replaces every single quote (') in the string with a caret (^)
     */
    public static String replaceSpecificCharacters(String source) {
        // For example, "O'Brien" becomes "O^Brien". Null and empty input come back unchanged.
        if (TextUtils.isEmpty(source))
            return source;
        if (source.indexOf('\'') > -1) {
            source = source.replace('\'', '^');
        }
        return source;
    }


    protected ApplicationDatabase getApplicationDatabase() {
        return applicationDatabase;
    }
}
