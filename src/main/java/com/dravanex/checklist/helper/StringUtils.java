package com.dravanex.checklist.helper;

import android.content.Context;
import android.util.Pair;

import com.dravanex.checklist.data.LabelValue;

import java.util.Arrays;
import java.util.Collection;

/**
 * Null-safe string helpers used across the app: emptiness checks, joining, fixed-width sort keys,
 * resource-key localization and the cleaning of scanned or pasted codes.
 */
public final class StringUtils {

    /** Titles stored as resource keys start with this prefix, followed by the string name. */
    public static final String RESOURCE_PREFIX = "androidres_";

    private StringUtils() {
    }

    /** True for null and for the empty string. */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True for null, the empty string and strings made only of whitespace. */
    public static boolean isBlank(CharSequence s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** Null-safe, case-sensitive equality; two nulls are equal. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Null becomes the empty string; anything else is returned unchanged. */
    public static String normalize(String s) {
        return s == null ? "" : s;
    }

    /** Null-safe {@link String#trim()}. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    /**
     * Joins the parts with the separator, leaving out null and empty parts, so that
     * join(" | ", "", "a") gives "a" and not " | a".
     */
    public static String join(String separator, String... parts) {
        if (parts == null) {
            return "";
        }
        return join(separator, Arrays.asList(parts));
    }

    /** Same as {@link #join(String, String...)} for a collection. */
    public static String join(String separator, Collection<String> parts) {
        StringBuilder sb = new StringBuilder();
        if (parts == null) {
            return "";
        }
        for (String part : parts) {
            if (isEmpty(part)) {
                continue;
            }
            if (sb.length() > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    /**
     * Fixed-width sort key: a value longer than {@code width} is cut to its first {@code width}
     * characters, a shorter one is left-padded with spaces, so that "2" sorts before "10". Two
     * different values that share their first {@code width} characters give the same key.
     * Null gives a key of spaces.
     */
    public static String truncate(String s, int width) {
        String value = s == null ? "" : s;
        if (value.length() >= width) {
            return value.substring(0, width);
        }
        StringBuilder sb = new StringBuilder(width);
        for (int i = value.length(); i < width; i++) {
            sb.append(' ');
        }
        return sb.append(value).toString();
    }

    /**
     * Text for a stored title: a key of the form "androidres_NAME" gives the string resource
     * NAME; any other text, and a key without a matching resource, is returned unchanged.
     */
    public static String localize(String key, Context context) {
        if (key == null || context == null || !key.startsWith(RESOURCE_PREFIX)) {
            return key;
        }
        String name = key.substring(RESOURCE_PREFIX.length());
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return key;
        }
        return context.getString(id);
    }

    /**
     * The display label of a field: its label resource when one is set and found, otherwise
     * its label text. Null for a null field.
     */
    public static String formatValue(LabelValue labelValue, Context context) {
        if (labelValue == null) {
            return null;
        }
        String labelRes = labelValue.GetLabelRes();
        if (!isEmpty(labelRes) && context != null) {
            String name = labelRes.startsWith(RESOURCE_PREFIX) ? labelRes.substring(RESOURCE_PREFIX.length()) : labelRes;
            int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return labelValue.GetLabel();
    }

    /**
     * Cleans a scanned or typed code: control characters and characters that an XML export
     * cannot hold are removed; line breaks are kept only when {@code allowLineBreaks} is set.
     * The second value is true when nothing had to be removed. Null gives ("", true).
     */
    public static Pair<String, Boolean> sanitize(String text, boolean allowLineBreaks) {
        if (text == null) {
            return new Pair<>("", Boolean.TRUE);
        }
        StringBuilder sb = new StringBuilder(text.length());
        boolean clean = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean lineBreak = c == '\n' || c == '\r';
            boolean ok;
            if (lineBreak) {
                ok = allowLineBreaks;
            } else if (c == '\t') {
                ok = true;
            } else if (Character.isISOControl(c)) {
                ok = false;
            } else if (Character.isSurrogate(c)) {
                // keep only complete surrogate pairs
                ok = Character.isHighSurrogate(c) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1));
                if (ok) {
                    sb.append(c).append(text.charAt(++i));
                    continue;
                }
            } else {
                ok = c != '\uFFFE' && c != '\uFFFF';
            }
            if (ok) {
                sb.append(c);
            } else {
                clean = false;
            }
        }
        return new Pair<>(sb.toString(), clean);
    }
}
