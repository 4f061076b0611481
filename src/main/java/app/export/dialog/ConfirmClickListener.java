/*
 * Handles the confirm button of the list dialog built by ListDialog, and chooses its action by the
 * dialog kind. For PDF item selection it groups the chosen items' filtered inspection lists, then
 * either opens a second dialog of kind PDF_INSPECTIONLISTS or starts report generation as a
 * background task; the second dialog's confirm runs a similar report task. Delete kinds remove the
 * chosen exported files in a task, and the import-info kind passes the chosen ids to the listener.
 * Every other kind exports the selection through ExportAsXml with ExportResultCallback, or shows a
 * notice whose OK reopens the dialog through RetryClickListener. The static ListDialog.selectedIds
 * carries chosen item ids from the first PDF dialog to the later steps.
 */
package app.export.dialog;

import app.checklist.core.R;
import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.dravanex.checklist.activities.ExportActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.dialoglistelements.DbFile;
import com.dravanex.checklist.data.dialoglistelements.InspectionImportInfoResult;
import com.dravanex.checklist.data.dialoglistelements.InspectionItemSeparator;
import com.dravanex.checklist.data.dialoglistelements.TextSeparator;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.ExportAsXml;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.export.ExportSuccessHandler;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;

import app.resources.StringIds;
import app.checklist.core.adapter.ItemAdapter;
import app.export.dialog.ListDialog.DialogKind;
import app.export.PdfReportHelper;
import app.checklist.core.settings.AppSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.UUID;

import com.dravanex.checklist.helper.tasks.TreeCallback;
/**
 * Keeps everything needed to rebuild the same dialog; RetryClickListener and ExportResultCallback
 * read these package-private fields directly.
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

    /**
     * Chooses the branch taken in onClick and, for exports, which filename label
     * ExportResultCallback updates.
     */
    final ListDialog.DialogKind kind;
    /**
     * Adapter of the shown dialog; its getSelectedIds() is the user's choice, read at click time
     * and again inside the background tasks.
     */
    final ItemAdapter selection;
    /**
     * The raw rows shown, iterated through an unchecked cast to SelectableItem and handed back
     * unchanged when the dialog is reopened.
     */
    final ArrayList list;
    final ChecklistActivity activity;
    final SelectionListener listener;
    /**
     * Kept only so RetryClickListener can reopen the dialog with the same title.
     */
    final int titleRes;
    /**
     * ListDialog passes its enableAllCheckBox value here, so this reflects whether select-all was
     * offered, which RetryClickListener passes on as the selection mode.
     */
    final boolean multiSelect;

    ConfirmClickListener(
                         ListDialog.DialogKind kind,
                         ItemAdapter selection,
                         ArrayList list,
                         ChecklistActivity activity,
                         SelectionListener listener,
                         int titleRes,
                         boolean multiSelect
    ) {

        this.kind = kind;
        this.selection = selection;
        this.list = list;
        this.activity = activity;
        this.listener = listener;
        this.titleRes = titleRes;
        this.multiSelect = multiSelect;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onClick(DialogInterface dialog, int which) {

        // First PDF step: the chosen item ids are stored in the static selectedIds so the second
        // dialog and the report task can still read them after this dialog closes.
        if (kind == DialogKind.PDF_INSPECTIONITEMS) {
            // A fresh list replaces any ids left from an earlier run.
            ListDialog.selectedIds = new ArrayList<>();
            ListDialog.selectedIds.addAll(
                    selection.getSelectedIds());

            // Einteilung erstellen nach Prüfung.
            ArrayList<SelectableItem> list1 = new ArrayList<>();
            // Id of the item whose separator was added last; a header is added when the item id
            // changes, so adjacent rows with the same id would share one header.
            UUID currentInspection = null;
            // Rows keep the order of list; rows that are not InspectionItem, and items not chosen,
            // add nothing to list1.
            for (SelectableItem item : (ArrayList<SelectableItem>) list) {
                if (item instanceof InspectionItem) {
                    InspectionItem lItem = (InspectionItem) item;
                    if (ListDialog.selectedIds.contains(lItem.GetId())) {

                        ArrayList<SelectableItem> listTemp = new ArrayList<>();
                        // Collects into listTemp the inspection lists of this item that pass the
                        // active export filters; with no filter active every list is kept.
                        for (InspectionList assmt : lItem.GetInspectionLists()) {
                            // Filter anwenden
                            if (ExportOptions.filterByDeadline ||
                                    ExportOptions.filterBySelection ||
                                    ExportOptions.filterByDanger) {

                                // A list is dropped when any active filter fails: deadline needs
                                // an earliest deadline, selection needs a most dangerous
                                // assessment, danger needs that assessment to have a grade above
                                // zero. Example: with only filterByDanger on, a list whose worst
                                // assessment has grade 0 is skipped.
                                if((ExportOptions.filterByDeadline &&
                                            assmt.GetEarliestDeadline() == null) ||
                                    (ExportOptions.filterBySelection &&
                                            assmt.GetMostDangerousAssessment() == null) ||
                                        (ExportOptions.filterByDanger &&
                                                (assmt.GetMostDangerousAssessment() == null ||
                                        activity.getDatabaseHelper().getAssessment(assmt.GetMostDangerousAssessment()).GetDangermentGrade() <= 0)) ) {

                                    // Wenn der Filter nicht zutrifft, dann dieses Element überspringen
                                    continue;
                                }
                                listTemp.add(assmt);
                            } else {
                                listTemp.add(assmt);
                            }

                        }

                        // Trenner einfügen, wenn ein neues Element beginnt
                        if (currentInspection == null || !UuidUtils.areEqual(currentInspection, lItem.GetId())) {
                            currentInspection = lItem.GetId();
                            // The item's header row comes before its lists or its placeholder
                            // text.
                            list1.add(new InspectionItemSeparator(lItem, true));
                        }

                        // When nothing survives, a text row explains why: the filter message if
                        // the item has lists and a filter is active, otherwise the no-lists
                        // message.
                        if (listTemp.size() <= 0) {
                            String text;
                            if (lItem.GetInspectionLists().size() > 0 &&
                                    (ExportOptions.filterByDeadline ||
                                        ExportOptions.filterBySelection ||
                                        ExportOptions.filterByDanger)) {
                                text = activity.getResources().getString(StringIds.pdf_dialog_no_elements);
                                // Only one filter name is appended, tested in the order selection,
                                // danger, deadline; with selection and deadline both on, the text
                                // names selection.
                                if (ExportOptions.filterBySelection) {
                                    text = StringUtils.join(": ", new String[]{text, activity.getResources().getString(StringIds.gesetzter_auswahl)});
                                } else if (ExportOptions.filterByDanger) {
                                    text = StringUtils.join(": ", new String[]{text, activity.getResources().getString(StringIds.gesetzter_gefaehrdung)});
                                } else if (ExportOptions.filterByDeadline) {
                                    text = StringUtils.join(": ", new String[]{text, activity.getResources().getString(StringIds.gesetzter_frist)});
                                }
                            } else {
                                text = activity.getResources().getString(StringIds.no_inspectionlists);
                            }

                            // Placeholder row with no data object behind it.
                            list1.add(new TextSeparator(null, text, true));
                        } else {

                            // Surviving lists are ordered by their displayed title using
                            // String.compareTo, so the order is case-sensitive, with upper case
                            // before lower case.
                            Collections.sort(listTemp, new Comparator<SelectableItem>() {
                                @Override
                                public int compare(SelectableItem type1, SelectableItem type2) {
                                    return type1.GetTitle(activity).
                                            compareTo(type2.GetTitle(activity));
                                }
                            });

                            // Füge alle Elemente ein.
                            list1.addAll(listTemp);
                        }


                    }
                }
            }

            // Keine Inspections ausgewählt!
            if (ListDialog.selectedIds.size() <= 0) {
                // The empty check comes after list1 is built; with nothing chosen only a short
                // toast appears, with no second dialog and no task.
                Toast.makeText(activity, StringIds.no_elements_selected, Toast.LENGTH_SHORT).show();
            } else {
                // With selectInspectionLists the grouped list1 is offered as a second,
                // multi-select dialog without a listener; its confirm arrives in the
                // PDF_INSPECTIONLISTS branch below.
                if (ExportOptions.selectInspectionLists) {
                    ListDialog.showDialog(StringIds.pdf_spezial_auswahl_pruefliste_waehlen, DialogKind.PDF_INSPECTIONLISTS,
                            list1, null, activity, true);
                } else {
                    // Otherwise the reports are generated directly in a background task; execute
                    // returns true only when no error text was collected.
                    activity.runTask(StringIds.pdf_erzeugen, new ListFilter() {
                        @Override
                        public boolean execute(final ProgressListener progressListener) {

                            ArrayList<Inspection> inspections = new ArrayList<>();

                            // Walks the stored ids and stops at the first one the database
                            // resolves, so at most one inspection is collected; ids that resolve
                            // to null are passed over.
                            for (UUID currentInspectionItemId : ListDialog.selectedIds) {
                                InspectionItem item = activity.getDatabaseHelper().getInspectionItem(currentInspectionItemId);
                                if (item != null) {
                                    // the item holds its inspection as a bare id: read it whole
                                    activity.getDatabaseHelper().refreshInspectionItem(item, true);
                                    inspections.add(item.GetInspection());
                                    break;
                                }
                            }

                            String errorString = "";
                            // With no inspection found the loop below does nothing, and this text
                            // reaches the user as a PDF error toast unless a photo or critical
                            // error is flagged.
                            if(inspections.size() <= 0){
                                errorString += activity.getResources().getString(StringIds.no_elements_selected) + " - " + activity.getResources().getString(StringIds.please_try_again_later);
                            }
                            // Set when the progress listener reports cancellation after createPdf;
                            // it suppresses every message on the UI thread.
                            boolean cancelled = false;
                            try {
                                int index = 0;
                                for (Inspection curInspection : inspections) {
                                    // Cancellation before a report starts returns false at once,
                                    // which skips temp cleanup and the UI callback.
                                    if (CancelCheck.isCancelled(
                                            progressListener) == true) {
                                        return false;
                                    }
                                    // Progress text shows the 1-based report number over the
                                    // total, for example the label followed by 1/1.
                                    progressListener.setMessage(
                                            activity.getResources().getString(StringIds.berichte) +
                                                    " " + (index + 1) + "/" + inspections.size());

                                    // Both files are named by inspection id; the PDF is written to
                                    // the temp folder and moved into the inspection folder only
                                    // when not cancelled, so a cancelled run leaves the existing
                                    // report in place.
                                    File reportFile = new File(FileStorage.getInspectionPath(curInspection), curInspection.GetId() + ".pdf");
                                    File tempFile = new File(FileStorage.getPdfTempPath(), curInspection.GetId() + ".pdf");

                                    // regenerateReports overrides skipExistingReports. The check
                                    // looks at the report in the inspection folder.
                                    if (ExportOptions.skipExistingReports && !ExportOptions.regenerateReports) {
                                        if (reportFile.exists()) {
                                            // Bereits vorhandenen Report überspringen
                                            continue;
                                        }
                                    }

                                    // iids collects the ids passed to createPdf: inspection list
                                    // ids of the chosen items in this inspection, then the stored
                                    // item ids, then the adapter's selected ids; duplicates are
                                    // not removed.
                                    ArrayList<UUID> iids = new ArrayList<>();
                                    for (InspectionItem inspItem : curInspection.GetInspectionItems()) {
                                        // Only chosen items of this inspection contribute their
                                        // inspection list ids.
                                        if (ListDialog.selectedIds.contains(inspItem.GetId())) {

                                            for (InspectionList assmt : inspItem.GetInspectionLists()) {
                                                iids.add(assmt.GetId());
                                            }

                                        }
                                    }

                                    if (ListDialog.selectedIds != null && ListDialog.selectedIds.size() > 0) {
                                        iids.addAll(ListDialog.selectedIds);
                                    }

                                    if (selection.getSelectedIds().size() > 0) {
                                        iids.addAll(selection.getSelectedIds());
                                    }

                                    // The three filter flags and the remaining report options come
                                    // from the static ExportOptions; progressListener is passed on
                                    // with the id list.
                                    AppSettings.getInstance().createPdf(curInspection, tempFile,
                                            activity,
                                            ExportOptions.filterByDeadline,
                                            ExportOptions.filterByDanger,
                                            ExportOptions.filterBySelection,
                                            ExportOptions.reportOption4,
                                            ExportOptions.reportOption5,
                                            ExportOptions.reportOption6,
                                            ExportOptions.reportOption7,
                                            ExportOptions.reportOption8,
                                            ExportOptions.reportOption9,
                                            ExportOptions.reportOption10,
                                            ExportOptions.reportOption11,
                                            ExportOptions.reportOption12,
                                            ExportOptions.reportOption13,
                                            ExportOptions.reportOption14,
                                            ExportOptions.reportOption15, progressListener, iids);

                                    // selectedIds is emptied after the first report, so later loop
                                    // passes and later PDF dialogs start with no stored ids.
                                    ListDialog.selectedIds = new ArrayList<>();

                                    // Checked only after createPdf returns; a cancelled report is
                                    // not moved, and the loop goes on to the next inspection.
                                    if (progressListener.isCancelled() == true) {
                                        cancelled = true;
                                    } else {
                                        // Erfolgreich - Datei verschieben
                                        FileStorage.move(tempFile, reportFile);
                                    }

                                    // Errors recorded by PdfReportHelper during this report are
                                    // appended to errorString.
                                    if (!StringUtils.isEmpty(PdfReportHelper.getErrorLog())) {
                                        errorString +=
                                                PdfReportHelper.getErrorLog();
                                    }
                                    index++;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                errorString += e.toString();
                            }

                            // Both temp folders are emptied whenever the loop ends normally or by
                            // exception, but not after the early return on cancellation.
                            FileStorage.delete(
                                    new File(FileStorage.getPdfTempPath()), false);
                            FileStorage.delete(
                                    new File(FileStorage.getTempDirectory()), false);

                            // Final copies so the Runnable can capture the outcome.
                            final boolean wasCancelled = cancelled;
                            final String errorText = errorString;
                            // The outcome is reported on the UI thread because toasts and the
                            // success handler work on the activity.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (wasCancelled == false) {
                                        // Checked in the order photo error, critical error, any
                                        // error text; only a run with none of them shows success
                                        // and calls ExportSuccessHandler.
                                        if (PdfReportHelper.isPhotoError()) {
                                            try {
                                                Toast.makeText(activity,
                                                        activity.getResources().getString(StringIds.android_meldet) + " " + activity.getResources().getString(StringIds.pdf_photo_error),
                                                        Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                // If showing the toast throws, the error text is
                                                // logged here.
                                                ListDialog.getLogger().error(inspections.toString(), errorText);
                                                e.printStackTrace();
                                            }
                                        } else if (PdfReportHelper.isCriticalError()) {
                                            try {
                                                Toast.makeText(activity,
                                                        activity.getResources().getString(StringIds.android_meldet) + " " + activity.getResources().getString(StringIds.pdf_photo_error),
                                                        Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                ListDialog.getLogger().error(inspections.toString(), errorText);
                                                e.printStackTrace();
                                            }
                                        } else if (!StringUtils.isEmpty(errorText)) {
                                            try {
                                                Toast.makeText(activity,
                                                        activity.getResources().getString(StringIds.android_meldet) + " " + activity.getResources().getString(StringIds.pdf_error) + ": " + errorText,
                                                        Toast.LENGTH_LONG).show();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            Toast.makeText(activity, activity.getResources().getString(StringIds.pdf_success),
                                                    Toast.LENGTH_SHORT).show();
                                            ExportSuccessHandler.onExportSuccess(activity);
                                        }

                                        // Any error text is logged together with the inspections,
                                        // even after a photo or critical error toast.
                                        if (!StringUtils.isEmpty(errorText)) {
                                            ListDialog.getLogger().error(inspections.toString(), errorText);
                                        }
                                    }
                                }
                            });

                            // The task result ignores cancellation, because cancelling inside
                            // createPdf adds no error text.
                            return StringUtils.isEmpty(errorString);
                        }
                    },
                            ExportOptions.reportTaskOption, true, false);
                }
            }
        } else if (kind == DialogKind.PDF_INSPECTIONLISTS) {
            // Second PDF step, confirmed in the grouped dialog opened above; it runs the same kind
            // of report task, but the ids come only from selectedIds and from the rows picked in
            // this second dialog.
            activity.runTask(StringIds.pdf_erzeugen, new ListFilter() {
                @Override
                public boolean execute(final ProgressListener progressListener) {

                    ArrayList<Inspection> inspections = new ArrayList<>();

                    // Ein Element genügt...
                    for (UUID currentInspectionItemId : ListDialog.selectedIds) {
                        InspectionItem item = activity.getDatabaseHelper().getInspectionItem(currentInspectionItemId);
                        if (item != null) {
                            // the item holds its inspection as a bare id: read it whole
                            activity.getDatabaseHelper().refreshInspectionItem(item, true);
                            inspections.add(item.GetInspection());
                            break;
                        }
                    }

                    String errorString = "";
                    if(inspections.size() <= 0){
                        errorString += activity.getResources().getString(StringIds.no_elements_selected) + " - " + activity.getResources().getString(StringIds.please_try_again_later);
                    }
                    boolean cancelled = false;
                    try {
                        int index = 0;
                        // Same per-inspection steps as the first report task: cancel check,
                        // progress text, optional skip of an existing report, createPdf to a temp
                        // file, move, and error collection.
                        for (Inspection curInspection : inspections) {
                            if (CancelCheck.isCancelled(
                                    progressListener) == true) {
                                return false;
                            }
                            progressListener.setMessage(
                                    activity.getResources().getString(StringIds.berichte) +
                                            " " + (index + 1) + "/" + inspections.size());

                            File reportFile = new File(FileStorage.getInspectionPath(curInspection), curInspection.GetId() + ".pdf");
                            File tempFile = new File(FileStorage.getPdfTempPath(), curInspection.GetId() + ".pdf");

                            if (ExportOptions.skipExistingReports && !ExportOptions.regenerateReports) {
                                if (reportFile.exists()) {
                                    // Bereits vorhandenen Report überspringen
                                    continue;
                                }
                            }

                            // Unlike the first step, no inspection list ids are read from the
                            // inspection itself; only the stored item ids and this dialog's picked
                            // row ids are passed.
                            ArrayList<UUID> iids = new ArrayList<>();

                            if (ListDialog.selectedIds != null && ListDialog.selectedIds.size() > 0) {
                                iids.addAll(ListDialog.selectedIds);
                            }

                            if (selection.getSelectedIds().size() > 0) {
                                iids.addAll(selection.getSelectedIds());
                            }

                            AppSettings.getInstance().createPdf(curInspection, tempFile,
                                    activity,
                                    ExportOptions.filterByDeadline,
                                    ExportOptions.filterByDanger,
                                    ExportOptions.filterBySelection,
                                    ExportOptions.reportOption4,
                                    ExportOptions.reportOption5,
                                    ExportOptions.reportOption6,
                                    ExportOptions.reportOption7,
                                    ExportOptions.reportOption8,
                                    ExportOptions.reportOption9,
                                    ExportOptions.reportOption10,
                                    ExportOptions.reportOption11,
                                    ExportOptions.reportOption12,
                                    ExportOptions.reportOption13,
                                    ExportOptions.reportOption14,
                                    ExportOptions.reportOption15, progressListener, iids);

                            // Emptied here as well, so selectedIds holds nothing once the first
                            // report is created.
                            ListDialog.selectedIds = new ArrayList<>();

                            if (progressListener.isCancelled() == true) {
                                cancelled = true;
                            } else {
                                // Erfolgreich - Datei verschieben
                                FileStorage.move(tempFile, reportFile);
                            }

                            if (!StringUtils.isEmpty(PdfReportHelper.getErrorLog())) {
                                errorString +=
                                        PdfReportHelper.getErrorLog();
                            }
                            index++;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorString += e.toString();
                    }

                    FileStorage.delete(
                            new File(FileStorage.getPdfTempPath()), false);
                    FileStorage.delete(
                            new File(FileStorage.getTempDirectory()), false);

                    final boolean wasCancelled = cancelled;
                    final String errorText = errorString;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (wasCancelled == false) {
                                // This path does not check isPhotoError and does not call the
                                // success handler.
                                if (PdfReportHelper.isCriticalError()) {
                                    try {
                                        Toast.makeText(activity,
                                                activity.getResources().getString(StringIds.android_meldet) + " " + activity.getResources().getString(StringIds.pdf_photo_error),
                                                Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        ListDialog.getLogger().error(inspections.toString(), errorText);
                                        e.printStackTrace();
                                    }
                                } else if (!StringUtils.isEmpty(errorText)) {
                                    try {
                                        Toast.makeText(activity,
                                                activity.getResources().getString(StringIds.android_meldet) + " " + activity.getResources().getString(StringIds.pdf_error) + ": " + errorText,
                                                Toast.LENGTH_LONG).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Toast.makeText(activity,
                                            activity.getResources().getString(StringIds.pdf_success),
                                            Toast.LENGTH_SHORT).show();
                                }

                                if (!StringUtils.isEmpty(errorText)) {
                                    // Any error text is logged with the inspections after the
                                    // toast.
                                    ListDialog.getLogger().error(inspections.toString(), errorText);
                                }
                            }
                        }
                    });

                    return StringUtils.isEmpty(errorString);
                }
            },
                    ExportOptions.reportTaskOption, true, false);
        } else if (kind == DialogKind.PRUEFUNGEN_INFO_BEFORE_IMPORT) {
            // Import-info confirm: each chosen id becomes a key mapped to true, and the result
            // goes straight to the listener without a task.
            HashMap<UUID, Boolean> selectedIdMap = new HashMap<>();
            for (UUID id : selection.getSelectedIds()) {
                selectedIdMap.put(id, true);
            }
            listener.onSelected(new InspectionImportInfoResult(selectedIdMap));
        } else if (
                kind == DialogKind.EXPORTIERTE_PRUEFUNGEN_LOESCHEN ||
                        kind == DialogKind.EXPORTIERTE_DATENBANKEN_LOESCHEN ||
                        kind == DialogKind.EXPORTIERTE_PRUEFLISTENVORLAGEN_LOESCHEN ||
                        kind == DialogKind.EXPORTIERTE_TEXTVORLAGEN_LOESCHEN ||
                        kind == DialogKind.EXPORTIERTE_PRUEFUNGS_BILDER_LOESCHEN
        ) {
            // Delete kinds: each row whose id is selected is cast to DbFile, its file is deleted,
            // and its path is passed to AttachmentFiles.scanFiles.
            activity.runTask(StringIds.pr_loeschen, new ListFilter() {
                @Override
                public boolean execute(final ProgressListener progressListener) {
                    // max is the selection size; it is at least 1 whenever the loop body runs,
                    // because the body runs only for a selected id, so the division below cannot
                    // be by zero.
                    int max = selection.getSelectedIds().size();
                    int current = 0;
                    for (SelectableItem curItem : (ArrayList<SelectableItem>) list) {
                        if (selection.getSelectedIds().contains(curItem.GetId())) {
                            DbFile reportFile = (DbFile) curItem;
                            // A failure on one file is printed and the loop moves on to the next.
                            try {
                                reportFile.GetFile().delete();
                                AttachmentFiles.scanFiles((Activity) ChecklistActivity.getCurrentActivity(), new String[]{reportFile.GetFile().getPath()});
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            // Progress is computed before counting the current file, so with 4
                            // files it reports 0, 25, 50 and 75.
                            progressListener.setProgress(current * 100 / max);
                            current++;
                        }
                    }
                    // The returned value is not read by the callback below.
                    return false;
                }
            },
                    new TreeCallback() {
                        @Override
                        public void onResult(Object result) {
                            // The count shown is the size of the selection, read again when the
                            // task finishes.
                            Toast.makeText(activity,
                                    selection.getSelectedIds().size() + " " + activity.getResources().getString(StringIds.erfolgreich_geloescht),
                                    Toast.LENGTH_LONG).show();

                            // Only ExportActivity has its free-space display refreshed.
                            if (activity instanceof ExportActivity) {
                                ((ExportActivity) activity).refreshFreeSpace();
                            }
                        }

                        @Override
                        public void onProgress(ProgressListener progressListener) {
                        }
                    },
                    true, false);
        } else {

            // Hinweis anzeigen, wenn kein Element ausgewählt wurde
            if (selection.getSelectedIds().size() <= 0) {
                // Nothing selected: a notice dialog whose OK button reopens the same list dialog
                // through RetryClickListener, built from the values kept in this listener.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(StringIds.hinweis);
                builder.setMessage(StringIds.kein_element_ausgewaehlt);
                builder.setPositiveButton(android.R.string.ok,
                        new RetryClickListener(this));
                builder.show();
            } else {
                ListDialog.getLogger().info("Start ExportAsXml from ListDialog!");
                // Otherwise the selected ids are exported to the export directory;
                // ExportResultCallback receives the result and reads kind and activity from this
                // listener.
                ExportAsXml.export(selection.getSelectedIds(), activity,
                        new ExportResultCallback(this), kind, true, FileStorage.getExportDirectory());
            }
        }
    }
}
