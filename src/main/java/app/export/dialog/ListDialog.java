/*
 * Builds and shows the list selection dialog used for exports, imports, deletes and PDF reports,
 * with an optional select-all checkbox. The kind decides the confirm button text, and confirming
 * is handled by ConfirmClickListener. When select-all is not offered there is no confirm button,
 * and tapping a row reports it to the listener and closes the dialog. The static selectedIds
 * carries PDF selections between the two PDF dialogs, and cancelling clears it.
 */
package app.export.dialog;

import app.checklist.core.R;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.dialoglistelements.AssessmentListSeparator;
import com.dravanex.checklist.data.dialoglistelements.InspectionImportInfo;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.FileStorage;

import app.resources.StringIds;
import app.checklist.core.adapter.ItemAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

import com.dravanex.checklist.helper.tasks.TreeCallback;
public class ListDialog {

    private static Logger logger = null;
    /**
     * Created on the first call and reused after that.
     */
    public static Logger getLogger(){
        if(logger == null){
            logger = new Logger(ListDialog.class.getName());
        }
        return logger;
    }

    /**
     * Copies the provider's items for the kind into a new list before showing it.
     */
    public static void showDialogFromProvider(final int titleRes, DialogKind kind,
                                              ItemProvider provider,
                                              SelectionListener listener,
                                              final ChecklistActivity activity, final boolean multiSelect){

        ArrayList<SelectableItem> list = new ArrayList<>();
        list.addAll(provider.getItems(kind));
        showDialog(titleRes, kind, list, listener, activity, multiSelect);
    }


    /**
     * Item ids chosen in the first PDF dialog; ConfirmClickListener fills and resets it, and
     * cancelling a dialog clears it. Being static, it outlives any one dialog.
     */
    public static ArrayList<UUID> selectedIds = new ArrayList<>();
    public static void showDialog(final int titleRes, final DialogKind kind,
                                  final ArrayList<SelectableItem> list,
                                  final SelectionListener listener,
                                  final ChecklistActivity activity,
                                  final boolean multiSelect) {

        // Holder that lets the row click listener reach the dialog returned by builder.show()
        // below, since a captured local must be effectively final.
        final AlertDialog[] dialog = {null};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        builder.setTitle(titleRes);

        // Checkbox, Text und Listenansicht aus dem Layout holen
        final View dialogLayout = View.inflate(activity, R.layout.dialog_listview, null);
        final CheckBox allCheckBox = (CheckBox) dialogLayout.findViewById(R.id.all_checkbox);
        final TextView allText = (TextView) dialogLayout.findViewById(R.id.all_text);
        final ListView listView = (ListView) dialogLayout.findViewById(R.id.list_view);
        final TextView noItems = (TextView) dialogLayout.findViewById(R.id.no_items);


        // An empty list shows the no-items text instead of the list view.
        if (list.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            noItems.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            noItems.setVisibility(View.VISIBLE);
        }

        // Select-all and the confirm button are offered for multi-select dialogs, and also for the
        // INSPECTION and INSPECTIONLIST_USERTEMPLATES kinds even when multiSelect is false.
        boolean enableAllCheckBox = multiSelect || kind == DialogKind.INSPECTION
                || kind == DialogKind.INSPECTIONLIST_USERTEMPLATES;

        // For the second PDF dialog this becomes true when no row is an InspectionList, so only
        // headers and text rows are shown; the select-all row is then hidden.
        boolean innerAssmtsSelected = false;
        if (kind == DialogKind.PDF_INSPECTIONLISTS) {
            innerAssmtsSelected = true;
            for (SelectableItem listItem : list) {
                if ((listItem instanceof InspectionList)) {
                    innerAssmtsSelected = false;
                    break;
                }
            }
        }

        // Verstecken der gesamt-Checkbox bei nur einem Element (kann nicht ausgewählt werden)
        // und auch bei manchen nicht sinnvollen Dialogen.
        if (enableAllCheckBox &&
                list.size() > 1 && !innerAssmtsSelected) {
            dialogLayout.findViewById(R.id.all_wrapper).setVisibility(View.VISIBLE);
            allText.setVisibility(View.VISIBLE);
            allCheckBox.setVisibility(View.VISIBLE);
            dialogLayout.findViewById(R.id.all_checkbox_separator).setVisibility(View.VISIBLE);
        } else {
            dialogLayout.findViewById(R.id.all_wrapper).setVisibility(View.GONE);
            allText.setVisibility(View.GONE);
            allCheckBox.setVisibility(View.GONE);
            dialogLayout.findViewById(R.id.all_checkbox_separator).setVisibility(View.GONE);
        }

        // ConfirmClickListener later reads the selection from this same adapter.
        final ItemAdapter adapter = new ItemAdapter(list, enableAllCheckBox       );
        listView.setAdapter(adapter);

        // Dem Dialog das erstellte Layout zuweisen
        builder.setView(dialogLayout);

        // Abbrechen-Button
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the import-info kind needs cleanup on this button; unlike the cancel
                // listener below, this button does not clear selectedIds.
                if (kind == DialogKind.PRUEFUNGEN_INFO_BEFORE_IMPORT) {
                    activity.runTask(StringIds.lade,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Nicht bestätigte Importdateien wieder löschen...
                                    FileStorage.delete(new File(FileStorage.getImportPath()), false);
                                }
                            }
                            ,new TreeCallback() {
                        public void onResult(Object result) {
                        }
                        public void onProgress(ProgressListener progressListener) {
                        }
                    }, true, true);
                }
            }
        });
        // Runs when the dialog is cancelled by back press or by touching outside; it clears the
        // shared selectedIds and, for import info, runs the same file cleanup as the cancel
        // button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                selectedIds.clear();
                if (kind == DialogKind.PRUEFUNGEN_INFO_BEFORE_IMPORT) {
                    activity.runTask(StringIds.lade,
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Nicht bestätigte Importdateien wieder löschen...
                                    FileStorage.delete(
                                            new File(FileStorage.getImportPath()), false);
                                }
                            }
                            , new TreeCallback() {
                        @Override
                        public void onResult(Object result) {
                        }

                        @Override
                        public void onProgress(ProgressListener progressListener) {
                        }
                    }, true, true);
                }
            }
        });
            // Checking select-all selects every row in the adapter and switches the label to the
            // deselect text; unchecking does the reverse.
            allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {

                    adapter.setAllSelected(isChecked);

                    if (isChecked) {
                        allText.setText(activity.getResources().getString(StringIds.keine_auswaehlen));
                    } else {
                        allText.setText(activity.getResources().getString(StringIds.alle_auswaehlen));
                    }
                }
            });

        // PDF dialogs replace the empty-list text with a message about the current selection.
        if (kind == DialogKind.PDF_INSPECTIONITEMS || kind == DialogKind.PDF_INSPECTIONLISTS) {
            noItems.setText(activity.getResources().
                    getString(StringIds.pdf_dialog_no_elements_for_selection));
        }

        // A confirm button is added only when select-all is offered and there is at least one row;
        // its text defaults to export and changes with kind.
        if (enableAllCheckBox && list.size() > 0) {
            int positiveButtonText = StringIds.exportieren;
            if (kind == DialogKind.PRUEFUNGEN_INFO_BEFORE_IMPORT) {
                // If no import-info row can be selected, the title changes and the select-all
                // controls are hidden, but the import button stays.
                boolean optionIsSelectable = false;
                for (SelectableItem item : list) {
                    if (item instanceof InspectionImportInfo &&
                            !((InspectionImportInfo) item).IsDisabledInSelectionList()) {
                        optionIsSelectable = true;
                        break;
                    }
                }

                if (optionIsSelectable == false) {
                    builder.setTitle(StringIds.pruefungen);
                    allText.setVisibility(View.GONE);
                    allCheckBox.setVisibility(View.GONE);
                }
                positiveButtonText = StringIds.importieren;
            } else if (kind == DialogKind.EXPORTIERTE_PRUEFUNGEN_LOESCHEN ||
                    kind == DialogKind.EXPORTIERTE_DATENBANKEN_LOESCHEN ||
                    kind == DialogKind.EXPORTIERTE_PRUEFLISTENVORLAGEN_LOESCHEN ||
                    kind == DialogKind.EXPORTIERTE_TEXTVORLAGEN_LOESCHEN ||
                    kind == DialogKind.EXPORTIERTE_PRUEFUNGS_BILDER_LOESCHEN) {

                positiveButtonText = StringIds.loeschen;
            } else if (kind == DialogKind.PDF_INSPECTIONITEMS) {
                // The first PDF dialog says continue when a second list dialog follows, and create
                // PDF otherwise.
                positiveButtonText = ExportOptions.selectInspectionLists ? StringIds.fortfahren
                        : StringIds.pdf_erzeugen;
            } else if (kind == DialogKind.PDF_INSPECTIONLISTS) {
                positiveButtonText = StringIds.pdf_erzeugen;
            }
            // ConfirmClickListener receives enableAllCheckBox as its multiSelect value, which
            // RetryClickListener later reuses.
            builder.setPositiveButton(positiveButtonText, new ConfirmClickListener(kind, adapter, list, activity, listener, titleRes, enableAllCheckBox));


        }

        dialog[0] = builder.show();

        // Bei Einzelausswahl --> direkt die Auswahl bestätigen
        if (!enableAllCheckBox) {
            // Without select-all, tapping a row confirms it at once.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
                                        long arg3) {
                    // Nicht bei Trennern.
                    if (!(adapter.getItem(arg2) instanceof AssessmentListSeparator)) {
                        listener.onSelected(adapter.getItem(arg2));
                        dialog[0].dismiss();
                    }
                }
            });
        }
    }
    /**
     * Kinds of list dialog; ListDialog, ConfirmClickListener and ExportResultCallback branch on
     * this value to choose button text, confirm action and filename label.
     */
    public enum DialogKind
    {
        TEXTTEMPLATE,
        CHECKLISTEN_VORLAGEN,
        SELECTION_VALUES_REGAL_HERSTELLER,
        SELECTION_VALUES_REGAL_REGALART,
        SELECTION_VALUES_REGAL_REGALBEDIENUNG,
        ANTWORTMOEGLICHKEITEN,
        ALL_AVAILABLE_ANTWORTMOEGLICHKEITEN,
        PRUEFUNGEN_KUNDEN,
        PRUEFUNGEN_AUFTRAGNEHMER,
        DB_IMPORT_FILES,
        PR_IMPORT_FILES,
        IMPORT_FILE_FROM_FTP,
        PLV_IMPORT_FILES,
        TV_IMPORT_FILES,
        INSPECTION,
        EXPORTIERTE_PRUEFUNGEN_LOESCHEN,
        EXPORTIERTE_DATENBANKEN_LOESCHEN,
        EXPORTIERTE_PRUEFLISTENVORLAGEN_LOESCHEN,
        EXPORTIERTE_TEXTVORLAGEN_LOESCHEN,
        EXPORTIERTE_PRUEFUNGS_BILDER_LOESCHEN,
        PRUEFUNGEN_INFO_BEFORE_IMPORT,
        INSPECTIONLIST_USERTEMPLATES,

        // Spracheinstellungen
        SPRACHEN,
        SPRACHEN_NUR_APP,

        INSPECTION_FILEATTACHMENT_EXPORT,
        PDF_INSPECTIONITEMS,
        PDF_INSPECTIONLISTS,
        SENDEN_MOEGLICHKEITEN,
        HILFE
    }
}
