package com.dravanex.checklist.helper.filter;

import java.util.Date;

/**
 * Keeps the checklists whose last-inspection-date field lies within the range
 * (InspectionList.IsFilterOk): the first date label value whose field identifier matches
 * {@link #getFieldId()} is read; a list without such a field or with it empty never passes. Both
 * bounds are inclusive and a null bound is open.
 */
public class DateAttributeFilter extends DateRangeFilter {

    /** Field identifier of a checklist's "last inspection date" label value. */
    private static final int LAST_INSPECTION_DATE_FIELD = 31;

    public DateAttributeFilter(Date from, Date until) {
        super(FilterType.INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE, from, until);
    }

    public int getFieldId() {
        return LAST_INSPECTION_DATE_FIELD;
    }
}
