package com.dravanex.checklist.helper;

import app.export.dialog.SelectableItem;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;

/**
 * Moves between the screens of the inspection hierarchy. Minimal version, written with the base
 * activities of issue 3 (issue 12 owns the navigator): only the check whether back/up
 * navigation plays a screen transition.
 */
public class InspectionNavigator {

    /**
     * Transitions play when the user switched them on (ACTIVITY_TRANSITIONS, on the help screen)
     * and the entry is part of an inspection: a checklist template has no inspection around it.
     */
    public static boolean shouldShowTransitions(SelectableItem item) {
        if (item instanceof InspectionList && ((InspectionList) item).IsTemplate()) {
            return false;
        }
        ChecklistActivity activity = ChecklistActivity.getCurrentActivity();
        if (activity == null) {
            return false;
        }
        Setting setting = activity.getSettingsDao().getSetting(Setting.SettingType.ACTIVITY_TRANSITIONS);
        return setting != null && Boolean.TRUE.equals(setting.GetValue_AsBoolean());
    }
}
