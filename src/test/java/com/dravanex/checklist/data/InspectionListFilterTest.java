/*
 * Covers how InspectionList.IsFilterOk treats a creation date range and the two date attribute
 * filters. Checklists are built in memory with only a creation date set. The range filter is
 * checked at its bounds and just outside them, and the attribute filters against a checklist that
 * has no date field.
 */
package com.dravanex.checklist.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravanex.checklist.helper.filter.DateAttributeFilter;
import com.dravanex.checklist.helper.filter.DateRangeFilter;
import com.dravanex.checklist.helper.filter.NextDateAttributeFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

/** The drawer filters of an inspection point's checklists, applied by InspectionList.IsFilterOk. */
@RunWith(RobolectricTestRunner.class)
public class InspectionListFilterTest {

    /**
     * Only the creation date is set, so any filter that reads another field sees that field's
     * default.
     */
    private static InspectionList created(Date date) {
        InspectionList list = new InspectionList();
        list.SetCreationDate(date);
        return list;
    }

    @Test
    public void creationDateFilterKeepsDatesWithinInclusiveBounds() {
        Date from = new Date(1000);
        Date until = new Date(2000);
        DateRangeFilter range = new DateRangeFilter(from, until);

        // A checklist with no creation date is dropped even by a bounded range.
        assertFalse(created(null).IsFilterOk(range));
        assertTrue(created(from).IsFilterOk(range));
        assertTrue(created(until).IsFilterOk(range));
        assertFalse(created(new Date(999)).IsFilterOk(range));
        assertFalse(created(new Date(2001)).IsFilterOk(range));
        // With a null upper bound, 9999 passes because only the lower bound 1000 is checked.
        assertTrue(created(new Date(9999)).IsFilterOk(new DateRangeFilter(from, null)));
    }

    @Test
    public void attributeDateFiltersDropListsWithoutTheDateField() {
        // The creation date 1500 lies inside the range above, but the attribute filters do not
        // read it.
        InspectionList list = created(new Date(1500));

        // Even with both bounds null, so that no date range is set, a checklist without the date
        // field fails.
        assertFalse(list.IsFilterOk(new DateAttributeFilter(null, null)));
        assertFalse(list.IsFilterOk(new NextDateAttributeFilter(null, null)));
    }
}
