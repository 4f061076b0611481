package com.dravanex.checklist.helper;

import android.app.Activity;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Setting;

/**
 * Screen change animations. They play only when the user switched them on (ACTIVITY_TRANSITIONS
 * on the help screen); otherwise a new screen appears without animation.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** Call right after starting a screen deeper in the hierarchy. */
    public static void applyTransition(Activity activity) {
        if (activity == null) {
            return;
        }
        if (transitionsEnabled(activity)) {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }

    /** Call around finishing a screen / navigating back up. */
    public static void applyBackTransition(Activity activity) {
        if (activity == null) {
            return;
        }
        if (transitionsEnabled(activity)) {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            activity.overridePendingTransition(0, 0);
        }
    }

    static boolean transitionsEnabled(Activity activity) {
        if (!(activity instanceof ChecklistActivity)) {
            return false;
        }
        try {
            Setting setting = ((ChecklistActivity) activity).getSettingsDao().getSetting(Setting.SettingType.ACTIVITY_TRANSITIONS);
            return setting != null && Boolean.TRUE.equals(setting.GetValue_AsBoolean());
        } catch (RuntimeException e) {
            return false;
        }
    }
}
