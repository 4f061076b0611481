package app.export.dialog;

import com.dravanex.checklist.helper.tasks.TreeCallback;

/**
 * The options of the next PDF report, read by ListDialog and ConfirmClickListener when the
 * PDF_INSPECTIONITEMS / PDF_INSPECTIONLISTS dialogs confirm. Inspections_PdfListActivity sets
 * them from its options dialog before it opens the first dialog. They are static, so they stay
 * as set for every later report until changed.
 * <p>
 * reportOption4..15 are passed by position to AppSettings.createPdf, which hands them on to
 * InspectionPdfBuilder in the same order; the comment of each names the builder parameter.
 */
public class ExportOptions {

    /** Only points with a deadline. */
    public static boolean filterByDeadline = false;
    /** Only points with a danger grade above 0 (which needs an answer). */
    public static boolean filterByDanger = false;
    /** Only answered points (InspectionPdfBuilder's filterAssessed). */
    public static boolean filterBySelection = false;

    /** After the objects, let the user pick single checklists in a PDF_INSPECTIONLISTS dialog. */
    public static boolean selectInspectionLists = false;
    /** Skip an inspection whose report already exists in its inspection folder... */
    public static boolean skipExistingReports = false;
    /** ...unless the reports are to be made again, which wins over skipExistingReports. */
    public static boolean regenerateReports = true;

    /** showPointPhotos: without a filter, every point is printed (and its photos counted). */
    public static boolean reportOption4 = true;
    /** includeCoverSheet: also selects the small (two per row) photo boxes of the point rows. */
    public static boolean reportOption5 = true;
    /** incomingOnly. */
    public static boolean reportOption6 = false;
    /** outcomingOnly. */
    public static boolean reportOption7 = false;
    /** showComment. */
    public static boolean reportOption8 = true;
    /** showOverview: the measure plan (Massnahmenplan) with its directory. */
    public static boolean reportOption9 = true;
    /** showShelfAttachments: the shelf classification appendix. */
    public static boolean reportOption10 = false;
    /** showSectionHeaders. */
    public static boolean reportOption11 = true;
    /** showAttachments: the objects' photos beside their details. */
    public static boolean reportOption12 = true;
    /** showSignatures: the signatures under every object of the measure plan. */
    public static boolean reportOption13 = false;
    /** showCalculation: the per-assessment-list calculation of the directory. */
    public static boolean reportOption14 = false;
    /** pageBreakPerItem. */
    public static boolean reportOption15 = false;

    /**
     * Called on the UI thread when the report task has ended (the screen opens or shares the
     * report from there). null runs the task without a callback.
     */
    public static TreeCallback reportTaskOption = null;
}
