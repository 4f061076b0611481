package com.dravanex.checklist.helper;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Small per-device flags kept in the app's SharedPreferences under free-form keys (import
 * bookkeeping, the review prompt schedule, the import/export switch). The typed app settings
 * live in {@link com.dravanex.checklist.helper.database.KeyValueStore}.
 */
public final class SettingsHelper {

    public static final String PREFS_NAME = "checklist_prefs";

    public static final String KEY_REVIEW_COUNTER = "review_counter";
    public static final String KEY_NEXT_REVIEW_DATE = "next_review_date";
    public static final String KEY_IMPORT_EXPORT_ENABLED = "import_export_enabled";

    private SettingsHelper() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /** How many times the review prompt has been shown; 0 before the first time. */
    public static int getReviewCounter(Context context) {
        return prefs(context).getInt(KEY_REVIEW_COUNTER, 0);
    }

    /** Counts one more showing of the review prompt and returns the new count. */
    public static int incrementReviewCounter(Context context) {
        int counter = getReviewCounter(context) + 1;
        prefs(context).edit().putInt(KEY_REVIEW_COUNTER, counter).apply();
        return counter;
    }

    /** The date before which the review prompt is not shown; null while none has been set. */
    public static Date getNextReviewDate(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(KEY_NEXT_REVIEW_DATE) ? new Date(prefs.getLong(KEY_NEXT_REVIEW_DATE, 0L)) : null;
    }

    /** The review prompt is not shown again before this date. */
    public static void setNextReviewDate(Context context, Date date) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (date == null) {
            editor.remove(KEY_NEXT_REVIEW_DATE);
        } else {
            editor.putLong(KEY_NEXT_REVIEW_DATE, date.getTime());
        }
        editor.apply();
    }

    /** Import and export are on unless switched off on this device. */
    public static boolean isImportExportEnabled(Context context) {
        return prefs(context).getBoolean(KEY_IMPORT_EXPORT_ENABLED, true);
    }
}
