package com.dravanex.checklist.helper;

import java.util.UUID;

/** Null-safe helpers for the UUID keys of the stored objects. */
public final class UuidUtils {

    private UuidUtils() {
    }

    /** Two nulls are equal; a null never equals a value. */
    public static boolean areEqual(UUID a, UUID b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Parses a UUID; null, blank or malformed text gives null. */
    public static UUID parse(String text) {
        if (text == null) {
            return null;
        }
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(t);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
