/*
 * Background half of the inspection object search, run by InspectionObjectSearch through runTask,
 * paired with InspectionObjectSelectCallback, which shows what this step loads.
 */
package com.dravanex.checklist.helper.inspectionactions;

import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;

import java.util.ArrayList;

/**
 * Loads all inspection items in the background and stores them for the selection dialog.
 */
class CollectInspectionItemsCallback implements ListFilter {

    final InspectionObjectSearch search;
    final ArrayList[] lists;

    CollectInspectionItemsCallback(InspectionObjectSearch search, ArrayList[] lists) {
        this.search = search;
        this.lists = lists;
    }

    @Override
    public boolean execute(ProgressListener progress) {
        // Copies whatever getAllInspectionItems returns into slot 0 of the array shared with
        // InspectionObjectSelectCallback. Returning true lets the result step open its dialog even
        // for an empty list.
        lists[0] = new ArrayList(search.handler.host.getActivityContext().getDatabaseHelper().getAllInspectionItems());
        return true;
    }

}
