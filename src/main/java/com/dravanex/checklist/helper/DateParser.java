/*
 * Returns the first date whose form consumes the whole trimmed text. Long digit strings are read
 * as epoch milliseconds; otherwise each pattern is tried strictly, in order.
 */
package com.dravanex.checklist.helper;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads dates from stored or imported text: epoch milliseconds, ISO 8601 (with or without time
 * and zone), {@link DateFormatter#format(Date)}'s timestamp and German "dd.MM.yyyy".
 * Text that fits none of them gives null.
 */
public final class DateParser {

    /**
     * Order matters: longer forms come before their own prefixes, such as "yyyy-MM-dd".
     */
    private static final String[] PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            DateFormatter.TIMESTAMP_PATTERN,
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd",
            "dd.MM.yyyy HH:mm",
            "dd.MM.yyyy",
            "EEE MMM dd HH:mm:ss zzz yyyy",
    };

    private DateParser() {
    }

    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        // Needs five or more digits, so a bare four-digit year skips this branch; a value too
        // large for a long gives null.
        if (t.matches("-?\\d{5,}")) {
            try {
                return new Date(Long.parseLong(t));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        String iso = t.endsWith("Z") ? t.substring(0, t.length() - 1) + "+00:00" : t;
        for (String pattern : PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
            f.setLenient(false);
            // This is a reference comparison: iso differs from t only when a trailing Z was
            // rewritten to "+00:00".
            if (pattern.endsWith("XXX") && iso != t) {
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            ParsePosition pos = new ParsePosition(0);
            // Only zone patterns see the rewritten text, so other patterns reject a trailing Z.
            String candidate = pattern.contains("XXX") ? iso : t;
            Date d = f.parse(candidate, pos);
            // The full-length check rejects prefix matches; without it, "yyyy-MM-dd" could accept
            // a longer timestamp.
            if (d != null && pos.getIndex() == candidate.length()) {
                return d;
            }
        }
        return null;
    }
}
