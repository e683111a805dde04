package com.draronex.diagnostic.fwcom;

import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class MiscUtils {
    private static final String TAG = "MiscUtils";

    private MiscUtils() {
    }

    /**
     * The legacy (ANSI) charset that diagnostic package texts of a culture such as "zh-CN" are
     * written in. Unknown, null or empty cultures give UTF-8.
     */
    public static String cultureToCharsetName(String culture) {
        if (culture == null || culture.trim().length() == 0) {
            return "UTF-8";
        }
        String normalized = culture.trim().replace('_', '-').toLowerCase(Locale.US);
        String language = normalized.indexOf('-') > 0 ? normalized.substring(0, normalized.indexOf('-')) : normalized;
        if (language.equals("zh")) {
            return normalized.contains("tw") || normalized.contains("hk") || normalized.contains("mo")
                    || normalized.contains("hant") ? "Big5" : "GBK";
        }
        if (language.equals("ja")) {
            return "Shift_JIS";
        }
        if (language.equals("ko")) {
            return "EUC-KR";
        }
        if (language.equals("th")) {
            return "TIS-620";
        }
        String[][] codePages = {
                {"windows-1250", "pl", "cs", "sk", "hu", "ro", "hr", "sl", "sq"},
                {"windows-1251", "ru", "uk", "bg", "sr", "be", "mk"},
                {"windows-1253", "el"},
                {"windows-1254", "tr", "az"},
                {"windows-1255", "he", "iw"},
                {"windows-1256", "ar", "fa", "ur"},
                {"windows-1257", "lt", "lv", "et"},
                {"windows-1258", "vi"},
                {"windows-1252", "en", "de", "fr", "es", "it", "pt", "nl", "sv", "da", "no", "nb", "fi",
                        "is", "ca", "id", "ms"}};
        for (String[] codePage : codePages) {
            for (int i = 1; i < codePage.length; i++) {
                if (codePage[i].equals(language)) {
                    return codePage[0];
                }
            }
        }
        return "UTF-8";
    }

    /**
     * True when both name the same culture, ignoring case and '-' versus '_' ("zh_CN" matches
     * "zh-cn"). A culture without region matches every region of its language ("en" matches
     * "en-US"). Null or empty never matches.
     */
    public static boolean matchCulture(String a, String b) {
        if (a == null || b == null || a.trim().length() == 0 || b.trim().length() == 0) {
            return false;
        }
        String x = a.trim().replace('_', '-').toLowerCase(Locale.US);
        String y = b.trim().replace('_', '-').toLowerCase(Locale.US);
        if (x.equals(y)) {
            return true;
        }
        if (x.indexOf('-') < 0) {
            return y.startsWith(x + "-");
        }
        if (y.indexOf('-') < 0) {
            return x.startsWith(y + "-");
        }
        return false;
    }

    /**
     * The culture as written in package file names: "zh-CN" gives "zh_CN".
     */
    public static String reverseCulture(String culture) {
        if (culture == null) {
            return null;
        }
        return culture.trim().replace('-', '_');
    }

    /**
     * Removes the line breaks and blank lines at the end of text; text before them is kept as it is.
     */
    public static String trimEndLines(String text) {
        if (text == null) {
            return null;
        }
        int cut = text.length();
        for (int i = text.length() - 1; i >= 0 && Character.isWhitespace(text.charAt(i)); i--) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                cut = i;
            }
        }
        return text.substring(0, cut);
    }

    /**
     * Compares versions such as "4.10" and "V4.9" by their numeric parts, left to right, as numbers
     * ("4.10" is newer than "4.9"). Anything that is not a digit separates parts, and missing parts
     * count as 0, so "1.2" equals "1.2.0". Null or empty is older than any version.
     *
     * @return negative, zero or positive as v1 is older than, equal to or newer than v2
     */
    public static int numericVersionCompare(String v1, String v2) {
        List<String> a = numericParts(v1);
        List<String> b = numericParts(v2);
        boolean emptyA = v1 == null || v1.trim().length() == 0;
        boolean emptyB = v2 == null || v2.trim().length() == 0;
        if (emptyA || emptyB) {
            return emptyA == emptyB ? 0 : (emptyA ? -1 : 1);
        }
        int count = Math.max(a.size(), b.size());
        for (int i = 0; i < count; i++) {
            String x = i < a.size() ? a.get(i) : "0";
            String y = i < b.size() ? b.get(i) : "0";
            if (x.length() != y.length()) {
                return x.length() < y.length() ? -1 : 1;
            }
            int c = x.compareTo(y);
            if (c != 0) {
                return c < 0 ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * The digit runs of a version without leading zeros ("0" stays), so that equal-length runs
     * compare as numbers of any size.
     */
    private static List<String> numericParts(String version) {
        List<String> parts = new ArrayList<String>();
        if (version == null) {
            return parts;
        }
        int i = 0;
        while (i < version.length()) {
            if (!Character.isDigit(version.charAt(i))) {
                i++;
                continue;
            }
            int start = i;
            while (i < version.length() && Character.isDigit(version.charAt(i))) {
                i++;
            }
            String part = version.substring(start, i).replaceFirst("^0+(?=.)", "");
            parts.add(part);
        }
        return parts;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * True when this process runs as 64-bit ARM, the only case in which arm64 libraries load.
     */
    public static boolean isArm64() {
        String arch = System.getProperty("os.arch");
        if (arch == null) {
            return false;
        }
        arch = arch.toLowerCase(Locale.US);
        return arch.contains("aarch64") || arch.contains("arm64");
    }

    /**
     * Closes the object when it is not null; a failure to close is logged, not thrown.
     */
    public static void closeObject(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ex) {
            Log.w(TAG, "close failed", ex);
        }
    }

    /**
     * Formats date with a SimpleDateFormat pattern; null gives "".
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * A JSON array of the strings, escaped; null gives "[]".
     */
    public static String toJsonArrayString(String[] values) {
        if (values == null) {
            return "[]";
        }
        return JSON.toJSONString(values);
    }
}
