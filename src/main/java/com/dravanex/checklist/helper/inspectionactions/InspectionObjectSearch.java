package com.dravanex.checklist.helper.inspectionactions;

import app.checklist.core.R;

import java.util.ArrayList;

/**
 * This instance executes a single search and manages all listeners to react upon this single search.
 * It loads all items and shows a selection dialog. If one item is selected, it opens a copydialog.
 */
class InspectionObjectSearch implements Runnable {

    final GenericListHandler handler;
    final InspectionItemCopier viewUtils;
    final InspectionItemCallback changeCallback;

    InspectionObjectSearch(GenericListHandler handler, InspectionItemCopier viewUtils, InspectionItemCallback changeCallback) {
        this.handler = handler;
        this.viewUtils = viewUtils;
        this.changeCallback = changeCallback;
    }


    @Override
    public void run() {
        // The one-slot array is shared by the loader and the result callback. The loader replaces
        // slot 0, so both must be given this same array.
        final ArrayList[] lists = new ArrayList[]{new ArrayList()};
        handler.host.getActivityContext().runTask(R.string.pruefobjekt_suchen,
                new CollectInspectionItemsCallback(this, lists),
                new InspectionObjectSelectCallback(this, lists),
                false, true, true, null);

    }
}
