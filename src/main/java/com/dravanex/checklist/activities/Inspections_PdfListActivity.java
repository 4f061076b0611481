/*
 * Lists inspections and turns one chosen inspection into a PDF report through a chain of dialogs
 * whose choices live in static state. ExportOptions holds the report flags and the callback that
 * the report task calls when it is done, and ListDialog.selectedIds holds the ticked entries.
 * createReport must run before the report task, because it loads the inspection's objects,
 * installs a callback bound to that inspection and clears the old selection. The callback leads to
 * onReportFinished, which looks for the file named by getReportFile and hands it to openFile or
 * shareReport. showOptionsDialog and setOption share one index order, so each tick lands in the
 * matching ExportOptions field.
 */
package com.dravanex.checklist.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.checklist.core.settings.AppSettings;
import app.export.dialog.ExportOptions;
import app.export.dialog.ListDialog;
import app.export.dialog.SelectableItem;
import app.resources.StringIds;
import app.tour.TabViewProvider;

import com.dravanex.checklist.activities.base.BaseListActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.FileProviderHelper;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The list of inspections from which PDF reports are made. A tap on an inspection (through
 * InspectionNavigator.openInspection, which hands it to createReport on this ReportScreen)
 * opens the PDF_INSPECTIONITEMS dialog with the inspection's objects; ConfirmClickListener
 * then either asks for single checklists (PDF_INSPECTIONLISTS, when
 * ExportOptions.selectInspectionLists) or runs the report task. The finished report lies in the
 * inspection's folder and is offered to be opened or sent. The options menu item sets
 * ExportOptions for the next report.
 */
public class Inspections_PdfListActivity extends BaseListActivity implements TabViewProvider, InspectionNavigator.ReportScreen
{
    @Override public int getLayoutId() { return R.layout.activity_pruefungen_liste; }
    @Override public boolean allowsBackNavigation() { return true; }
    @Override public boolean showsToolbar() { return true; }
    @Override public boolean usesDrawerMenu() { return true; }
    @Override public int getNavMenuId() { return R.id.drawer_reports; }
    @Override public boolean hasOverflowMenu() { return true; }
    // GenericListHandler hides the add button on this screen.
    @Override public boolean allowsAddButton() { return false; }
    @Override public boolean isDetailScreen() { return false; }
    @Override public String getPageTitleText() { return this.getResources().getString(R.string.berichte); }
    @Override public Class getItemClass() { return Inspection.class; }
    @Override protected int getMenuResId() { return R.menu.menu_pdf_list; }
    /**
     * Resolves through asHeaderHost, which returns this activity, so the header is whatever view
     * has the id list_header in the current layout.
     */
    @Override public View getHeaderView() { return asHeaderHost().getListHeader(); }
    @Override public TabViewProvider asHeaderHost() { return this; }
    @Override public View getListHeader() { return findViewById(R.id.list_header); }
    /**
     * The cast assumes list_header_text is a TextView; any other view type there throws
     * ClassCastException.
     */
    @Override public TextView getListHeaderText() { return (TextView) asHeaderHost().getListHeader().findViewById(R.id.list_header_text); }
    @Override public FieldKey getDefaultListSort() { return AppSettings.getInstance().getDefaultSort(); }
    @Override public ArrayList<FilterCriteria.FilterType> getFilterOptions() { return FilterCriteria.FilterType.getAvailable(this); }
    @Override public ArrayList<FieldKey> getActiveFilters() { return FieldKey.getAll(this); }
    /**
     * Both checks rebuild their list on each call, so the answer follows the current filter state
     * and is never cached.
     */
    @Override public boolean hasFilterOptions() { return getFilterOptions().size() > 0; }
    @Override public boolean hasActiveFilters() { return getActiveFilters().size() > 0; }
    @Override public Integer getPopupMenuResId() { return null; }
    @Override public boolean isLicenseActive() { return AppSettings.getInstance().isLicenseActive(); }

    /**
     * Object caching is switched on only around the single read and switched off before returning.
     * The rows come without their large fields, which is why createReport reloads the chosen
     * inspection before using it.
     */
    @Override public List<IGenericListItem> getListItems() {
        List<IGenericListItem> res = new ArrayList<>();
        getDatabaseHelper().enableObjectCache();
        res.addAll(getDatabaseHelper().getInspectionsWithoutLargeFields());
        getDatabaseHelper().disableObjectCache();
        return res;
    }

    @Override
    public void handleOptionsItem(MenuItem item) {
        // The base class handles the item first; only the options entry is handled here, and other
        // ids just fall through.
        super.handleOptionsItem(item);
        if (item.getItemId() == R.id.menu_pdf_options) {
            showOptionsDialog();
        }
    }

    /**
     * The file the report task writes for this inspection (ConfirmClickListener moves it there
     * from the PDF temp folder).
     */
    public static File getReportFile(Inspection inspection) {
        // The name is the inspection id plus ".pdf": an inspection whose GetId gives 42 maps to
        // 42.pdf inside its own inspection folder, so a new report replaces the old file at the
        // same path.
        return new File(FileStorage.getInspectionPath(inspection), inspection.GetId() + ".pdf");
    }

    /**
     * Starts the dialog chain for one inspection: its objects (with their checklists loaded) in
     * the PDF_INSPECTIONITEMS dialog. When the report task has ended, onReportFinished offers the
     * report.
     */
    @Override
    public void createReport(final Inspection inspection) {
        // the list holds the inspection without its objects: read it whole
        getDatabaseHelper().refreshInspection(inspection);
        // Adding an InspectionItem to this list compiles only because it is a SelectableItem. Each
        // item goes through refreshInspectionItem before it is offered.
        ArrayList<SelectableItem> items = new ArrayList<>();
        for (InspectionItem item : inspection.GetInspectionItems()) {
            getDatabaseHelper().refreshInspectionItem(item, false);
            items.add(item);
        }
        // The callback is shared static state. Setting it before the dialog opens means the task
        // reports back for this inspection whenever it finishes. A later createReport replaces it,
        // and its onProgress does nothing, so this screen shows no progress.
        ExportOptions.reportTaskOption = new TreeCallback() {
            @Override
            public void onResult(Object result) {
                onReportFinished(inspection);
            }

            @Override
            public void onProgress(ProgressListener progress) {
            }
        };
        // Nothing from an earlier, cancelled dialog may slip into this report.
        ListDialog.selectedIds.clear();
        // This screen and true are passed on to the dialog; what follows a confirmed selection is
        // decided by ConfirmClickListener.
        ListDialog.showDialog(StringIds.pdf_spezial_auswahl_pruefobjekte_waehlen, ListDialog.DialogKind.PDF_INSPECTIONITEMS,
                items, null, this, true);
    }

    /**
     * Offers to open or send the report, if the task left one in the inspection's folder.
     */
    public void onReportFinished(Inspection inspection) {
        final File report = getReportFile(inspection);
        // A missing file, for example when the task wrote nothing, ends here with no dialog and no
        // error message.
        if (!report.exists()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.pdf_success);
        builder.setMessage(report.getName());
        builder.setPositiveButton(StringIds.pdf_ansehen, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFile(report);
            }
        });
        builder.setNeutralButton(StringIds.pdf_senden, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                shareReport(report);
            }
        });
        // A null listener just dismisses the dialog and leaves the report file where it is.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Sends the report through the system chooser.
     */
    public void shareReport(File report) {
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            // The file is handed over as a Uri from FileProviderHelper rather than a raw path;
            // FLAG_GRANT_READ_URI_PERMISSION below lets the receiving app read that Uri.
            Uri uri = FileProviderHelper.toUri(this, report, intent);
            intent.setType("application/pdf");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(StringIds.share_pdf));
            intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(StringIds.share_pdf_beschreibung));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getResources().getString(StringIds.pdf_senden)));
        } catch (Exception ex) {
            // Any failure, from building the Uri to starting the chooser, is logged and shown as a
            // long toast with the exception text. Nothing is rethrown.
            getLogger().error("Share PDF " + report, ex);
            Toast.makeText(this, getResources().getString(StringIds.android_meldet) + " " + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The report options as one multi-choice list; each tick is written into ExportOptions at
     * once, so the next report uses it.
     */
    public AlertDialog showOptionsDialog() {
        // labels and checked are parallel arrays and must keep the order of the cases in
        // setOption. For example, position 3 is pdf_option_new_page_per_inspection_item,
        // reportOption15 and case 3. Reordering only one of them ties the ticks to the wrong
        // flags.
        final int[] labels = {
                StringIds.pdf_dialog_massnahmenplan,
                StringIds.pdf_dialog_sektionstitel,
                StringIds.pdf_dialog_show_signatures_on_every_inspectionlist_page,
                StringIds.pdf_option_new_page_per_inspection_item,
                StringIds.pdf_option_show_assessment_calculation,
                StringIds.pdf_dialog_spezielleanhaenge_regal,
                StringIds.gesetzter_auswahl,
                StringIds.gesetzter_gefaehrdung,
                StringIds.gesetzter_frist,
                StringIds.pdf_spezial_auswahl,
                StringIds.vorhandene_pdfs_ueberschreiben
        };
        // The values are read fresh from ExportOptions each time the dialog opens, so it always
        // starts from the current flags.
        boolean[] checked = {
                ExportOptions.reportOption9,
                ExportOptions.reportOption11,
                ExportOptions.reportOption13,
                ExportOptions.reportOption15,
                ExportOptions.reportOption14,
                ExportOptions.reportOption10,
                ExportOptions.filterBySelection,
                ExportOptions.filterByDanger,
                ExportOptions.filterByDeadline,
                ExportOptions.selectInspectionLists,
                ExportOptions.regenerateReports
        };
        CharSequence[] texts = new CharSequence[labels.length];
        for (int i = 0; i < labels.length; i++) {
            texts[i] = getResources().getString(labels[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(StringIds.filter);
        // Each tick calls setOption at once. There is no commit step: closing the dialog by OK or
        // by Back keeps every change made.
        builder.setMultiChoiceItems(texts, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                setOption(which, isChecked);
            }
        });
        builder.setPositiveButton(android.R.string.ok, null);
        // The shown dialog is returned so callers can keep or dismiss it.
        return builder.show();
    }

    /**
     * Maps a list position to its ExportOptions field. Any position outside 0 to 10 changes
     * nothing.
     */
    static void setOption(int which, boolean value) {
        switch (which) {
            case 0: ExportOptions.reportOption9 = value; break;
            case 1: ExportOptions.reportOption11 = value; break;
            case 2: ExportOptions.reportOption13 = value; break;
            case 3: ExportOptions.reportOption15 = value; break;
            case 4: ExportOptions.reportOption14 = value; break;
            case 5: ExportOptions.reportOption10 = value; break;
            case 6: ExportOptions.filterBySelection = value; break;
            case 7: ExportOptions.filterByDanger = value; break;
            case 8: ExportOptions.filterByDeadline = value; break;
            case 9: ExportOptions.selectInspectionLists = value; break;
            // Position 10 sets two fields as opposites. Ticking it makes regenerateReports true
            // and skipExistingReports false; unticking it gives the reverse.
            case 10:
                ExportOptions.regenerateReports = value;
                ExportOptions.skipExistingReports = !value;
                break;
            default: break;
        }
    }
}
