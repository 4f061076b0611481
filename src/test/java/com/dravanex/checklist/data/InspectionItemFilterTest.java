/*
 * Covers how InspectionItem.IsFilterOk treats a completion filter, a reinspection filter and a
 * report date filter. Objects are built in memory with only the three tested fields set, so no
 * database is involved. Each filter is tried against values on both sides of its condition.
 */
package com.dravanex.checklist.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravanex.checklist.helper.filter.CompletionFilter;
import com.dravanex.checklist.helper.filter.ReinspectionFilter;
import com.dravanex.checklist.helper.filter.ReportDateFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The drawer filters of an inspection's point list, applied by InspectionItem.IsFilterOk. */
@RunWith(RobolectricTestRunner.class)
public class InspectionItemFilterTest {

    /**
     * Sets exactly the three values the filters read; every other field keeps the InspectionItem
     * constructor's default.
     */
    private static InspectionItem item(boolean completed, boolean reinspection, Date reportDate) {
        InspectionItem item = new InspectionItem();
        item.SetCompleted(completed);
        item.SetReinspectionNecessary(reinspection);
        item.SetReportDate(reportDate);
        return item;
    }

    @Test
    public void stateFiltersKeepOnlyPointsInTheChosenState() {
        // done is completed and needs reinspection, while open is neither. This one pair covers
        // both filters, each of which must then accept one object and reject the other.
        InspectionItem done = item(true, true, null);
        InspectionItem open = item(false, false, null);

        CompletionFilter onlyCompleted = new CompletionFilter(CompletionFilter.State.ONLY_COMPLETED);
        CompletionFilter onlyOpen = new CompletionFilter(CompletionFilter.State.ONLY_OPEN);
        assertTrue(done.IsFilterOk(onlyCompleted));
        assertFalse(done.IsFilterOk(onlyOpen));
        assertTrue(open.IsFilterOk(onlyOpen));
        assertFalse(open.IsFilterOk(onlyCompleted));

        ReinspectionFilter due = new ReinspectionFilter(ReinspectionFilter.State.REINSPECTION_NECESSARY);
        ReinspectionFilter notDue = new ReinspectionFilter(ReinspectionFilter.State.REINSPECTION_NOT_NECESSARY);
        assertTrue(done.IsFilterOk(due));
        assertFalse(done.IsFilterOk(notDue));
        assertTrue(open.IsFilterOk(notDue));
        assertFalse(open.IsFilterOk(due));
    }

    @Test
    public void reportDateFilterKeepsDatesWithinInclusiveBounds() {
        // Dates are milliseconds since the epoch, so 1000 and 2000 give a range one second wide.
        Date from = new Date(1000);
        Date until = new Date(2000);
        ReportDateFilter range = new ReportDateFilter(from, until);

        // An object with no report date fails a bounded range instead of counting as inside it.
        assertFalse(item(false, false, null).IsFilterOk(range));
        assertTrue(item(false, false, from).IsFilterOk(range));
        assertTrue(item(false, false, until).IsFilterOk(range));
        // 999 and 2001 lie one millisecond outside the range, so these two checks pin the bounds
        // down as inclusive.
        assertFalse(item(false, false, new Date(999)).IsFilterOk(range));
        assertFalse(item(false, false, new Date(2001)).IsFilterOk(range));

        // a bound left null is open
        assertTrue(item(false, false, new Date(5000)).IsFilterOk(new ReportDateFilter(from, null)));
        assertTrue(item(false, false, new Date(5)).IsFilterOk(new ReportDateFilter(null, until)));
    }
}
