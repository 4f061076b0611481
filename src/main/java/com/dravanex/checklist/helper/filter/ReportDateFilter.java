package com.dravanex.checklist.helper.filter;

import java.util.Date;

/**
 * Keeps the inspection points whose report date lies within the range (InspectionItem.IsFilterOk):
 * both bounds inclusive, a null bound open, a point without report date never passes.
 */
public class ReportDateFilter extends DateRangeFilter {

    public ReportDateFilter(Date from, Date until) {
        super(FilterType.INSPECTIONITEM_REPORT_DATE, from, until);
    }
}
