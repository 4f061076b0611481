/*
 * Orders two inspection lists and returns a boxed Integer rather than an int.
 */
package app.callbacks;

import com.dravanex.checklist.data.InspectionList;

public interface InspectionListComparator {
    Integer compare(InspectionList item1, InspectionList item2);
}
