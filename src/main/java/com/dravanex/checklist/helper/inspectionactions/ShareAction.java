package com.dravanex.checklist.helper.inspectionactions;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.dialog.ExportQueue;
import app.export.dialog.ListDialog;
import app.resources.StringIds;

import com.dravanex.checklist.activities.Inspections_PdfListActivity;
import com.dravanex.checklist.activities.base.BaseActionbarActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.ExportAsXml;
import com.dravanex.checklist.helper.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * What the share button of the multi-select bar offers for the queued selection
 * (ExportQueue.pending): send it as a file (the XML export zip, which the import of the export
 * screen reads back), and for inspections also send their PDF reports or, for one inspection,
 * open its report. Only the choices that apply are listed; a single choice runs at once.
 */
class ShareAction {

    static final int SEND_FILE = 0;
    static final int SEND_REPORTS = 1;
    static final int OPEN_REPORT = 2;

    final BottomShareListener menu;

    ShareAction(BottomShareListener menu) {
        this.menu = menu;
    }

    /** The export kind of the selection's objects; null when they cannot be exported. */
    static ListDialog.DialogKind kindOf(List<IGenericListItem> entries) {
        ListDialog.DialogKind kind = null;
        for (IGenericListItem entry : entries) {
            Object o = entry.GetObject();
            ListDialog.DialogKind k = o instanceof Inspection ? ListDialog.DialogKind.INSPECTION
                    : o instanceof InspectionList ? ListDialog.DialogKind.INSPECTIONLIST_USERTEMPLATES
                    : o instanceof TextTemplate ? ListDialog.DialogKind.TEXTTEMPLATE : null;
            if (k == null || (kind != null && kind != k)) {
                return null;
            }
            kind = k;
        }
        return kind;
    }

    /** The PDF reports that exist for the selected inspections. */
    static List<File> reportsOf(List<IGenericListItem> entries) {
        List<File> reports = new ArrayList<>();
        for (IGenericListItem entry : entries) {
            if (entry.GetObject() instanceof Inspection) {
                File report = Inspections_PdfListActivity.getReportFile((Inspection) entry.GetObject());
                if (report.isFile()) {
                    reports.add(report);
                }
            }
        }
        return reports;
    }

    /** The choices for the queued selection, in the order they are listed. */
    List<Integer> choices() {
        List<Integer> choices = new ArrayList<>();
        List<IGenericListItem> entries = ExportQueue.pending;
        if (kindOf(entries) != null) {
            choices.add(SEND_FILE);
        }
        List<File> reports = reportsOf(entries);
        if (!reports.isEmpty()) {
            choices.add(SEND_REPORTS);
            if (entries.size() == 1) {
                choices.add(OPEN_REPORT);
            }
        }
        return choices;
    }

    void show() {
        final BaseActionbarActivity activity = menu.sheet.getActivityContext();
        final List<Integer> choices = choices();
        if (choices.isEmpty()) {
            Toast.makeText(activity, StringIds.kein_element_ausgewaehlt, Toast.LENGTH_SHORT).show();
            return;
        }
        if (choices.size() == 1) {
            run(choices.get(0));
            return;
        }
        String[] labels = new String[choices.size()];
        for (int i = 0; i < labels.length; i++) {
            int choice = choices.get(i);
            labels[i] = activity.getResources().getString(choice == SEND_FILE ? StringIds.senden_an
                    : choice == SEND_REPORTS ? StringIds.pdf_senden : StringIds.pdf_ansehen);
        }
        new AlertDialog.Builder(activity)
                .setItems(labels, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        run(choices.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    void run(int choice) {
        List<IGenericListItem> entries = new ArrayList<>(ExportQueue.pending);
        ExportTask task = new ExportTask(this);
        if (choice == SEND_FILE) {
            List<UUID> ids = new ArrayList<>();
            for (IGenericListItem entry : entries) {
                ids.add(entry.GetId());
            }
            task.export(ids, kindOf(entries), ExportAsXml.newExportFile(new File(FileStorage.getExportDirectory())));
        } else if (choice == SEND_REPORTS) {
            task.send(reportsOf(entries), "application/pdf");
        } else {
            task.open(reportsOf(entries).get(0));
        }
    }
}
