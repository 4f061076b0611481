package com.dravanex.checklist.helper;

import android.os.SystemClock;
import android.util.Log;

/**
 * Timing trace for long operations: each line carries the milliseconds since the previous
 * trace line, so the slow steps of a sequence (copy, delete, list building) stand out.
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";
    private static long last = -1;

    private DebugLog() {
    }

    public static synchronized void log(String message) {
        long now = SystemClock.elapsedRealtime();
        long delta = last < 0 ? 0 : now - last;
        last = now;
        Log.d(TAG, "+" + delta + "ms " + message);
    }
}
