package com.dravanex.checklist.helper.inspectionactions;

import com.dravanex.checklist.data.InspectionItem;

/**
 * Receives the inspection object that an add action produced (an empty one, or the copy of a
 * found one); null when it failed.
 */
public interface InspectionItemCallback {
    void onItem(InspectionItem item);
}
