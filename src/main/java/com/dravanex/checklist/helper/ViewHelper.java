package com.dravanex.checklist.helper;

import android.graphics.drawable.Drawable;
import android.view.View;

/** Small view state helpers. */
public final class ViewHelper {

    /** Alpha of a disabled control. */
    public static final float DISABLED_ALPHA = 0.4f;

    private ViewHelper() {
    }

    /** Enables or disables the view and shows a disabled one faded. */
    public static void setViewEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : DISABLED_ALPHA);
    }

    /** Sets the view's background. */
    public static void setBackground(View view, Drawable background) {
        view.setBackground(background);
    }
}
