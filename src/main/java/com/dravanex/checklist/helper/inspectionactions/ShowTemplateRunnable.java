/*
 * Runnable handed to refreshList by CreateTemplateResultCallback that opens the list the template
 * task stored.
 */
package com.dravanex.checklist.helper.inspectionactions;

import com.dravanex.checklist.helper.InspectionNavigator;

/**
 * Opens the newly created template list.
 */
class ShowTemplateRunnable implements Runnable {
    final CreateTemplateResultCallback resultCallback;

    ShowTemplateRunnable(CreateTemplateResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    @Override
    public void run() {
        // Reads slot 0 when run, not when built. If CreateTemplateListTask failed before storing
        // its list, the value is null.
        InspectionNavigator.openInspectionList(resultCallback.action.menu.handler.host.getActivityContext(), resultCallback.lists[0], true);
    }
}
