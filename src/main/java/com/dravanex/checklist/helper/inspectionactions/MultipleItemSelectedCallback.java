package com.dravanex.checklist.helper.inspectionactions;

import app.export.dialog.CopyListener;

import com.dravanex.checklist.data.InspectionItem;

/**
 * Passes the checked state of an item chosen from several search results on to the view utilities.
 */
class MultipleItemSelectedCallback implements CopyListener {

    final MultipleItemsSelectListener listener;
    final InspectionItem item;

    MultipleItemSelectedCallback(MultipleItemsSelectListener listener, InspectionItem item) {
        this.listener = listener;
        this.item = item;
    }

    /**
     * Sets the checked state of the item picked from several code matches, using the scan
     * listener's view utilities and change callback.
     */
    @Override
    public void onConfirm(boolean checked) {
        listener.resultCallback.listener.viewUtils.copy(item, checked, listener.resultCallback.listener.changeCallback);
    }
}
