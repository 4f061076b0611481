package com.dravanex.checklist.helper;

import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.widget.Toast;

import app.export.dialog.SelectableItem;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.Setting;

/**
 * Moves between the screens of the inspection hierarchy: inspection (Inspection_Activity),
 * inspection object (InspectionItem_Activity) and checklist (InspectionList_Activity).
 * <p>
 * The flag of openInspectionItem and openInspectionList says the screen is opened directly,
 * without the screen transition: for an entry that was just created, and for templates, which
 * stand outside the hierarchy. A tap on a row opens with the transition.
 * <p>
 * The screens are named by class name, so the base activities that ask shouldShowTransitions
 * do not depend on the screens of the hierarchy.
 */
public class InspectionNavigator {

    /** Screen classes of the hierarchy. */
    public static final String INSPECTION_SCREEN = "com.dravanex.checklist.activities.Inspection_Activity";
    public static final String INSPECTIONITEM_SCREEN = "com.dravanex.checklist.activities.InspectionItem_Activity";
    public static final String INSPECTIONLIST_SCREEN = "com.dravanex.checklist.activities.InspectionList_Activity";

    /**
     * A screen on which choosing an inspection makes its report instead of opening it (the PDF
     * list).
     */
    public interface ReportScreen {
        void createReport(Inspection inspection);
    }

    /** Intent extras of Inspection_Activity (ParcelUuid each). */
    public static final String EXTRA_INSPECTION_ID = "inspection_id";
    public static final String EXTRA_INSPECTIONITEM_ID = "inspectionitem_id";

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

    public static void openInspection(ChecklistActivity activity, Inspection inspection) {
        openInspection(activity, inspection, null);
    }

    /**
     * Opens the inspection, showing the given object of it (null for none). On a ReportScreen (the
     * PDF list) a chosen inspection is not opened but goes to the report dialogs.
     */
    public static void openInspection(ChecklistActivity activity, Inspection inspection, InspectionItem item) {
        if (inspection == null) {
            showError(activity);
            return;
        }
        if (activity instanceof ReportScreen) {
            ((ReportScreen) activity).createReport(inspection);
            return;
        }
        Intent intent = new Intent().setClassName(activity, INSPECTION_SCREEN);
        intent.putExtra(EXTRA_INSPECTION_ID, new ParcelUuid(inspection.GetId()));
        if (item != null) {
            intent.putExtra(EXTRA_INSPECTIONITEM_ID, new ParcelUuid(item.GetId()));
        }
        activity.startActivity(intent);
        ActivityUtils.applyTransition(activity);
    }

    public static void openInspectionItem(ChecklistActivity activity, InspectionItem item, boolean direct) {
        if (item == null) {
            showError(activity);
            return;
        }
        Bundle bundle = new Bundle();
        item.EncodeInto(bundle);
        start(activity, new Intent().setClassName(activity, INSPECTIONITEM_SCREEN).putExtras(bundle), direct);
    }

    public static void openInspectionList(ChecklistActivity activity, InspectionList list, boolean direct) {
        if (list == null) {
            showError(activity);
            return;
        }
        Bundle bundle = new Bundle();
        list.EncodeInto(bundle);
        start(activity, new Intent().setClassName(activity, INSPECTIONLIST_SCREEN).putExtras(bundle), direct);
    }

    private static void start(ChecklistActivity activity, Intent intent, boolean direct) {
        activity.startActivity(intent);
        if (direct) {
            activity.overridePendingTransition(0, 0);
        } else {
            ActivityUtils.applyTransition(activity);
        }
    }

    private static void showError(ChecklistActivity activity) {
        Toast.makeText(activity, activity.getResources().getString(StringIds.android_meldet) + " "
                + activity.getResources().getString(StringIds.error), Toast.LENGTH_SHORT).show();
    }
}
