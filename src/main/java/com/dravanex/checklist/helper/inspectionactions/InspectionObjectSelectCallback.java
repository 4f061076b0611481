/*
 * Result half of the inspection object search. After CollectInspectionItemsCallback has filled
 * slot 0 of the shared array, it shows those items in a SelectionDialog. The dialog hands the
 * user's choice to an InspectionItemSelectListener, which holds this callback and the same dialog.
 */
package com.dravanex.checklist.helper.inspectionactions;

import app.checklist.core.dialog.SelectionDialog;

import com.dravanex.checklist.activities.Inspection_Activity;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This Listener calls back after the items have been loaded and shows them
 * in a selection dialog
 */
class InspectionObjectSelectCallback implements TreeCallback {

    final InspectionObjectSearch search;
    final ArrayList[] lists;

    InspectionObjectSelectCallback(InspectionObjectSearch search, ArrayList[] lists) {
        this.search = search;
        this.lists = lists;
    }

    @Override
    public void onResult(Object result) {
        // The result argument is ignored, and the dialog always shows what the background step
        // stored.
        final SelectionDialog dialog = new SelectionDialog();

        // The current inspection's id is passed only when the host is an Inspection_Activity;
        // elsewhere null is passed.
        UUID listId = search.handler.host.getActivityContext() instanceof Inspection_Activity ? ((Inspection_Activity) search.handler.host.getActivityContext()).getInspection().GetId() : null;
        // The dialog object is given to its own listener so the listener can dismiss it once an
        // item is picked.
        dialog.show(lists[0], true, listId,
                new InspectionItemSelectListener(this, dialog),

            search.handler.host.getActivityContext());
    }

    @Override
    public void onProgress(ProgressListener progress) {

    }
}
