/*
 * Keeps diagnostic package records in the SQLite table diag_infos, one row per pack_id, whose data
 * column holds the DiagnosticPackageInfo as JSON that is gzip-compressed and then Base64-encoded.
 * load reads every row, decodes it and checks it against the files on disk. It puts accepted
 * records into the in-memory store returned by getDatabase() and deletes rejected rows in batches
 * after the scan. A record is accepted when its entry assembly exists, or when its install path
 * exists, in which case it may borrow an entry assembly from its first dependency. onAdd, onRemove
 * and onUpdate each change a single row, while save writes every in-memory record back.
 */
package com.draronex.diagnostic.dpack.cache.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.draronex.diagnostic.dpack.cache.PackageCacheBase;
import com.draronex.diagnostic.fs.DiagnosticPackageFileManager;
import com.draronex.diagnostic.fwcom.AppUtils;
import com.draronex.diagnostic.fwcom.MiscUtils;
import com.draronex.diagnostic.fwcom.io.FileUtils;
import com.draronex.diagnostic.fwcom.io.ZipUtils;
import com.draronex.diagnostic.fwcom.servicedriver.dpack.DiagnosticPackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 诊断包缓存将以SQLite数据库实现。
 */
public class SqlitePackageCache extends PackageCacheBase {

    /**
     * Asked for a fresh writable database on every write, so no database handle is kept between
     * calls.
     */
    private PackageCacheDatabaseManager databaseManager;

    /**
     * Prefix that install paths must start with, but checkAnyScan uses it only for one specific
     * application package name.
     */
    private String installedPackageRoot = null;
    private String packageName = null;
    private Context context = null;

    public SqlitePackageCache(Context context) {
        super();
        this.installedPackageRoot = DiagnosticPackageFileManager.getInstalledPackageRoot(context);
        this.packageName = AppUtils.getPackageName(context);
        this.context = context;
        // 获得数据库管理器，读写数据库由数据库管理器统一维护
        databaseManager = new PackageCacheDatabaseManager(context);
    }

    /**
     * Initialising means reloading, so calling this again clears the in-memory store and rebuilds
     * it from the table.
     */
    @Override
    public boolean init() {

        // 将缓存文件加载到内存
        return load();
    }

    /**
     * 从sqlite数据库中加载缓存信息。
     */
    @Override
    protected boolean load() {
        boolean result = false;

        // 获得数据库写入对象，必须为写入对象
        SQLiteDatabase db = databaseManager.getApplicationDatabase().getWritableDatabase();
        Cursor cursor = null;

        // If any row throws, the scan stops and result becomes false. Records already put stay in
        // memory, and the rows collected for deletion are not deleted.
        try {
            // 读出所有记录
            cursor = db.rawQuery("select data from diag_infos", null);

            // 清空内存中记录
            getDatabase().clear();

            // 加载的同时收集无效的诊断包信息，随后从数据库中删除
            List<String> invalidPackage = new ArrayList<String>();

            while (cursor.moveToNext()) {
                // 从对应key中读出数据，并解码之
                String data = cursor.getString(0);

                // Rows with empty data are skipped but stay in the table, because they are never
                // added to invalidPackage.
                if (TextUtils.isEmpty(data)) {
                    continue;
                }

                // Reverses encode in three steps: Base64 decode, then gunzip, then JSON parse. A
                // parse error here jumps to the JSONException handler and ends the whole load.
                DiagnosticPackageInfo info = JSON.parseObject(ZipUtils.decompressForGzip(Base64.decode(data, Base64.DEFAULT)),
                        DiagnosticPackageInfo.class);

                // A null parse result is skipped, and its row is kept.
                if (info == null) { // 转换错误
                    continue;
                }

                // 本地包有效且入口程序存在
                if (isLocalPackageValid(info) && FileUtils.fileExists(info.getEntryAssembly())) {

                    // Even a valid record with an existing entry assembly is rejected if
                    // checkAnyScan fails on its install path.
                    if (checkAnyScan(info.getInstallPath())) {
                        // 处理诊断说明的多余空行
                        info.setText(MiscUtils.trimEndLines(info.getText()));
                        // Records are keyed by application ID, so a later row with the same ID
                        // replaces an earlier one.
                        getDatabase().put(info.getApplicationId(), info);
                    } else {
                        invalidPackage.add(info.getApplicationId());
                    }

                } else {
                    // 入口程序不存在时，尝试通过依赖包获得入口程序
                    if (checkAnyScan(info.getInstallPath())) {
                        // In the fallback branch it is the install path that must exist, not the
                        // entry assembly.
                        if (isLocalPackageValid(info) && FileUtils.fileExists(info.getInstallPath())) {
                            String[] depends = info.getDependencies();

                            // Only the first dependency is consulted. Any others are ignored.
                            if (depends != null && depends.length > 0) {
                                // 如果依赖包的entryAssembly存在，则设置主包entryAssembly为依赖包的entryAssembly
                                DiagnosticPackageInfo dependencyInfo = this.getPackageInfo(db, depends[0]);

                                // The dependency is read from the table, not from the in-memory
                                // store, so it is found even if its own row comes later in the
                                // scan.
                                if (dependencyInfo != null && FileUtils.fileExists(dependencyInfo.getEntryAssembly())) {
                                    info.setEntryAssembly(dependencyInfo.getEntryAssembly());

                                    // 同步更新数据库
                                    this.onUpdate(info);
                                }

                            }

                            // Kept even when there is no dependency or the dependency has no entry
                            // assembly, as long as the package is valid and its install path
                            // exists.
                            getDatabase().put(info.getApplicationId(), info);
                        } else {
                            invalidPackage.add(info.getApplicationId());
                        }
                    } else {
                        invalidPackage.add(info.getApplicationId());
                    }
                }
            }

            // 在此处才进行无效数据删除
            if (invalidPackage.size() > 0) {
                // Deletion happens only after the cursor has been read to the end, and it uses the
                // same handle, which the finally block then closes.
                delete(db, invalidPackage);
            }

            invalidPackage.clear();

            System.gc();

            // 如果以上代码无异常，则表示加载成功
            result = true;

        } catch (JSONException e) {

            e.printStackTrace();

            result = false;

        } catch (Exception e) {

            e.printStackTrace();

            result = false;

        } finally {

            // 保证关闭数据库连接
            if (db != null) {
                // The database is closed before the cursor.
                db.close();
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * For every package name but one, this returns true. For that one, the path must begin with
     * installedPackageRoot as a plain string prefix. With root "/a/b", both "/a/b/x" and "/a/bc/x"
     * pass. installPath must be non-null in that case.
     */
    private boolean checkAnyScan(String installPath) {
        if (!packageName.equals("com.ralmezo.Anyscan")) {
            return true;
        }

        if (!installPath.startsWith(installedPackageRoot)) {
            return false;
        }

        return true;
    }

    /**
     * Fetches one row by pack_id and decodes it the same way load does. It returns null when no
     * row exists or the data is empty, and a decode failure throws to the caller.
     */
    private DiagnosticPackageInfo getPackageInfo(SQLiteDatabase db, String pack_id) {

        Cursor cursor = db.rawQuery("select data from diag_infos where pack_id=?", new String[] { pack_id });

        try {
            if (cursor.moveToFirst()) {
                // 从对应key中读出数据，并解码之
                String data = cursor.getString(0);

                if (TextUtils.isEmpty(data)) {
                    return null;
                }

                return JSON.parseObject(ZipUtils.decompressForGzip(Base64.decode(data, Base64.DEFAULT)),
                        DiagnosticPackageInfo.class);
            }

            return null;
        } finally {
            // closed on every path: no row, empty data, or a failed decode
            cursor.close();
        }
    }

    /**
     * 将缓存信息保存至数据库。<br>
     * <b>注意：</b>一般情况下请不要调用此方法,而在适当的删除/添加信息后调用onAdd/onRemove/onUpdate。
     */
    @Override
    protected boolean save() {

        try {
            // With an empty store nothing is written, yet the method still returns true. Rows
            // whose IDs are not in memory are never removed here.
            if (getDatabase().size() > 0) {
                String data;

                for (DiagnosticPackageInfo info : getDatabase().values()) {
                    // encode returns null for an empty JSON string, so the data column would be
                    // stored as null.
                    data = encode(JSON.toJSONString(info));

                    // 保存
                    ContentValues values = new ContentValues();
                    values.put("pack_id", info.getApplicationId());
                    values.put("data", data);

                    // CONFLICT_REPLACE turns each write into an upsert keyed on pack_id.
                    databaseManager.getApplicationDatabase().getWritableDatabase().insertWithOnConflict("diag_infos", null, values,
                            SQLiteDatabase.CONFLICT_REPLACE);

                }

                System.gc();

            }

            // 如果以上代码无异常，则表示存储成功
            return true;
        } catch (JSONException e) {

            e.printStackTrace();

        } catch (Exception e) {

            e.printStackTrace();

        }

        return false;
    }

    /**
     * Also uses replace-on-conflict, so adding an ID that already exists overwrites its row. The
     * method returns true unless an exception propagates.
     */
    @Override
    protected boolean onAdd(DiagnosticPackageInfo packageInfo) {

        // 数据处理
        String data = encode(JSON.toJSONString(packageInfo));

        // 保存
        ContentValues values = new ContentValues();
        values.put("pack_id", packageInfo.getApplicationId());
        values.put("data", data);
        databaseManager.getApplicationDatabase().getWritableDatabase().insertWithOnConflict("diag_infos", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        return true;
    }

    @Override
    protected boolean onRemove(DiagnosticPackageInfo packageInfo) {

        // Returns true even when no row matched the ID.
        databaseManager.getApplicationDatabase().getWritableDatabase().delete("diag_infos", "pack_id=?", new String[] { packageInfo.getApplicationId() });

        return true;
    }

    @Override
    protected boolean onUpdate(DiagnosticPackageInfo packageInfo) {

        // 数据处理
        String data = encode(JSON.toJSONString(packageInfo));

        // 保存
        ContentValues values = new ContentValues();
        // Only the data column is rewritten. If no row has this pack_id, update changes nothing
        // and no row is inserted, yet the method still returns true.
        values.put("data", data);

        databaseManager.getApplicationDatabase().getWritableDatabase().update("diag_infos", values, "pack_id=?", new String[] { packageInfo.getApplicationId() });

        return true;
    }

    /**
     * Maximum number of IDs bound into a single DELETE statement.
     */
    private final static int BATCH_LEN = 50;

    /**
     * 分组删除
     * @param db 数据库。
     * @param invalidPackage 待删除的诊断包ID。
     */
    private void delete(SQLiteDatabase db, List<String> invalidPackage) {
        int len = invalidPackage.size();

        // 避免一次执行过长的SQL，分批进行
        // 获得一共需要生成多少条SQL
        int times = len / BATCH_LEN + (len % BATCH_LEN > 0 ? 1 : 0);

        // 进行循环访问
        List<String> ids = new ArrayList<String>();

        int i, j, end;

        // 循环填写删除数据
        for (i = 0; i < times; i++) {
            // 先清空临时列表
            ids.clear();

            // The j < len test keeps the last, partial batch within the list.
            for (j = i * BATCH_LEN, end = (i + 1) * BATCH_LEN; j < end && j < len; j++) {
                ids.add(invalidPackage.get(j));
            }

            // 开始操作
            if (ids.size() > 0) {
                deleteBatch(db, ids);

                ids.clear();
            }
        }

        // 循环完成后，清空临时列表
        ids.clear();
    }

    /**
     * 批量删除指定pack_id的记录。
     * @param db 数据库。
     * @param ids 待删除的诊断包ID。
     */
    private void deleteBatch(SQLiteDatabase db, List<String> ids) {
        // Builds one ? placeholder per non-empty ID, so the placeholders and the bound arguments
        // always match in count. A batch of only empty IDs runs no SQL.
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<String>();

        for (String key : ids) {
            if (TextUtils.isEmpty(key)) {
                continue;
            }

            sb.append("?,");
            args.add(key);
        }

        if (sb.length() > 0) {
            // 转换为SQL语句
            String sids = sb.toString();
            // Drops the trailing comma, so "?,?,?," becomes "?,?,?".
            sids = sids.substring(0, sids.length() - 1);

            StringBuilder sql = new StringBuilder();
            sql.append("DELETE FROM ");
            sql.append("diag_infos");
            sql.append(" WHERE ");
            sql.append("pack_id");
            sql.append(" IN (");
            sql.append(sids);
            sql.append(");");

            // The IDs are bound as arguments, never spliced into the SQL text.
            db.execSQL(sql.toString(), args.toArray());
        }
    }

    /**
     * 将字符串解码。
     * @param data 待解码字符串。
     * @return 解码后数据。
     */
    private String decode(String data) {

        // 将数据解码
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        return ZipUtils.decompressForGzip(Base64.decode(data, Base64.DEFAULT));

    }

    /**
     * 将字符串编码。
     * @param data 待编码字符串。
     * @return 编码后数据。
     */
    private String encode(String data) {

        // Null or empty input gives null rather than an encoded empty string.
        if (TextUtils.isEmpty(data)) {
            return null;
        }

        // Compresses first and then Base64-encodes with DEFAULT flags, matching the decode calls
        // in load and getPackageInfo.
        return Base64.encodeToString(ZipUtils.compressForGzip(data), Base64.DEFAULT);
    }

}
