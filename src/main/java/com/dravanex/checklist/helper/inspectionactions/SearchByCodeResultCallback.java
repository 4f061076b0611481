/*
 * Result half of the code search: it branches on how many items SearchByCodeCallback put into slot
 * 0 of the shared array. No match shows a toast naming the code. One match is reloaded from the
 * database by id and checked before the copy dialog opens for it. Two or more matches open a
 * selection dialog whose MultipleItemsSelectListener leads to a copy dialog for the item picked.
 */
package com.dravanex.checklist.helper.inspectionactions;

import android.widget.Toast;

import app.export.dialog.CopyDialogs;
import app.checklist.core.dialog.SelectionDialog;

import app.checklist.core.R;

import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This is the search result callback. If exactly one result is found, it shows a copy dialog,
 * if more than one were found, it shows a selection dialog. Upon selection in this selection dialog,
 * another copy dialog opens up.
 */
class SearchByCodeResultCallback implements TreeCallback {

    /**
     * Its handler supplies the context, database and logger, and its viewUtils and changeCallback
     * are used by the copy callbacks.
     */
    final ScannedCodeListener listener;
    final ArrayList[] lists;
    /**
     * The cleaned scanned code, used only in messages and log lines.
     */
    final String code;
    /**
     * Id of the current inspection, or null when the scan did not come from an
     * Inspection_Activity. It is passed to the selection dialog.
     */
    final UUID uuid;

    SearchByCodeResultCallback(ScannedCodeListener listener, ArrayList[] lists, String code, UUID uuid) {
        this.listener = listener;
        this.lists = lists;
        this.code = code;
        this.uuid = uuid;
    }

    @Override
    public void onResult(Object result) {
        // The result argument is not consulted. The decision depends only on the size of slot 0,
        // here zero.
        if (lists[0].size() <= 0) {
            Toast.makeText(listener.handler.host.getActivityContext(), listener.handler.host.getActivityContext().getResources().getString(R.string.search_from_code_scanner_no_item_found) + " " + code, Toast.LENGTH_LONG).show();
            return;
        }

        if (lists[0].size() == 1) {
            // The single match goes through three checks, prefixed Error 1, 2 and 5 in the toast
            // and each logged with the code, so a report shows which step failed.
            InspectionItem inspectionItem = (InspectionItem) lists[0].get(0);
            if (inspectionItem == null) {
                Toast.makeText(listener.handler.host.getActivityContext(),  "Error 1: " + listener.handler.host.getActivityContext().getResources().getString(R.string.search_from_code_scanner_no_item_found) + code, Toast.LENGTH_LONG).show();
                listener.handler.getLogger().info("Found null inspectionlist for code " + code);
                return;
            }
            // The item is reloaded by its id, so the copy dialog gets the database's current
            // version rather than the search result object.
            inspectionItem = listener.handler.host.getActivityContext().getDatabaseHelper().getInspectionItem(inspectionItem.GetId());
            if (inspectionItem == null) {
                Toast.makeText(listener.handler.host.getActivityContext(),  "Error 2: " + listener.handler.host.getActivityContext().getResources().getString(R.string.search_from_code_scanner_no_item_found) + code, Toast.LENGTH_LONG).show();
                listener.handler.getLogger().info("Found null inspectionitem from id for code " + code);
                return;
            }
            // An item without an inspection is rejected before the copy dialog can receive it.
            if (inspectionItem.GetInspection() == null) {
                Toast.makeText(listener.handler.host.getActivityContext(),  "Error 5: " + listener.handler.host.getActivityContext().getResources().getString(R.string.search_from_code_scanner_no_item_found) + code, Toast.LENGTH_LONG).show();
                listener.handler.getLogger().info("Found null inspection from inspection item for code " + code);
                return;
            }
            InspectionItem finalItem = inspectionItem;
            // The single match goes straight to the copy dialog, with no selection step.
            CopyDialogs.show(new SingleItemFoundCallback(this, finalItem), listener.handler.host.getActivityContext());
            return;
        }

        // Reached for two or more matches. The listener gets this dialog so it can close it after
        // a choice.
        final SelectionDialog dialog = new SelectionDialog();

        dialog.show(lists[0], true, uuid,
                new MultipleItemsSelectListener(this, dialog),

            listener.handler.host.getActivityContext());
    }

    @Override
    public void onProgress(ProgressListener progress) {

    }

}
