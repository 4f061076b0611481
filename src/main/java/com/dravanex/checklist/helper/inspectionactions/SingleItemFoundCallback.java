package com.dravanex.checklist.helper.inspectionactions;

import app.export.dialog.CopyListener;

import com.dravanex.checklist.data.InspectionItem;

/**
 * This listener listens to checked events and passes the checked state of the single found
 * inspection item on to the view utilities.
 */
class SingleItemFoundCallback implements CopyListener {

    final SearchByCodeResultCallback resultCallback;
    final InspectionItem item;

    SingleItemFoundCallback(SearchByCodeResultCallback resultCallback, InspectionItem item) {
        this.resultCallback = resultCallback;
        this.item = item;
    }

    /**
     * Sets the checked state of the reloaded item, using the view utilities and change callback of
     * the scan listener that started the search.
     */
    @Override
    public void onConfirm(boolean checked) {
        resultCallback.listener.viewUtils.copy(item, checked, resultCallback.listener.changeCallback);
    }
}
