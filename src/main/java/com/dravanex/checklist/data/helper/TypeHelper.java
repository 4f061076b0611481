package com.dravanex.checklist.data.helper;

import app.checklist.core.views.fields.sign.SignatureEntry;
import app.checklist.main.rows.IconRow;
import app.items.Assignee;
import app.items.TextItem;
import app.resources.StringIds;
import app.tour.TabType;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;

import java.util.ArrayList;
import java.util.List;

/**
 * What depends on the type of an inspection object: its type's name, the text of the button
 * that adds a checklist to it, and the rows of its own columns on the object screen's tabs
 * (beside code, title and fields, which every type has).
 */
public class TypeHelper {

    private TypeHelper() {
    }

    /** The name of the object's type (a string resource), e.g. for titles: "Prüfobjekt". */
    public static int GetName(InspectionItem item) {
        return StringIds.pruefobjekt;
    }

    /** The text of the button that adds a checklist to the list's object. */
    public static int GetStringInspectionListAdd(InspectionList list) {
        return StringIds.pruefliste_hinzufuegen;
    }

    /**
     * The rows of the object's type columns on a tab: on INFO its icon, its inspector and its
     * signature (drawn or as photo); on ABSCHLUSS the signature; none on the other tabs.
     */
    public static List<Assignee> GetInspectionItemViewables(TabType tab, InspectionItem item) {
        List<Assignee> rows = new ArrayList<>();
        if (item == null || tab == null) {
            return rows;
        }
        switch (tab) {
            case INFO:
                ChecklistActivity context = ChecklistActivity.getAppContext();
                rows.add(new IconRow(item, context != null ? context.getResources().getString(StringIds.icon) : null));
                rows.add(new TextItem(item, StringIds.pruefer, InspectionItem.COL_INSPECTOR, true, null, null, false));
                rows.add(new SignatureEntry(item, false));
                break;
            case ABSCHLUSS:
                rows.add(new SignatureEntry(item, false));
                break;
            default:
                break;
        }
        return rows;
    }
}
