package com.draronex.diagnostic.fwcom;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the current time. setDefFormat selects "yyyy-MM-dd HH:mm:ss" and returns this, so calls
 * can be chained: getInstance().setDefFormat().getCurrentTime().
 */
public class DateTimeUtils {
    public static final String DEFAULT_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final DateTimeUtils INSTANCE = new DateTimeUtils();

    private volatile String format = DEFAULT_FORMAT;

    private DateTimeUtils() {
    }

    public static DateTimeUtils getInstance() {
        return INSTANCE;
    }

    public DateTimeUtils setDefFormat() {
        this.format = DEFAULT_FORMAT;
        return this;
    }

    public String getCurrentTime() {
        return new SimpleDateFormat(format, Locale.US).format(new Date());
    }
}
