package com.dravanex.checklist.helper.inspectionactions;

import app.export.dialog.CopyDialogs;
import app.export.dialog.SelectableItem;
import app.checklist.core.dialog.SelectionDialog;
import app.export.dialog.SelectionListener;

import com.dravanex.checklist.data.InspectionItem;

/**
 * This listener calls back after an item has been selected in the selection dialog.
 * It closes the selection dialog and opens the copy dialog for the selected inspection item.
 */
class InspectionItemSelectListener implements SelectionListener {

    final InspectionObjectSelectCallback selectCallback;
    final SelectionDialog dialog;

    InspectionItemSelectListener(InspectionObjectSelectCallback selectCallback, SelectionDialog dialog) {
        this.selectCallback = selectCallback;
        this.dialog = dialog;
    }

    @Override
    public void onSelected(SelectableItem item) {
        // A null or non-InspectionItem selection is ignored and leaves the selection dialog open.
        if (item == null)
            return;

        if (!(item instanceof InspectionItem))
            return;
        // A failing dismiss is only printed, so the copy dialog still opens.
        try {
            if (dialog != null)
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }

        InspectionItem addedItem = (InspectionItem) item;

        CopyDialogs.show(new InspectionItemCheckedCallback(this, addedItem)

            , selectCallback.search.handler.host.getActivityContext());
    }
}
