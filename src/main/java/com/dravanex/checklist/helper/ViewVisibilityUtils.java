package com.dravanex.checklist.helper;

import android.view.View;

/** Visibility helpers. */
public final class ViewVisibilityUtils {

    private ViewVisibilityUtils() {
    }

    /**
     * Hides the view but keeps its place in the layout (INVISIBLE), so neighbouring buttons do
     * not move; shows it otherwise.
     */
    public static void setHidden(View view, boolean hidden) {
        if (view != null) {
            view.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
