package com.dravanex.checklist.helper;

import android.util.Log;

/**
 * Per-class logger writing to the Android log under the class's simple name. Each level takes a
 * message alone, a place plus a detail object, or a message with a throwable (and an object).
 */
public class Logger {

    private static final int MAX_TAG = 23;

    private final String tag;

    public Logger(Class<?> owner) {
        this(owner == null ? null : owner.getSimpleName());
    }

    public Logger(String name) {
        String t = name == null || name.isEmpty() ? "Checklist" : name.substring(name.lastIndexOf('.') + 1);
        this.tag = t.length() > MAX_TAG ? t.substring(0, MAX_TAG) : t;
    }

    public String getTag() {
        return tag;
    }

    public void debug(Object message) {
        Log.d(tag, String.valueOf(message));
    }

    public void debug(String where, Object detail) {
        Log.d(tag, text(where, detail));
    }

    public void info(Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public void info(String where, Object detail) {
        Log.i(tag, text(where, detail));
    }

    public void warn(Object message) {
        Log.w(tag, String.valueOf(message));
    }

    public void warn(String where, Object detail) {
        Log.w(tag, text(where, detail));
    }

    public void error(Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public void error(String where, Object detail) {
        Log.e(tag, text(where, detail));
    }

    public void error(String message, Throwable t) {
        Log.e(tag, String.valueOf(message), t);
    }

    /** An error together with the object being worked on when it happened. */
    public void error(String message, Throwable t, Object subject) {
        Log.e(tag, text(message, subject), t);
    }

    /** A branch met an object of a type it does not handle. */
    public void unhandledType(String where, Object subject) {
        Log.w(tag, where + ": unhandled type " + (subject == null ? "null" : subject.getClass().getName()) + " - " + subject);
    }

    private static String text(String where, Object detail) {
        return where + " - " + detail;
    }
}
