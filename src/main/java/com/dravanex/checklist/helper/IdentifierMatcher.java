package com.dravanex.checklist.helper;

/**
 * Parses and compares the numeric identifiers of the data model: field identifiers of label
 * values, sort and filter ids, point types and db versions.
 */
public final class IdentifierMatcher {

    private IdentifierMatcher() {
    }

    /**
     * True when both are set and equal; a null never matches.
     */
    public static boolean matches(Integer identifier, Integer expected) {
        return identifier != null && expected != null && identifier.intValue() == expected.intValue();
    }

    /**
     * The identifier in the text; null when the text is blank or no whole number.
     */
    public static Integer parseId(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The number in the text. Unlike parseId, text that is no whole number is an error
     * (NumberFormatException).
     */
    public static Integer parseInteger(String text) {
        return Integer.valueOf(text.trim());
    }
}
