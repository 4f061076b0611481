/*
 * Supplies the template list menu with a map from three menu item ids to Runnables. The basic
 * entry creates and opens a template list in the background. The system and user entries set slot
 * 0 of the shared flags array to true or false and then run onDone. Every action keeps a reference
 * to this object to reach the handler, activity, flags and onDone.
 */
package com.dravanex.checklist.helper.inspectionactions;

import app.checklist.core.ui.inspection.menu.RunnableMapProvider;
import app.checklist.core.R;

import com.dravanex.checklist.activities.InspectionListTemplates_ListActivity;

import java.util.HashMap;

/**
 * Maps the entries of the template list menu to the actions that add a new template list.
 */
class TemplateMenuActions implements RunnableMapProvider {

    final GenericListHandler handler;

    final InspectionListTemplates_ListActivity activity;
    /**
     * Slot 0 is the only slot used here, written by SystemTemplateAction and UserTemplateAction
     * just before onDone runs.
     */
    final boolean[] flags;
    final Runnable onDone;

    TemplateMenuActions(GenericListHandler handler, InspectionListTemplates_ListActivity activity, boolean[] flags, Runnable onDone) {
        this.handler = handler;
        this.activity = activity;
        this.flags = flags;
        this.onDone = onDone;
    }

    @Override
    public HashMap<Integer, Runnable> getActions() {
        // Each call builds a new map with new action objects.
        HashMap<Integer, Runnable> result = new HashMap<>();
        result.put(R.id.add_template_from_basic_template, new BasicTemplateAction(this));
        result.put(R.id.add_template_from_system_template, new SystemTemplateAction(this));
        result.put(R.id.add_template_from_user_template, new UserTemplateAction(this));
        return result;
    }

}
