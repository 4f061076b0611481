package com.dravanex.checklist.helper.filter;

import android.content.Context;

import app.resources.StringIds;

import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.helper.inspectionactions.ListHost;

import java.util.ArrayList;

/**
 * The field a list is sorted and grouped by, with the sort direction. The id names the field:
 * the list items read it in GetSortObj_BySortType, GetCompareObj_BySortType and
 * GetSeparatorText, and an id that names none of their fixed fields is matched against the
 * field identifier of their label values.
 * <p>
 * Fixed ids: 2 inspection date, 5 title/name, 8 report date, 11 the list's label values,
 * 15 template, 16 creation date, 17 user or system template, 26 language, 29 language and group,
 * 30 group, 57 code with the first field, 58 code.
 * <p>
 * A key is mutable: the drawers flip the direction of the very instance they hold, so
 * {@link #getAll(Context)} hands out new instances on every call.
 */
public class FieldKey {

    /** Sort direction. */
    public enum Kind {
        ASCENDING,
        DESCENDING;

        public static Kind defaultKind() {
            return ASCENDING;
        }
    }

    private static final int INSPECTION_DATE = 2;
    private static final int TITLE = 5;
    private static final int REPORT_DATE = 8;
    private static final int LABEL_VALUES = 11;
    private static final int TEMPLATE = 15;
    private static final int CREATION_DATE = 16;
    private static final int TEMPLATE_TYPE = 17;
    private static final int LANGUAGE = 26;
    private static final int LANGUAGE_GROUP = 29;
    private static final int GROUP = 30;
    private static final int CODE_FIRST_FIELD = 57;
    private static final int CODE = 58;

    /** Breaks ties between items whose sort objects are equal: title, then code. */
    public static final FieldKey FALLBACK = new FieldKey(TITLE, Kind.ASCENDING, false);

    private final int id;
    private Kind kind;
    private final boolean reversed;

    /**
     * @param reversed a reversed key, once picked in the drawer, takes the direction opposite to
     *                 the current sort (dates then show the newest first while titles run A-Z)
     */
    public FieldKey(int id, Kind kind, boolean reversed) {
        this.id = id;
        this.kind = kind;
        this.reversed = reversed;
    }

    public int getId() {
        return id;
    }

    public boolean isAscending() {
        return kind == Kind.ASCENDING;
    }

    public boolean isDescending() {
        return kind == Kind.DESCENDING;
    }

    public void toggleDirection() {
        kind = isAscending() ? Kind.DESCENDING : Kind.ASCENDING;
    }

    public boolean isReversed() {
        return reversed;
    }

    /**
     * The drawer text for this key. An id that is no fixed field (a label value's field
     * identifier) shows as its number.
     */
    public String getLabel(Context context) {
        switch (id) {
            case INSPECTION_DATE:
                return context.getString(StringIds.pruefungsdatum);
            case TITLE:
                return context.getString(StringIds.bezeichnung_name);
            case REPORT_DATE:
                return context.getString(StringIds.datum);
            case LABEL_VALUES:
                return context.getString(StringIds.pruefliste_attribute);
            case TEMPLATE:
                return context.getString(StringIds.pruefliste_vorlage);
            case CREATION_DATE:
                return context.getString(StringIds.erstellungsdatum);
            case TEMPLATE_TYPE:
                return context.getString(StringIds.pruefliste_vorlagentyp);
            case LANGUAGE:
                return context.getString(StringIds.sprache);
            case LANGUAGE_GROUP:
                return context.getString(StringIds.kombiniert);
            case GROUP:
                return context.getString(StringIds.gruppe);
            case CODE_FIRST_FIELD:
                return context.getString(StringIds.code);
            case CODE:
                return context.getString(StringIds.code_as_string);
            default:
                return String.valueOf(id);
        }
    }

    /**
     * The keys offered in the sort drawer of the given screen, chosen by the class of items its
     * list shows: inspection points of an inspection (InspectionItem), checklists of an
     * inspection point (InspectionList) or inspections. Any other context offers none.
     */
    public static ArrayList<FieldKey> getAll(Context context) {
        ArrayList<FieldKey> result = new ArrayList<>();
        Class<?> itemClass = listedClass(context);
        if (itemClass == null) {
            return result;
        }
        if (InspectionItem.class.isAssignableFrom(itemClass)) {
            result.add(new FieldKey(TITLE, Kind.defaultKind(), false));
            result.add(new FieldKey(CODE, Kind.defaultKind(), false));
            result.add(new FieldKey(CODE_FIRST_FIELD, Kind.defaultKind(), false));
            result.add(new FieldKey(REPORT_DATE, Kind.defaultKind(), true));
        } else if (InspectionList.class.isAssignableFrom(itemClass)) {
            result.add(new FieldKey(LABEL_VALUES, Kind.defaultKind(), false));
            result.add(new FieldKey(TITLE, Kind.defaultKind(), false));
            result.add(new FieldKey(CODE, Kind.defaultKind(), false));
            result.add(new FieldKey(CODE_FIRST_FIELD, Kind.defaultKind(), false));
            result.add(new FieldKey(CREATION_DATE, Kind.defaultKind(), true));
            result.add(new FieldKey(TEMPLATE, Kind.defaultKind(), false));
        } else if (Inspection.class.isAssignableFrom(itemClass)) {
            result.add(new FieldKey(INSPECTION_DATE, Kind.defaultKind(), true));
            result.add(new FieldKey(TITLE, Kind.defaultKind(), false));
            result.add(new FieldKey(CODE, Kind.defaultKind(), false));
        }
        return result;
    }

    /** The class of the items that the screen's list shows, or null for a screen without list. */
    static Class<?> listedClass(Context context) {
        if (context instanceof ListHost) {
            return ((ListHost) context).getItemClass();
        }
        return null;
    }

    @Override
    public String toString() {
        return id + (isAscending() ? " ascending" : " descending");
    }
}
