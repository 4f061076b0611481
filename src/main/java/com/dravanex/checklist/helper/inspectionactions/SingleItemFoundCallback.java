package com.dravanex.checklist.helper.inspectionactions;

import app.checklist.core.dialog.CheckedCallback;

import com.dravanex.checklist.data.InspectionItem;

/**
 * This listener listens to checked events and passes the checked state of the single found
 * inspection item on to the view utilities.
 */
class SingleItemFoundCallback implements CheckedCallback {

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
    public void onChecked(boolean checked) {
        resultCallback.listener.viewUtils.setItemChecked(item, checked, resultCallback.listener.changeCallback);
    }
}
