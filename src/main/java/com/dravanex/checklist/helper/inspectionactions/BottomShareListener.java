package com.dravanex.checklist.helper.inspectionactions;

import android.view.View;
import android.widget.Toast;

import app.checklist.core.R;
import app.checklist.core.dialog.ExportQueue;

/**
 * The share button of the multi-select bar: queues the selected entries in ExportQueue.pending
 * and offers the ways to share them (ShareAction). Nothing selected shows a message instead.
 */
class BottomShareListener implements View.OnClickListener {

    final GenericListHandler handler;
    /** The list screen whose bar this is. */
    final ListHost sheet;

    BottomShareListener(GenericListHandler handler, ListHost sheet) {
        this.handler = handler;
        this.sheet = sheet;
    }

    @Override
    public void onClick(View v) {
        if (handler.adapter == null || handler.adapter.getSelectedCount() <= 0) {
            Toast.makeText(sheet.getActivityContext(), R.string.kein_element_ausgewaehlt, Toast.LENGTH_SHORT).show();
            return;
        }
        ExportQueue.pending.clear();
        ExportQueue.pending.addAll(handler.adapter.getSelectedEntries());
        handler.getLogger().debug("Share " + ExportQueue.pending.size() + " entries");
        new ShareAction(this).show();
    }
}
