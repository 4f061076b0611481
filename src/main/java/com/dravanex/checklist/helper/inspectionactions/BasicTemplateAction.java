package com.dravanex.checklist.helper.inspectionactions;

import app.checklist.core.R;

import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.helper.tasks.DeviceFlags;

import java.util.ArrayList;

/**
 * This action creates a basic template list and opens it. It can be used as a starting point for creating
 * a template list.
 */
class BasicTemplateAction implements Runnable {

    final TemplateMenuActions menu;

    BasicTemplateAction(TemplateMenuActions menu) {
        this.menu = menu;
    }

    @Override
    public void run() {
        // Both holders are shared by the task and the result callback. The task adds the new id
        // and sets lists[0], and the callback later opens that list.
        final ArrayList createdIds = new ArrayList();
        final InspectionList[] lists = new InspectionList[]{null};
        menu.activity.runTask(R.string.lade,
                new CreateTemplateListTask(this, createdIds, lists),
                new CreateTemplateResultCallback(this, createdIds, lists),
                false, true, DeviceFlags.TaskType.CREATE_PL);
    }

}
