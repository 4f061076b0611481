package com.dravanex.checklist.activities;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.helper.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the template lists read from the database into those a template screen shows: with the
 * setting SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS on, only the templates in the app's language (and
 * those without a language); otherwise all of them.
 */
public final class InspectionListMapper {

    private InspectionListMapper() {
    }

    public static List<InspectionList> toInspectionLists(ChecklistActivity activity, List<InspectionList> lists) {
        ArrayList<InspectionList> result = new ArrayList<>();
        if (lists == null) {
            return result;
        }
        String language = currentLanguage(activity);
        for (InspectionList list : lists) {
            if (list == null) {
                continue;
            }
            if (language == null || StringUtils.isBlank(list.GetLanguage()) || language.equalsIgnoreCase(list.GetLanguage())) {
                result.add(list);
            }
        }
        return result;
    }

    /** The app's language when only its templates are shown, else null (show all). */
    static String currentLanguage(ChecklistActivity activity) {
        Setting only = activity.getSettingsDao().getSetting(Setting.SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS);
        if (only == null || !Boolean.TRUE.equals(only.GetValue_AsBoolean())) {
            return null;
        }
        Setting language = activity.getSettingsDao().getSetting(Setting.SettingType.LANGUAGE);
        if (language == null || StringUtils.isBlank(language.GetValue())) {
            return null;
        }
        return language.GetValue();
    }
}
