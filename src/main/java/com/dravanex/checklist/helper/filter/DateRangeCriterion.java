package com.dravanex.checklist.helper.filter;

import java.util.Date;

/**
 * Keeps the inspections whose inspection date (Inspection.GetInspectionDateStart) lies within the
 * range, both bounds inclusive and a null bound open; an inspection without date never passes.
 * The inspection list sets it from its inspectiondate_start/_end extras.
 */
public class DateRangeCriterion extends DateRangeFilter {

    public DateRangeCriterion(Date from, Date until) {
        super(FilterType.INSPECTION_DATE, from, until);
    }
}
