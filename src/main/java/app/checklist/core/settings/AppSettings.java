package app.checklist.core.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.checklist.core.R;
import app.export.InspectionPdfBuilder;
import app.export.PdfHeaderFooter;
import app.export.PdfReport;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.LicenseHelper;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.lowagie.text.pdf.PdfPageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The edition profile of the app: which screens, menus and options it offers, the defaults for
 * new objects, and the hooks through which an edition may change titles, sorting or list
 * contents. This class is the standard edition: every option is offered, no hook is customised
 * (each hasCustom... answers false and its matching getter is then never asked), and the PDF
 * report and database helper are the app's own. Per-device user choices are not kept here but in
 * the settings store (KeyValueStore / SettingsHelper).
 */
public class AppSettings {

    /** Print stack traces of caught, otherwise ignored errors. */
    public static boolean debug = false;
    /** Open every node of the navigation tree. */
    public static boolean expandAll = false;
    /** Show the navigation tree of the inspection. */
    public static boolean treeVisible = true;
    /** The inspections come from the device's own database (there is no server edition). */
    public static boolean offlineMode = true;
    /** At start-up, check the assessment lists for consistency (a maintenance run). */
    public static boolean checkAssessments = false;
    /** At start-up, write the checklist templates out as CSV (a maintenance run). */
    public static boolean exportTemplates = false;

    private static AppSettings instance;

    public static synchronized AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    protected AppSettings() {
    }

    // ----------------------------------------------------------------- infrastructure

    /** The database helper of this edition. */
    public AppDatabaseHelper createDatabaseHelper(Context context) {
        return new AppDatabaseHelper(context) {
        };
    }

    /** Log every database write (verbose; for diagnosis only). */
    public boolean isLoggingEnabled() {
        return false;
    }

    /** Shortens the review prompt's waiting times to minutes. */
    public boolean isTestMode() {
        return false;
    }

    /** Whether the licence server granted this device a licence in this run (LicenseHelper). */
    public boolean isLicenseActive() {
        return LicenseHelper.isLicenseActive();
    }

    /** The first-run setup needs no further step in this edition. */
    public boolean isSetupComplete() {
        return true;
    }

    /**
     * Set when the web view must draw in software; the standard edition draws with the hardware
     * layer.
     */
    public boolean isHardwareLayerEnabled() {
        return false;
    }

    /** Text block describing this edition's options, written into the info file of an export. */
    public String getSettingsInfo(ChecklistActivity activity) {
        StringBuilder sb = new StringBuilder();
        if (activity != null) {
            sb.append("package=").append(activity.getPackageName()).append('\n');
        }
        sb.append("offlineMode=").append(offlineMode).append('\n');
        sb.append("treeVisible=").append(treeVisible).append('\n');
        sb.append("singlePageMode=").append(isSinglePageMode()).append('\n');
        sb.append("helpEnabled=").append(isHelpEnabled()).append('\n');
        sb.append("overscreenAllowed=").append(isOverscreenAllowed()).append('\n');
        sb.append("licenseActive=").append(isLicenseActive()).append('\n');
        return sb.toString();
    }

    // ----------------------------------------------------------------- screens and menus

    public boolean isHelpEnabled() {
        return true;
    }

    /** The overscreen help layer (and its switch on the help screen) is offered. */
    public boolean isOverscreenAllowed() {
        return true;
    }

    public boolean isExtendedMenuEnabled() {
        return true;
    }

    public boolean isSortFilterEnabled() {
        return true;
    }

    public boolean isMultiSelectEnabled() {
        return true;
    }

    public boolean isLongClickEnabled() {
        return true;
    }

    public boolean isSetAllAnswersEnabled() {
        return true;
    }

    public boolean isSaveAsTemplateEnabled() {
        return true;
    }

    /** Inspections can be changed (the inspection screen is not read-only). */
    public boolean isInspectionLocked() {
        return false;
    }

    /**
     * Single-page mode shows one tab only (the one at {@link #getSingleTabIndex()}) with the tab
     * bar hidden; the standard edition shows all tabs.
     */
    public boolean isSinglePageMode() {
        return false;
    }

    /** Zero-based tab shown in single-page mode. */
    public int getSingleTabIndex() {
        return 0;
    }

    public boolean allowsListEditing() {
        return true;
    }

    public boolean allowsItemEditing() {
        return true;
    }

    public boolean allowsListSort() {
        return true;
    }

    public boolean allowsInspectionSort() {
        return true;
    }

    public boolean allowsItemSort() {
        return true;
    }

    /** Sorting of lists that have not chosen the label-value order. */
    public boolean allowsAlwaysSort() {
        return false;
    }

    /** The order of a list before the user picks one: by title (name), A to Z. */
    public FieldKey getDefaultSort() {
        return new FieldKey(5, FieldKey.Kind.ASCENDING, false);
    }

    public void registerHelpSteps(Object helpContext, List<?> steps) {
        // the standard edition's help steps are the screens' own
    }

    public boolean hasCustomAddAction(Context context) {
        return false;
    }

    public void runCustomAddAction(Context context, Object handler, View view) {
        throw new UnsupportedOperationException("no custom add action in this edition");
    }

    // ----------------------------------------------------------------- titles and rows

    public boolean hasCustomTitle() {
        return false;
    }

    public boolean hasCustomSubtitle() {
        return false;
    }

    /** Only asked when {@link #hasCustomTitle()}; the screens build their own titles otherwise. */
    public String buildTitle(Object subject, Context context) {
        return null;
    }

    /** Only asked when {@link #hasCustomSubtitle()}. */
    public String buildSubtitle(Object subject, Context context) {
        return null;
    }

    public boolean showCode() {
        return true;
    }

    public boolean showTitle() {
        return true;
    }

    public boolean showIcon() {
        return true;
    }

    public boolean showCreationDate() {
        return true;
    }

    public boolean isCodeFieldEnabled() {
        return true;
    }

    /** Checklist rows show their field labels instead of the title. */
    public boolean isLabelTitleMode() {
        return false;
    }

    /** Icon shown for an inspection object that names no icon of its own. */
    public Drawable getBackgroundDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.fa_industry);
    }

    /** Last say over a checklist row's texts; the standard edition keeps them as built. */
    public void decorate(InspectionList list, TextView titleView, TextView subtitleView, FieldKey fieldKey) {
    }

    /** Last say over the rows of an object's info tab; the standard edition keeps them. */
    public void configureItem(InspectionItem item, Object row, List<?> rows) {
    }

    /** Every field appears in the PDF report. */
    public boolean isFieldVisible(LabelValue labelValue) {
        return true;
    }

    public boolean hasCustomSeparatorText() {
        return false;
    }

    public String getSeparatorText(InspectionItem item, FieldKey by, AppDatabaseHelper helper) {
        return null;
    }

    public boolean hasCustomCompareObj() {
        return false;
    }

    public Comparable getCompareObj(InspectionItem item, FieldKey by, AppDatabaseHelper helper) {
        return null;
    }

    public boolean hasCustomSortObj() {
        return false;
    }

    public Comparable getSortObj(InspectionItem item, FieldKey by, AppDatabaseHelper helper) {
        return null;
    }

    /**
     * Objects in the navigation tree are ordered by {@link #getItemSortCode} alone; the standard
     * edition orders them by code, fields and title instead.
     */
    public boolean sortItemsByCode() {
        return false;
    }

    /** The sort key of an object when {@link #sortItemsByCode()} is on: its code, never null. */
    public String getItemSortCode(InspectionItem item) {
        return item == null || item.GetCode() == null ? "" : item.GetCode();
    }

    /** Like {@link #sortItemsByCode()}, for the checklists below an object in the tree. */
    public boolean sortListsByCode() {
        return false;
    }

    /** The sort key of a checklist when {@link #sortListsByCode()} is on: its code, never null. */
    public String getListSortCode(InspectionList list) {
        return list == null || list.GetCode() == null ? "" : list.GetCode();
    }

    /** Order of two templates with equal titles; null leaves it to the next rule. */
    public Integer compareLists(InspectionList l1, InspectionList l2) {
        return null;
    }

    // ----------------------------------------------------------------- new objects

    public String newInspectionName() {
        return "";
    }

    public String newInspectionCode() {
        return "";
    }

    public String newItemTitle(Inspection inspection) {
        return "";
    }

    /** A checklist made from a template takes the template's title... */
    public String newListTitle(InspectionItem item, InspectionList template) {
        return template == null ? "" : template.GetTitle();
    }

    /** ...and starts without a code. */
    public String newListCode(InspectionItem item) {
        return "";
    }

    /** Fields every new object gets; the standard edition adds none. */
    public void initDefaultStaticFields(InspectionItem item, AppDatabaseHelper helper) {
    }

    /** Contacts are kept with their inspection only; the standard edition keeps no address book. */
    public void rememberContact(Contact contact) {
    }

    public boolean hasCustomInspectionPointCreation(InspectionList list) {
        return false;
    }

    public void createInspectionPoint(Activity activity, InspectionList list, Object section, Object adapter, Object anchor) {
        throw new UnsupportedOperationException("no custom point creation in this edition");
    }

    /** Further assessment list types beyond the built-in ones; none here. */
    public Collection<Integer> getAdditionalAssessmentListTypes() {
        return Collections.emptyList();
    }

    // ----------------------------------------------------------------- PDF report

    /** Writes the PDF report of one inspection to the file (options in InspectionPdfBuilder's order). */
    public void createPdf(Inspection inspection, File outputFile, ChecklistActivity activity,
                          boolean filterDeadline, boolean filterDanger, boolean filterAssessed,
                          boolean showPointPhotos, boolean includeCoverSheet, boolean incomingOnly,
                          boolean outcomingOnly, boolean showComment, boolean showOverview,
                          boolean showShelfAttachments, boolean showSectionHeaders, boolean showAttachments,
                          boolean showSignatures, boolean showCalculation, boolean pageBreakPerItem,
                          ProgressListener progress, ArrayList<UUID> selectedIds) {
        new InspectionPdfBuilder(inspection, outputFile, activity, filterDeadline, filterDanger, filterAssessed,
                showPointPhotos, includeCoverSheet, incomingOnly, outcomingOnly, showComment, showOverview,
                showShelfAttachments, showSectionHeaders, showAttachments, showSignatures, showCalculation,
                pageBreakPerItem, progress, selectedIds).generatePdf();
    }

    /** Header and footer of each page of a report section. */
    public PdfPageEvent createPageEvent(Inspection inspection, PdfReport.ReportSection section, ChecklistActivity activity) {
        return new PdfHeaderFooter(inspection, section, activity);
    }
}
