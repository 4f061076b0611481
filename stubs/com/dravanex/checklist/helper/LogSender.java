package com.dravanex.checklist.helper;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * STAND-IN for the maker's log and feedback upload service (an outside service that this build
 * cannot have). Nothing leaves the device: review events are written to the local Android log,
 * and saved log files stay where they are (so nothing is lost and nothing is sent).
 */
public final class LogSender {

    private static final String TAG = "LogSender";

    private LogSender() {
    }

    public static void sendReviewEvent(Context context, String event, int counter) {
        Log.i(TAG, "review event " + event + " (" + counter + ")");
    }

    public static void sendReviewRequestEvent(Context context, String event, int counter) {
        Log.i(TAG, "review request " + event + " (" + counter + ")");
    }

    /** Keeps the files; there is no server to send them to. */
    public static void sendLogFiles(File[] files, Context context) {
        Log.i(TAG, (files == null ? 0 : files.length) + " log file(s) kept locally, not sent");
    }
}
