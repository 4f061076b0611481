package com.dravanex.checklist.helper;

import android.graphics.Color;

/** Colour helpers for the stored colours ("#RRGGBB" or "RRGGBB", optionally with alpha). */
public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * True when dark text reads well on the colour (perceived brightness of at least one half).
     * A missing or unreadable colour counts as light (the white default background).
     */
    public static boolean isLight(String color) {
        if (color == null || color.trim().isEmpty()) {
            return true;
        }
        String c = color.trim();
        if (!c.startsWith("#")) {
            c = "#" + c;
        }
        int value;
        try {
            value = Color.parseColor(c);
        } catch (IllegalArgumentException e) {
            return true;
        }
        double brightness = (0.299 * Color.red(value) + 0.587 * Color.green(value) + 0.114 * Color.blue(value)) / 255.0;
        return brightness >= 0.5;
    }
}
