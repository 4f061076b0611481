package com.dravanex.checklist.helper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date texts. {@link #format(Date)} is the fixed, sortable timestamp (used in sort keys and file
 * names, read back by {@link DateParser}); the other methods give the user's locale formats.
 * A null date gives the empty string everywhere.
 */
public final class DateFormatter {

    /** Sorts as text in time order and is safe in file names. */
    public static final String TIMESTAMP_PATTERN = "yyyy-MM-dd_HH-mm-ss";

    private DateFormatter() {
    }

    public static String format(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(TIMESTAMP_PATTERN, Locale.US).format(date);
    }

    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }

    public static String formatTime(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(date);
    }

    public static String formatDateTime(Date date) {
        if (date == null) {
            return "";
        }
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault()).format(date);
    }
}
