package com.draronex.appcore.vsearch;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.draronex.appcore.AppCloudService;
import com.draronex.dcloud.models.GetUpdateListParameter;
import com.draronex.dcloud.models.LoginServiceResult;
import com.draronex.dcloud.models.OperatingResult;
import com.draronex.dcloud.models.UpdateSoftWithSecurity;
import com.draronex.diagnostic.fwcom.net.HttpHelper;
import com.draronex.settings.ApplicationEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The embedded databases (VIN and vehicle) as files: each version is one SQLite file
 * <dir>/<prefix><version>.db, built from SQL text (one statement after another) and replaced by a
 * newer version that the pad cloud lists in GetUpdateList under the database's CodeNo.
 */
public final class DatabaseFiles {
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern SAFE_VERSION = Pattern.compile("[0-9A-Za-z._-]+");

    private DatabaseFiles() {
    }

    /** Compares "1.10.0" with "1.9" by their numbers; null or empty is the oldest. */
    public static int compareVersions(String a, String b) {
        Matcher x = NUMBER.matcher(a == null ? "" : a);
        Matcher y = NUMBER.matcher(b == null ? "" : b);
        while (true) {
            boolean hasX = x.find();
            boolean hasY = y.find();
            if (!hasX || !hasY) {
                return hasX ? 1 : hasY ? -1 : 0;
            }
            int c = new BigInteger(x.group()).compareTo(new BigInteger(y.group()));
            if (c != 0) {
                return c;
            }
        }
    }

    /** True when the version can be part of a file name. */
    public static boolean isValidVersion(String version) {
        return version != null && SAFE_VERSION.matcher(version).matches() && !version.startsWith(".");
    }

    public static File fileOf(File dir, String prefix, String version) {
        return new File(dir, prefix + version + ".db");
    }

    /** The version in a file name made by fileOf, or null for other files. */
    public static String versionOf(File file, String prefix) {
        String name = file.getName();
        if (!name.startsWith(prefix) || !name.endsWith(".db") || name.length() <= prefix.length() + 3) {
            return null;
        }
        String version = name.substring(prefix.length(), name.length() - 3);
        return isValidVersion(version) ? version : null;
    }

    /** The file of the highest version in dir, or null. */
    public static File newest(File dir, String prefix) {
        File[] files = dir.listFiles();
        File best = null;
        if (files != null) {
            for (File f : files) {
                String version = versionOf(f, prefix);
                if (version != null && (best == null || compareVersions(version, versionOf(best, prefix)) > 0)) {
                    best = f;
                }
            }
        }
        return best;
    }

    /**
     * Builds target from SQL text: a side file is filled in one transaction, checked with
     * checkQuery and then moved over target, so target is never half written.
     */
    public static void build(InputStream sql, File target, String checkQuery) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = sql.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        File temp = new File(target.getPath() + ".part");
        SQLiteDatabase.deleteDatabase(temp);
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openOrCreateDatabase(temp, null);
            db.beginTransaction();
            try {
                for (String statement : splitStatements(bytes.toString("UTF-8"))) {
                    db.execSQL(statement);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Cursor c = db.rawQuery(checkQuery, null);
            c.close();
            db.close();
            db = null;
            if (!temp.renameTo(target)) {
                throw new IOException("cannot write " + target);
            }
        } catch (RuntimeException e) {
            throw new IOException("bad database script: " + e.getMessage(), e);
        } finally {
            if (db != null) {
                db.close();
            }
            SQLiteDatabase.deleteDatabase(temp);
        }
    }

    public static void build(File sql, File target, String checkQuery) throws IOException {
        InputStream in = new FileInputStream(sql);
        try {
            build(in, target, checkQuery);
        } finally {
            in.close();
        }
    }

    /** Splits a script at the semicolons outside quotes; "--" comments end at the line end. */
    static List<String> splitStatements(String script) {
        List<String> statements = new ArrayList<String>();
        StringBuilder current = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < script.length(); i++) {
            char ch = script.charAt(i);
            if (quote == 0 && ch == '-' && i + 1 < script.length() && script.charAt(i + 1) == '-') {
                while (i < script.length() && script.charAt(i) != '\n') {
                    i++;
                }
                current.append('\n');
                continue;
            }
            if (quote == 0 && ch == ';') {
                addStatement(statements, current);
                continue;
            }
            if (ch == '\'' || ch == '"') {
                quote = quote == 0 ? ch : quote == ch ? 0 : quote;
            }
            current.append(ch);
        }
        addStatement(statements, current);
        return statements;
    }

    private static void addStatement(List<String> statements, StringBuilder current) {
        String statement = current.toString().trim();
        if (statement.length() > 0) {
            statements.add(statement);
        }
        current.setLength(0);
    }

    /**
     * Asks the pad cloud (GetUpdateList) for the newest published version of codeNo and downloads
     * it into dir when it is newer than localVersion.
     *
     * @return {path, version} of the download, or null when there is nothing newer or no answer
     */
    public static String[] downloadNewer(ApplicationEnvironment environment, String cloudServiceUri, String codeNo,
                                         String localVersion, File dir) {
        GetUpdateListParameter parameter = new GetUpdateListParameter();
        parameter.NumPerCode = 1;
        parameter.CultureInfo = environment.getSettings().getUserProfile().getCulture();
        parameter.LanguageCode = parameter.CultureInfo;
        LoginServiceResult user = environment.getUser();
        if (user != null) {
            parameter.SessionID = user.SessionID;
        }
        OperatingResult<List<UpdateSoftWithSecurity>> result = new AppCloudService(cloudServiceUri).getUpdateList(parameter);
        if (result == null || result.ErrorCode != 0 || result.Result == null) {
            return null;
        }
        UpdateSoftWithSecurity newest = null;
        for (UpdateSoftWithSecurity soft : result.Result) {
            if (soft != null && codeNo.equalsIgnoreCase(soft.CodeNo) && isValidVersion(soft.Version)
                    && !TextUtils.isEmpty(soft.FilePath) && !TextUtils.isEmpty(soft.FileName)
                    && (newest == null || compareVersions(soft.Version, newest.Version) > 0)) {
                newest = soft;
            }
        }
        if (newest == null || compareVersions(newest.Version, localVersion) <= 0) {
            return null;
        }
        try {
            String path = HttpHelper.downloadFlawlessFile(newest.FilePath + newest.FileName, dir.getPath(),
                    codeNo + "_" + newest.Version + ".sql");
            return new String[]{path, newest.Version};
        } catch (HttpHelper.HttpException e) {
            e.printStackTrace();
            return null;
        }
    }
}
