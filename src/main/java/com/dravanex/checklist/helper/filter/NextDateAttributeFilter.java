package com.dravanex.checklist.helper.filter;

import java.util.Date;

/**
 * Keeps the checklists whose next-inspection-date field lies within the range
 * (InspectionList.IsFilterOk), read like {@link DateAttributeFilter} from the first date label
 * value whose field identifier matches {@link #getFieldId()}.
 */
public class NextDateAttributeFilter extends DateRangeFilter {

    /** Field identifier of a checklist's "next inspection date" label value. */
    private static final int NEXT_INSPECTION_DATE_FIELD = 32;

    public NextDateAttributeFilter(Date from, Date until) {
        super(FilterType.INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE, from, until);
    }

    public int getFieldId() {
        return NEXT_INSPECTION_DATE_FIELD;
    }
}
