package com.dravanex.checklist.helper.filter;

import android.content.Context;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;

import java.util.ArrayList;

/**
 * One filter set in the right drawer. The list items decide in IsFilterOk whether they pass it,
 * switching on {@link #getType()}. GenericListHandler keeps an item when, for every type that has
 * filters, at least one filter of that type lets it pass: filters of one type are alternatives,
 * different types all apply.
 * <p>
 * A plain FilterCriteria compares a text value (language or group of a checklist template); the
 * subclasses carry a state or a date range.
 */
public class FilterCriteria {

    /** What a filter looks at. Each type has its own submenu in the drawer. */
    public enum FilterType {
        INSPECTIONITEM_COMPLETE(StringIds.abgeschlossen),
        INSPECTIONITEM_REINSPECTION(StringIds.ist_nachpruefung_erforderlich),
        INSPECTIONITEM_REPORT_DATE(StringIds.datum),
        INSPECTIONLIST_CREATIONDATE(StringIds.erstellungsdatum),
        INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE(StringIds.last_inspection_date),
        INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE(StringIds.next_inspection_date),
        INSPECTIONLISTTEMPLATE_LANGUAGE(StringIds.sprache),
        INSPECTIONLISTTEMPLATE_GROUP(StringIds.gruppe),
        INSPECTION_DATE(StringIds.pruefungsdatum);

        private final int titleRes;

        FilterType(int titleRes) {
            this.titleRes = titleRes;
        }

        public int getTitleRes() {
            return titleRes;
        }

        /**
         * The filter types offered in the drawer of the given screen, chosen like
         * {@link FieldKey#getAll(Context)} by the class of items its list shows.
         */
        public static ArrayList<FilterType> getAvailable(Context context) {
            ArrayList<FilterType> result = new ArrayList<>();
            Class<?> itemClass = FieldKey.listedClass(context);
            if (itemClass == null) {
                return result;
            }
            if (InspectionItem.class.isAssignableFrom(itemClass)) {
                result.add(INSPECTIONITEM_COMPLETE);
                result.add(INSPECTIONITEM_REINSPECTION);
                result.add(INSPECTIONITEM_REPORT_DATE);
            } else if (InspectionList.class.isAssignableFrom(itemClass)) {
                result.add(INSPECTIONLIST_CREATIONDATE);
                result.add(INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE);
                result.add(INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE);
            } else if (Inspection.class.isAssignableFrom(itemClass)) {
                result.add(INSPECTION_DATE);
            }
            return result;
        }
    }

    private final FilterType type;
    private final String value;

    public FilterCriteria(FilterType type, String value) {
        this.type = type;
        this.value = value;
    }

    public FilterType getType() {
        return type;
    }

    /** The text a language or group filter looks for; null for the other filters. */
    public String getValue() {
        return value;
    }

    /** The text shown for this filter in the list header, e.g. "Sprache: de". */
    public String getLabel() {
        return getLabel(ChecklistActivity.getAppContext());
    }

    protected String getLabel(Context context) {
        return context.getString(type.getTitleRes()) + ": " + value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + type + (value != null ? " " + value : "");
    }
}
