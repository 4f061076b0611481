/*
 * Handles a choice made in the selection dialog that SearchByCodeResultCallback opens when a
 * scanned code matches several items. It closes that dialog, then opens a copy dialog whose
 * confirmation goes to a MultipleItemSelectedCallback for the chosen item.
 */
package com.dravanex.checklist.helper.inspectionactions;

import app.export.dialog.CopyDialogs;
import app.export.dialog.SelectableItem;
import app.checklist.core.dialog.SelectionDialog;
import app.export.dialog.SelectionListener;

import com.dravanex.checklist.data.InspectionItem;

/**
 * This listener listens to the result of the selection dialog and opens the copy dialog
 * for the selected inspection item.
 */
class MultipleItemsSelectListener implements SelectionListener {

    final SearchByCodeResultCallback resultCallback;
    final SelectionDialog dialog;

    MultipleItemsSelectListener(SearchByCodeResultCallback resultCallback, SelectionDialog dialog) {
        this.resultCallback = resultCallback;
        this.dialog = dialog;
    }

    @Override
    public void onSelected(SelectableItem item) {
        // A null selection or a non-InspectionItem selection is ignored, and the dialog stays
        // open.
        if (item == null)
            return;

        if (!(item instanceof InspectionItem))
            return;
        // A failure while dismissing is only printed, so the copy dialog still opens.
        try {
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        InspectionItem addedItem = (InspectionItem) item;
        // Called on the chosen item before the copy dialog is shown. Nothing here reads a result
        // from it.
        addedItem.TryGetCorrespondingInspection();
        CopyDialogs.show(new MultipleItemSelectedCallback(this, addedItem),

            resultCallback.listener.handler.host.getActivityContext());
    }
}
