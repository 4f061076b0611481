/*
 * Entry point of the scan-to-copy flow. It receives a scanned code, cleans it with
 * StringUtils.sanitize and rejects null or blank codes with a toast. It then starts a background
 * search with SearchByCodeCallback and SearchByCodeResultCallback, which share one result array
 * and get the cleaned code.
 */
package com.dravanex.checklist.helper.inspectionactions;

import android.util.Pair;
import android.widget.Toast;

import app.checklist.core.R;

import com.dravanex.checklist.activities.Inspection_Activity;
import com.dravanex.checklist.helper.MessageListener;
import com.dravanex.checklist.helper.StringUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * This Listener receives a scanned code, checks it and starts the db search for matching
 * inspection items
 */
class ScannedCodeListener implements MessageListener {

    /**
     * Kept for the callbacks it creates, which read handler, viewUtils and changeCallback back
     * through this object.
     */
    final GenericListHandler handler;
    final InspectionItemCopier viewUtils;
    final InspectionItemCallback changeCallback;

    ScannedCodeListener(GenericListHandler handler, InspectionItemCopier viewUtils, InspectionItemCallback changeCallback) {
        this.handler = handler;
        this.viewUtils = viewUtils;
        this.changeCallback = changeCallback;
    }

    @Override
    public void onMessage(String message) {
        // A null message gets the same empty-code toast as a code that is blank after cleaning.
        if (message == null) {
            Toast.makeText(handler.host.getActivityContext(), handler.host.getActivityContext().getResources().getString(R.string.search_from_code_scanner_empty_code), Toast.LENGTH_LONG).show();
            return;
        }
        // The first value of the pair is the cleaned code and the second tells whether the input
        // passed.
        Pair<String, Boolean> pair = StringUtils.sanitize(message, false);
        boolean valid = pair.second;
        // An invalid input only warns, and the search still runs with the cleaned code. Any
        // exception from showing the toast is swallowed.
        if (!valid) {
            try {
                Toast.makeText(handler.host.getActivityContext(), R.string.invalid_char_in_scanned_code, Toast.LENGTH_SHORT).show();
            } catch (Exception exc) {
            }
        }
        String codeAsString = pair.first;
        // Checked after sanitizing, so input that leaves nothing usable stops here without a
        // search.
        if (StringUtils.isBlank(codeAsString)) {
            Toast.makeText(handler.host.getActivityContext(), handler.host.getActivityContext().getResources().getString(R.string.search_from_code_scanner_empty_code), Toast.LENGTH_LONG).show();
            return;
        }
        // The one-slot array is the hand-off point: the search task writes slot 0 and the result
        // callback reads it.
        final ArrayList[] lists = new ArrayList[]{new ArrayList()};
        // Captured now, while the host is known, so the result callback can pass it to the
        // selection dialog when several items match.
        UUID listId = handler.host.getActivityContext() instanceof Inspection_Activity ? ((Inspection_Activity) handler.host.getActivityContext()).getInspection().GetId() : null;
        // The background search and the messages shown with the result both use the parsed code.
        handler.host.getActivityContext().runTask(R.string.pruefobjekt_suchen,
                new SearchByCodeCallback(this, lists, codeAsString),
                new SearchByCodeResultCallback(this, lists, codeAsString, listId),
                false, true, true, null);
    }
}
