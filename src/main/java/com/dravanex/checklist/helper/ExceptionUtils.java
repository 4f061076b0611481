package com.dravanex.checklist.helper;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Turns a throwable into text for logs and error reports. */
public final class ExceptionUtils {

    private ExceptionUtils() {
    }

    /** The full stack trace, causes included; the empty string for null. */
    public static String getStackTraceString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
