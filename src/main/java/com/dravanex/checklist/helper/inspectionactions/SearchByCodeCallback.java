package com.dravanex.checklist.helper.inspectionactions;

import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;

import java.util.ArrayList;

/**
 * This is the backend-part of the code search. It executes a search based on a DataAccess-Implementation
 * and stores the result for the result callback
 */
class SearchByCodeCallback implements ListFilter {

    final ScannedCodeListener listener;
    final ArrayList[] lists;
    final String code;

    SearchByCodeCallback(ScannedCodeListener listener, ArrayList[] lists, String code) {
        this.listener = listener;
        this.lists = lists;
        this.code = code;
    }

    /**
     * Always reports success. The matches are copied into slot 0 of the array that
     * SearchByCodeResultCallback reads, and the code searched is the sanitized scanned code.
     */
    @Override
    public boolean execute(ProgressListener progress) {
        lists[0] = new ArrayList(listener.handler.host.getActivityContext().getDatabaseHelper().getInspectionItemsByCode(code));
        return true;
    }
}
