package com.dravanex.checklist.helper.inspectionactions;

import app.export.dialog.CopyListener;

import com.dravanex.checklist.data.InspectionItem;

/**
 * This listener listens to checked events and passes the checked state of the inspection item
 * on to the view utilities.
 */
class InspectionItemCheckedCallback implements CopyListener {

    final InspectionItemSelectListener listener;
    final InspectionItem item;

    InspectionItemCheckedCallback(InspectionItemSelectListener listener, InspectionItem item) {
        this.listener = listener;
        this.item = item;
    }

    /**
     * Sets the checked state of this one item, using the view utilities and change callback of the
     * search that opened the selection.
     */
    @Override
    public void onConfirm(boolean checked) {
        listener.selectCallback.search.viewUtils.copy(item, checked, listener.selectCallback.search.changeCallback);
    }
}
