/*
 * Foreground half of the basic-template action, run after CreateTemplateListTask with the same
 * createdIds list and list holder. It reports a failed run, passes the created ids to the tree
 * helper when the host screen provides one, and hands ShowTemplateRunnable to the handler's
 * refreshList.
 */
package com.dravanex.checklist.helper.inspectionactions;

import android.widget.Toast;

import app.checklist.core.R;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.helper.AnalyticsScreen;
import com.dravanex.checklist.helper.InspectionTreeHelper;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.util.ArrayList;

/**
 * Reports a failed creation, tells the tree helper about the new list and refreshes the list before opening it.
 */
class CreateTemplateResultCallback implements TreeCallback {

    final BasicTemplateAction action;
    final ArrayList createdIds;
    final InspectionList[] lists;

    CreateTemplateResultCallback(BasicTemplateAction action, ArrayList createdIds, InspectionList[] lists) {
        this.action = action;
        this.createdIds = createdIds;
        this.lists = lists;
    }

    @Override
    public void onResult(Object result) {
        // Only a Boolean false shows the toast. A null or non-Boolean result skips it, and the
        // steps below run either way. The toast text comes from
        // ChecklistActivity.getCurrentActivity(), not from the host context.
        if (result != null && result instanceof Boolean) {
            if (!(Boolean) result) {
                Toast.makeText(action.menu.handler.host.getActivityContext(), ChecklistActivity.getCurrentActivity().getResources().getString(R.string.android_meldet) + " " + ChecklistActivity.getCurrentActivity().getResources().getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        }
        // The tree helper is informed only when the host context implements AnalyticsScreen and
        // returns a helper. After a successful run createdIds holds the one new id.
        if (action.menu.handler.host.getActivityContext() instanceof AnalyticsScreen) {
            InspectionTreeHelper helper = ((AnalyticsScreen) action.menu.handler.host.getActivityContext()).getTreeHelper();
            if (helper != null)
                helper.onItemAdded(createdIds);
        }
        // The open step is passed to refreshList rather than run here, so refreshList decides when
        // the new list is opened.
        final Runnable showRunnable = new ShowTemplateRunnable(this);
        action.menu.handler.refreshList(showRunnable);
    }

    @Override
    public void onProgress(ProgressListener progress) {

    }
}
