package com.dravanex.checklist.helper;

import android.content.Context;
import android.util.TypedValue;

/** Conversions between density-independent pixels and screen pixels. */
public final class DimenUtil {

    private DimenUtil() {
    }

    /** Screen pixels for a size in dp, rounded. */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /** The size in dp of a size in screen pixels. */
    public static float convertPixels(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
