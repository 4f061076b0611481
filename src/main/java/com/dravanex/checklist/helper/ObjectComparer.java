package com.dravanex.checklist.helper;

import java.util.Date;

/**
 * Null-safe value comparison for the Equals_WithReason checks of the data model.
 */
public final class ObjectComparer {

    private ObjectComparer() {
    }

    /**
     * Two nulls are equal, a null never equals a value. Dates compare by their time, whatever
     * Date subclass they are.
     */
    public static boolean areEqual(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.equals(b);
    }
}
