/*
 * Builds an inspection report as one PDF from part files written to FileStorage's directory: a
 * cover sheet, a directory of inspected objects with answer-colour counts, and a content part with
 * per-object point tables, a photo appendix and a shelf legend page. generatePdf drives the order.
 * It builds the cover, then the content, which records each object's page number as an ItemEntry,
 * then the directory from those entries, and then concatenate, which merges the parts into the
 * output file and stamps page footers. The flags and selectedIds set in the constructor are state
 * shared by every stage, deciding which objects, lists and points appear. A ProgressListener
 * receives milestone percentages and is polled for cancellation between and inside stages.
 */
package app.export;

import app.checklist.core.R;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.resources.StringIds;
import app.checklist.core.settings.AppSettings;

import java.awt.Color;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.draw.LineSeparator;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.RomanNumerals;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds the export options fixed at construction and produces the report through generatePdf. It
 * inherits from PdfReportHelper the paragraph and phrase factories, the colours, the error flags
 * and closeDocumentAndStream used throughout.
 */
public class InspectionPdfBuilder extends PdfReportHelper {
    /**
     * Source of string resources, assets and the database helper; every stage reads objects
     * through activity.getDatabaseHelper().
     */
    protected ChecklistActivity activity;
    /**
     * Destination of the merged report. The part files do not go here: they are written to
     * FileStorage.getDirectory() and removed at the end of generatePdf.
     */
    protected File outputFile;
    /**
     * The three point filters. When any of them is set, a point is shown only if it passes every
     * active one: filterDeadline needs a deadline, filterAssessed needs an assessment, and
     * filterDanger needs an assessment whose danger grade is above 0. When none is set, visibility
     * falls back to showPointPhotos and, in hasPointPhotos and the directory, to whether
     * selectedIds is set.
     */
    private boolean filterDanger;
    private boolean filterDeadline;
    private boolean filterAssessed;
    /**
     * With no filter set, this decides whether points are listed in the overview tables at all,
     * and whether their attachments count in hasPointPhotos and their colours in the directory.
     */
    private boolean showPointPhotos = false;
    /**
     * Adds an inspector/customer signature table after each object's tables in the overview.
     */
    private boolean showSignatures;
    /**
     * Gates the per-object tables in addOverview. When it is false, no directory entries are
     * recorded, so createDirectory gets an empty list, returns null and no directory part is
     * produced.
     */
    private boolean showOverview = false;
    /**
     * Adds the shelf legend page at the end of the content part and its name to the cover sheet's
     * list of enclosures.
     */
    private boolean showShelfAttachments = true;
    /**
     * Adds the per-assessment-list count tables after the directory table and names them among the
     * cover sheet's enclosures.
     */
    private boolean showCalculation = false;
    /**
     * Passed to addInspectionItem, where it turns on the object-level attachment thumbnails beside
     * the object's fields.
     */
    private boolean showAttachments = true;
    /**
     * Prints the inspection comment on the cover sheet and each object's comment in its overview
     * block.
     */
    private boolean showComment;
    /**
     * Receives progress percentages and is polled through CancelCheck.isCancelled. Most
     * setProgress calls are guarded against null; several isCancelled calls in generatePdf pass it
     * without a null test.
     */
    private ProgressListener progress;
    /**
     * When non-null, restricts the report to objects and lists whose ids it contains; null means
     * everything. The same list is matched against InspectionItem ids and InspectionList ids, so a
     * list appears only if both it and its object are selected.
     */
    private ArrayList<UUID> selectedIds;
    /**
     * The inspection being exported; its objects are refreshed from the database while the report
     * is built, and markExported saves it at the end.
     */
    private Inspection inspection;
    /**
     * Writer of the content part, assigned by createContent. generatePdf passes it on to
     * createDirectory, so that call has to come after createContent.
     */
    private PdfWriter pdfWriter;
    /**
     * Starts a new page before each object in the overview.
     */
    private boolean pageBreakPerItem;
    /**
     * Three-state mode set by the constructor: false for incoming only, true for outcoming only,
     * null for both. In incoming-only mode, point photos are laid out inline by addPhotoGrid and
     * the cover sheet leaves out the photo enclosure. In the other two modes, points are
     * summarized by addAttachmentSummary instead.
     */
    private Boolean outcomingFilter;
    /**
     * Inserts a grey section title row into the overview tables before each section that has at
     * least one shown point.
     */
    private boolean showSectionHeaders = true;
    /**
     * Passed to createCoverSheet and to addPhotoGrid, and written to the log by the constructor.
     */
    private boolean includeCoverSheet;

    /**
     * Reports whether the point-photo appendix has anything to show; createCoverSheet uses the
     * answer to decide whether that enclosure is named. The method walks the selected objects and
     * lists, refreshing each from the database. It returns true at the first point attachment
     * whose file name, minus its extension, parses as a UUID that has a FileAttachment record.
     * With a filter set, only points passing it are checked. Without one, all points are checked
     * when showPointPhotos or selectedIds is set, and none when both are unset, which yields
     * false.
     */
    public boolean hasPointPhotos(){
        // check if any visible point has a file attachment
        for (InspectionItem item : inspection.GetInspectionItems()) {
            // A null selectedIds means no restriction; otherwise objects missing from it are
            // passed over without being refreshed.
            if(selectedIds != null && !selectedIds.contains(item.GetId())){
                continue;
            }
            // The object is reloaded before its lists are read; the lists are reloaded in turn
            // before their sections are read.
            activity.getDatabaseHelper().refreshInspectionItem(item, false);
            for (InspectionList list : item.GetInspectionLists()) {
                if(selectedIds != null && !selectedIds.contains(list.GetId())){
                    continue;
                }
                activity.getDatabaseHelper().refreshInspectionList(list, false);
                for (InspectionSection section : list.GetInspectionSections()) {
                    for (InspectionPoint point : section.GetInspectionPoints()) {
                        // apply the filter
                        if(filterDeadline || filterDanger || filterAssessed){
                            if(filterDeadline && point.GetDeadline() == null){
                                continue;
                            }
                            if(filterAssessed && point.GetAssessmentId() == null){
                                continue;
                            }
                            if(filterDanger){
                                if(point.GetAssessmentId() == null){
                                    continue;
                                }
                                Assessment assessment = activity.getDatabaseHelper().getAssessment(point.GetAssessmentId());
                                // A grade of 0 or less counts as not dangerous, so such points
                                // drop out under filterDanger exactly as unassessed ones do.
                                if(assessment.GetDangermentGrade() <= 0){
                                    continue;
                                }
                            }
                            // check if point has an attachment
                            ArrayList<File> attachments = AttachmentFiles.getAttachmentFiles(point);
                            if(attachments.size() > 0){
                                try {
                                    for (File attachment : attachments) {
                                        try {
                                            // The id is the file name up to its last dot. getName
                                            // carries no path separator, so lastIndexOf("/") gives
                                            // -1 and the substring starts at 0. For example,
                                            // "<uuid>.jpg" yields "<uuid>". A name without a dot
                                            // makes substring throw, and a name that is not a UUID
                                            // makes fromString throw; the inner catch logs either
                                            // case and moves to the next file.
                                            UUID attachmentId = UUID.fromString(attachment.getName().substring(attachment.getName().lastIndexOf("/") + 1, attachment.getName().lastIndexOf(".")));
                                            FileAttachment fileAttachment = activity.getDatabaseHelper().getFileAttachment(attachmentId);
                                            // A file on disk with no database record does not
                                            // count; the search goes on with the next file and
                                            // point.
                                            if(fileAttachment != null){
                                                return true;
                                            }
                                        }catch(Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                }catch (Exception ex){
                                    ex.printStackTrace();
                                }
                            }
                        }else{
                            // The two remaining branches repeat the same attachment test. When
                            // neither showPointPhotos nor selectedIds is set, no point is tested
                            // and the walk ends with false.
                            if(showPointPhotos) {
                                // check if point has an attachment
                                ArrayList<File> attachments = AttachmentFiles.getAttachmentFiles(point);
                                if (attachments.size() > 0) {
                                    try {
                                        // Failures for a single file are caught inside the loop,
                                        // so one bad name does not end the search. The outer catch
                                        // covers errors raised while iterating the list.
                                        for (File attachment : attachments) {
                                            try {
                                                UUID attachmentId = UUID.fromString(attachment.getName().substring(attachment.getName().lastIndexOf("/") + 1, attachment.getName().lastIndexOf(".")));
                                                FileAttachment fileAttachment = activity.getDatabaseHelper().getFileAttachment(attachmentId);
                                                if (fileAttachment != null) {
                                                    return true;
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }else if(selectedIds != null){
                                // check if point has an attachment
                                ArrayList<File> attachments = AttachmentFiles.getAttachmentFiles(point);
                                if (attachments.size() > 0) {
                                    try {
                                        for (File attachment : attachments) {
                                            try {
                                                UUID attachmentId = UUID.fromString(attachment.getName().substring(attachment.getName().lastIndexOf("/") + 1, attachment.getName().lastIndexOf(".")));
                                                FileAttachment fileAttachment = activity.getDatabaseHelper().getFileAttachment(attachmentId);
                                                if (fileAttachment != null) {
                                                    return true;
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }

            }
        }
        return false;
    }

    /**
     * True as soon as one object passes the selectedIds check, and only that object is refreshed.
     * An inspection with no objects, or none selected, gives false; the cover sheet then omits the
     * directory, calculation and overview enclosures.
     */
    public boolean hasItems(){
        for (InspectionItem item : inspection.GetInspectionItems()) {
            if(selectedIds != null && !selectedIds.contains(item.GetId())){
                continue;
            }
            activity.getDatabaseHelper().refreshInspectionItem(item, false);
            return true;
        }
        return false;
    }

    /**
     * Read by createCoverSheet to name the overview enclosure; addOverview reads the field
     * directly.
     */
    public boolean isOverviewEnabled() {
        return showOverview;
    }

    /**
     * True only in incoming-only mode, when outcomingFilter is false. The null state (both
     * directions) and true both read as not disabled.
     */
    public boolean isOutcomingDisabled() {
        return outcomingFilter != null && !outcomingFilter;
    }

    /**
     * Read by createCoverSheet to name the shelf enclosure; addOverview reads the field directly.
     */
    public boolean isShelfAttachmentsEnabled() {
        return showShelfAttachments;
    }

    /**
     * Read by createCoverSheet to name the calculation enclosure; createDirectory reads
     * showCalculation itself.
     */
    public boolean isCalculationEnabled() {
        return showCalculation;
    }

    /**
     * Fixed to true, so every uncancelled run of generatePdf calls createDirectory. That method
     * returns null by itself when no entries were recorded.
     */
    public boolean isDirectoryEnabled() {
        return true;
    }

    /**
     * Only stores options and logs them; no PDF work starts before generatePdf. incomingOnly maps
     * to outcomingFilter false, outcomingOnly to true, and neither to null. When both are passed
     * as true, the outcomingOnly check runs second and leaves true. In the parameter list
     * filterDeadline comes before filterDanger, unlike the field order, so positional callers must
     * follow the parameter order.
     */
    public InspectionPdfBuilder(Inspection inspection,
                                File outputFile,
                                ChecklistActivity activity,
                                boolean filterDeadline,
                                boolean filterDanger,
                                boolean filterAssessed,
                                boolean showPointPhotos,
                                boolean includeCoverSheet,
                                boolean incomingOnly,
                                boolean outcomingOnly,
                                boolean showComment,
                                boolean showOverview,
                                boolean showShelfAttachments,
                                boolean showSectionHeaders,
                                boolean showAttachments,
                                boolean showSignatures,
                                boolean showCalculation,
                                boolean pageBreakPerItem,
                                ProgressListener progress,
                                ArrayList<UUID> selectedIds) {
        // The error flags are cleared here and again at the start of generatePdf.
        resetErrorState();
        getLogger().info("==== Start PDF Generation for: " + inspection + " to: " + outputFile);
        getLogger().info("TO: " + outputFile);
        this.outputFile = outputFile;
        this.progress = progress;
        this.activity = activity;
        this.selectedIds = selectedIds;
        this.inspection = inspection;
        this.showOverview = showOverview;
        this.showShelfAttachments = showShelfAttachments;
        this.showComment = showComment;
        this.showAttachments = showAttachments;
        this.filterAssessed = filterAssessed;
        this.showPointPhotos = showPointPhotos;
        this.filterDeadline = filterDeadline;
        this.filterDanger = filterDanger;
        this.showCalculation = showCalculation;
        this.showSectionHeaders = showSectionHeaders;
        this.includeCoverSheet = includeCoverSheet;
        if(incomingOnly){
            this.outcomingFilter = false;
        }
        if(outcomingOnly){
            this.outcomingFilter = true;
        }
        if(!incomingOnly && !outcomingOnly){
            this.outcomingFilter = null;
        }
        // Both log lines print includeCoverSheet next to the mode so the chosen combination can be
        // traced in the log.
        getLogger().info("PDF Incoming: " + includeCoverSheet + " - " + incomingOnly + " - " + outcomingOnly);
        getLogger().info("PDF Outcoming: " + includeCoverSheet + " - " + this.outcomingFilter);
        this.showSignatures = showSignatures;
        this.pageBreakPerItem = pageBreakPerItem;
    }

    /**
     * Runs the whole export synchronously and reports failure only through the log and the error
     * flags, never by throwing. The part order in the output is cover, then directory if one is
     * built, then the content reports. Progress reads 10 after the cover, moves from 15 to 95
     * inside createContent, is set to 95 again before merging and 100 after. markExported runs
     * only when no cancel was seen. The object cache is switched on for the run and off in
     * finally.
     */
    public void generatePdf(){
        ArrayList<PdfReport> reports = new ArrayList<>();
        ArrayList<PdfReport> contentReports = new ArrayList<>();
        try {
            activity.getDatabaseHelper().enableObjectCache();

            // The cover sheet comes first and is built even when includeCoverSheet is false, since
            // that flag is handed to createCoverSheet only as its showIncoming argument.
            resetErrorState();
            getLogger().info("==== Start PDF Generation for: " + inspection + " to: " + outputFile);

            // create cover sheet
            reports.add(createCoverSheet(inspection, activity, includeCoverSheet, progress));
            // Progress and cancel are checked here only when a listener exists; the later checks
            // pass the field to CancelCheck without a null test.
            if(this.progress != null) {
                this.progress.setProgress(10);
                if(CancelCheck.isCancelled(this.progress)){
                    return;
                }
            }

            // create content
            getLogger().info("Start Inhalt");
            // Besides returning the content reports, createContent sets the pdfWriter field used
            // below and fills each report's entries with per-object page numbers.
            contentReports = createContent(inspection, activity, progress);
            getLogger().info("Done Inhalt");
            // Returning here skips markExported, so the objects keep their previous report dates;
            // the finally block still removes the part files.
            if(CancelCheck.isCancelled(this.progress)){
                return;
            }

            // create directory
            // create TOC which points to the generated content
            ArrayList<ItemEntry> tocEntries = new ArrayList<>();
            // Entries come from every content report. With showOverview off none were recorded,
            // the list stays empty and createDirectory returns null.
            for (PdfReport contentReport : contentReports) {
                tocEntries.addAll(contentReport.getEntries().values());
            }
            if(CancelCheck.isCancelled(this.progress)){
                return;
            }
            if(isDirectoryEnabled()){
                getLogger().info("CreateVerzeichnis");
                // Runs after createContent because the entries carry page numbers written there.
                // The directory part is placed after the cover and ahead of the content.
                PdfReport tocReport = createDirectory(inspection, tocEntries, activity, progress, pdfWriter);
                if (tocReport != null) {
                    reports.add(tocReport);
                }
                if(CancelCheck.isCancelled(this.progress)){
                    return;
                }
            }
            // Appending the content after the directory fixes the final page order: cover,
            // directory, content.
            reports.addAll(contentReports);
            if(this.progress != null) {
                this.progress.setProgress(95);
            }
            if(CancelCheck.isCancelled(this.progress)){
                return;
            }

            // concatenate final pdf
            getLogger().info("Concat");
            // hasSignature becomes true only when the contractor's logo file exists, has a
            // FileAttachment record and its thumbnail loads as an iText Image. concatenate then
            // places the page footers 50 points further left.
            File signFile = AttachmentFiles.getLogoFile(inspection.GetContractor(), activity.getDatabaseHelper());
            boolean hasSignature = false;
            if (signFile != null && signFile.exists()) {
                try {
                    // The logo's attachment id is read from its file name minus extension, in the
                    // same way as for point attachments.
                    UUID attachmentId = UUID.fromString(signFile.getName().substring(signFile.getName().lastIndexOf("/") + 1, signFile.getName().lastIndexOf(".")));
                    FileAttachment fileAttachment = activity.getDatabaseHelper().getFileAttachment(attachmentId);
                    if (fileAttachment != null) {
                        // The loaded image is discarded; only whether loading succeeds matters. A
                        // decode failure lands in one of the catches and leaves hasSignature
                        // false.
                        Image.getInstance(getThumbnailFile(signFile.getPath(), fileAttachment.GetMimeType()).getPath());
                        hasSignature = true;
                    }
                } catch (UnsatisfiedLinkError ex) {
                    // UnsatisfiedLinkError is an Error subclass but is caught first, so it only
                    // flags a photo error; other Errors flag a critical one.
                    ex.printStackTrace();
                    logError("Invalid file format error for contractor logo", ex);
                    markPhotoError();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logError("Invalid file format exception for contractor logo", ex);
                    markPhotoError();
                } catch (Error ex) {
                    ex.printStackTrace();
                    logError("Invalid file format error for contractor logo", ex);
                    markCriticalError();
                }
            }
            // Writes destPdf from whichever part files can be read; the result is not checked, and
            // markExported below depends only on the run not being cancelled.
            concatenate(reports, outputFile, hasSignature, activity);

            if(this.progress != null) {
                this.progress.setProgress(100);
            }
            // A cancel seen after the merge still skips markExported, although the output file has
            // already been written.
            if(CancelCheck.isCancelled(this.progress)){
                return;
            }

            // Reached only when no cancel was seen at any checkpoint and nothing threw.
            markExported();
            getLogger().info("===== Done with PDF Generation " + outputFile);
        }catch(Exception ex){
            // Logged under a generic message and not rethrown, so a caller cannot tell failure
            // from success by the call itself.
            logError("Unknown Error. Restart App!", ex);
        }finally {
            // The part files go whether the report was finished, cancelled or failed; concatenate
            // logs its errors instead of throwing.
            for (PdfReport report : reports) {
                // Part files are deleted; the merged output file is kept. Content files are listed
                // in both collections once merged, and a second delete of a gone file just returns
                // false.
                report.getFile().delete();
            }
            for (PdfReport report : contentReports) {
                report.getFile().delete();
            }
            // The content part is also deleted by name, because createContent leaves it out of its
            // result when addOverview reports no content or fails, and then neither loop above
            // would reach it.
            new File(FileStorage.getDirectory(), inspection.GetId()+"_massnahmenplan.pdf").delete();
            activity.getDatabaseHelper().disableObjectCache();
        }
    }

    /**
     * Marks the report as made: every object it covers gets today as its report date (which the
     * object list filters and sorts by), and the inspection is saved.
     */
    private void markExported() throws Exception {
        // One timestamp shared by every exported object, so all of them carry the same report
        // date.
        Date reportDate = new Date();
        ArrayList<InspectionItem> reportedItems = new ArrayList<>();
        for (InspectionItem item : inspection.GetInspectionItems()) {
            if (selectedIds != null && !selectedIds.contains(item.GetId())) {
                continue;
            }
            item.SetReportDate(reportDate);
            reportedItems.add(item);
        }
        // Only objects passing selectedIds get the new date. They are saved together in one call,
        // and then the inspection itself is saved.
        activity.getDatabaseHelper().saveInspectionItems(reportedItems);
        activity.getDatabaseHelper().saveSettable(inspection, true);
    }

    /**
     * Borderless blank cell; the shelf legend table uses pairs of these as spacer rows between its
     * colour rows.
     */
    public static PdfPCell emptyCell(){
        PdfPCell emptyCell = new PdfPCell();
        emptyCell.setBorderWidth(0);
        return emptyCell;
    }

    /**
     * Writes the cover part "<inspection id>_deckblatt.pdf". It holds a customer/contractor
     * address table, inspection code and name, dates, fields and status, salutation and body text,
     * and a signature table. After these come the comment, the reinspection status and the list of
     * enclosures. iText and I/O errors are logged and a PdfReport is still returned for the file
     * as far as it got; concatenate leaves out a part it cannot read.
     */
    public PdfReport createCoverSheet(Inspection inspection, ChecklistActivity activity, boolean showIncoming, ProgressListener progress) {
        File file = new File(FileStorage.getDirectory(), inspection.GetId()+"_deckblatt.pdf");
        // A4 with 50-point left and right margins, 110 at the top and 70 at the bottom.
        Document document = new Document(PageSize.A4, 50, 50, 110, 70);
        FileOutputStream stream = null;
        try {
            // A failure to open the file surfaces as an IOException and is handled by the catch
            // below, with the stream still null in finally.
            stream = new FileOutputStream(file);
            PdfWriter writer = PdfWriter.getInstance(document, stream);

            // The page event AppSettings builds for the DECKBLATT section is attached before the
            // document opens, so it is in place for the first page.
            writer.setPageEvent(AppSettings.getInstance().createPageEvent(inspection, PdfReport.ReportSection.DECKBLATT, activity));
            document.open();

            // Two equal columns: the customer block on the left, the contractor block on the
            // right. A side without data stays an empty borderless cell, so the row is still
            // complete.
            PdfPTable table = new PdfPTable(2);
            table.setWidths(new int[]{50, 50});
            table.setWidthPercentage(100);
            table.setSpacingAfter(40);

            PdfPCell leftCell = new PdfPCell();
            leftCell.setBorder(0);
            leftCell.setHorizontalAlignment(Element.ALIGN_LEFT);
            leftCell.setVerticalAlignment(Element.ALIGN_CENTER);

            PdfPCell rightCell = new PdfPCell();
            rightCell.setBorder(0);
            rightCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            rightCell.setVerticalAlignment(Element.ALIGN_CENTER);

            Contact customer = inspection.GetCustomer();

            // check whether the contact has any content
            boolean hasNoStaticFields = customer.IsEmpty_WithoutExtraFields();
            // The static fields decide first; if they are all empty, the block is still printed
            // when some extra field has a value. Visibility is not checked here, so a block whose
            // only filled fields are hidden prints just its title.
            if(hasNoStaticFields && customer.GetExtraFieldIds().size() > 0){
                for (UUID fieldId : customer.GetExtraFieldIds()) {
                    LabelValue labelValue = activity.getDatabaseHelper().getLabelValue(fieldId);
                    if(!StringUtils.isEmpty(labelValue.GetValue())){
                        hasNoStaticFields = false;
                        break;
                    }
                }
            }

            // The title and lines are printed only for a non-empty customer; the left cell is
            // added to the table either way.
            if (!hasNoStaticFields) {
                Paragraph customerTitle = createTitleParagraph(activity.getResources().getString(StringIds.kunde));
                customerTitle.setSpacingAfter(5);
                leftCell.addElement(customerTitle);

                addTextCell(leftCell, customer.GetCompany());
                addTextCell(leftCell, StringUtils.join(", ", customer.GetBranchOffice(), customer.GetDepartment()));
                addTextCell(leftCell, StringUtils.join(", ", customer.GetStreet(), customer.GetAddition()));
                // Zip code and city are joined with a space, and that result is joined to the
                // country with a comma.
                addTextCell(leftCell, StringUtils.join(", ", StringUtils.join(" ", customer.GetZipCode(), customer.GetCity()), customer.GetCountry()));
                addPrefixedTextCell(leftCell, customer.GetPhone(), activity.getResources().getString(StringIds.tel) + ": ");
                addPrefixedTextCell(leftCell, customer.GetFax(), activity.getResources().getString(StringIds.fax) + ": ");
                // A blank line separates the company address lines from the contact person lines.
                leftCell.addElement(createLeadingParagraph(" "));
                addTextCell(leftCell, StringUtils.join(", ", customer.GetTitle(), customer.GetNameContactPerson()));
                addPrefixedTextCell(leftCell, customer.GetPhoneContactPerson(), activity.getResources().getString(StringIds.tel) + ": ");
                addPrefixedTextCell(leftCell, customer.GetFaxContactPerson(), activity.getResources().getString(StringIds.fax) + ": ");
                addPrefixedTextCell(leftCell, customer.GetEmailContactPerson(), "");


                for (UUID extraFieldId : customer.GetExtraFieldIds()) {
                    LabelValue labelValue = activity.getDatabaseHelper().getLabelValue(extraFieldId);
                    // Hidden extra fields are skipped. The label comes from
                    // StringUtils.formatValue, and ": " is appended only when it is non-empty, so
                    // a field without a label prints its bare value.
                    if(!AppSettings.getInstance().isFieldVisible(labelValue)){
                        continue;
                    }
                    String label = StringUtils.formatValue(labelValue, activity);
                    if (!StringUtils.isEmpty(label)) {
                        label += ": ";
                    }
                    addPrefixedTextCell(leftCell, labelValue.GetValue(), label);
                }
            }

            Contact contractor = inspection.GetContractor();

            // Same emptiness test as for the customer, reusing hasNoStaticFields for the
            // contractor.
            hasNoStaticFields = contractor.IsEmpty_WithoutExtraFields();
            if(hasNoStaticFields && contractor.GetExtraFieldIds().size() > 0){
                for (UUID fieldId : contractor.GetExtraFieldIds()) {
                    LabelValue labelValue = activity.getDatabaseHelper().getLabelValue(fieldId);
                    if(!StringUtils.isEmpty(labelValue.GetValue())){
                        hasNoStaticFields = false;
                        break;
                    }
                }
            }

            if(!hasNoStaticFields) {

                // The contractor block mirrors the customer block but right-aligned, using the
                // right-aligned variants of the cell helpers.
                Paragraph contractorTitle = createTitleParagraph(activity.getResources().getString(StringIds.auftragnehmer));
                alignRight(contractorTitle);
                contractorTitle.setSpacingAfter(5);

                rightCell.addElement(contractorTitle);


                addRightAlignedCell(rightCell, contractor.GetCompany());
                addRightAlignedCell(rightCell, StringUtils.join(", ", contractor.GetBranchOffice(), contractor.GetDepartment()));
                addRightAlignedCell(rightCell, StringUtils.join(", ", contractor.GetStreet(), contractor.GetAddition()));
                addRightAlignedCell(rightCell, StringUtils.join(", ", StringUtils.join(" ", contractor.GetZipCode(), contractor.GetCity()), contractor.GetCountry()));
                addRightAlignedPrefixedCell(rightCell, contractor.GetPhone(), activity.getResources().getString(StringIds.tel) + ": ");
                addRightAlignedPrefixedCell(rightCell, contractor.GetFax(), activity.getResources().getString(StringIds.fax) + ": ");
                rightCell.addElement(createLeadingParagraph(" "));
                addRightAlignedCell(rightCell, StringUtils.join(", ", contractor.GetTitle(), contractor.GetNameContactPerson()));
                addRightAlignedPrefixedCell(rightCell, contractor.GetPhoneContactPerson(), activity.getResources().getString(StringIds.tel) + ": ");
                addRightAlignedPrefixedCell(rightCell, contractor.GetFaxContactPerson(), activity.getResources().getString(StringIds.fax) + ": ");
                addRightAlignedPrefixedCell(rightCell, contractor.GetEmailContactPerson(), "");


                for (UUID extraFieldId : contractor.GetExtraFieldIds()) {
                    LabelValue labelValue = activity.getDatabaseHelper().getLabelValue(extraFieldId);
                    if(!AppSettings.getInstance().isFieldVisible(labelValue)){
                        continue;
                    }
                    String label = StringUtils.formatValue(labelValue, activity);
                    if (!StringUtils.isEmpty(label)) {
                        label += ": ";
                    }
                    addRightAlignedPrefixedCell(rightCell, labelValue.GetValue(), label);
                }
            }

            // Both cells go in even when empty; a two-column PdfPTable needs both to render the
            // row.
            table.addCell(leftCell);
            table.addCell(rightCell);
            document.add(table);

            // The caption line naming the code and name headings is printed unconditionally; the
            // value line beneath it is left out when its text is empty after trimming.
            document.add(createLeadingParagraph(this.activity.getResources().getString(StringIds.code_inspection) + " | " + this.activity.getResources().getString(StringIds.name_der_pruefung)));
            String nameCode = StringUtils.join(" | ", inspection.GetCode(), inspection.GetName());
            nameCode = StringUtils.trim(nameCode);
            if(!StringUtils.isEmpty(nameCode)) {
                Paragraph nameCodeParagraph = createTitleParagraph(nameCode);
                nameCodeParagraph.setSpacingAfter(10);
                document.add(nameCodeParagraph);
            }


            // The pattern gives a two-digit day and month and a four-digit year separated by dots.
            // The start, last and next inspection dates that are set are chained on one line with
            // " | ", and the line is omitted when none is set.
            SimpleDateFormat f = new SimpleDateFormat("dd.MM.yyyy");
            String dates = "";
            if(this.inspection.GetInspectionDateStart() != null){
                dates = StringUtils.join(" | ", "", this.activity.getResources().getString(StringIds.pruefungsdatum) + ": " + f.format(this.inspection.GetInspectionDateStart()));
            }
            if(this.inspection.GetLastInspectionDate() != null){
                dates = StringUtils.join(" | ", dates, this.activity.getResources().getString(StringIds.last_inspection_date) + ": " + f.format(this.inspection.GetLastInspectionDate()));
            }
            if(this.inspection.GetNextInspectionDate() != null){
                dates = StringUtils.join(" | ", dates, this.activity.getResources().getString(StringIds.next_inspection_date) + ": " + f.format(this.inspection.GetNextInspectionDate()));
            }
            if(!StringUtils.isEmpty(dates)) {
                document.add(createLeadingParagraph(dates));
            }

            String fields = "";
            // Only fields with both a label and a value are listed, as "label: value" pairs
            // chained with " | " on one line; a null field list prints nothing.
            if(this.inspection.GetStaticAndExtraFields() != null) {
                for (UUID fieldId : this.inspection.GetStaticAndExtraFields()) {
                    LabelValue val = this.activity.getDatabaseHelper().getLabelValue(fieldId);
                    if (val != null && !StringUtils.isEmpty(val.GetLabel()) && !StringUtils.isEmpty(val.GetValue())) {
                        fields = StringUtils.join(" | ", fields, val.GetLabel() + ": " + val.GetValue());
                    }
                }
            }
            if(!StringUtils.isEmpty(fields)) {
                document.add(createLeadingParagraph(fields));
            }

            // The status line names reinspection-needed and completed only when they are true,
            // each answered with boolean_ja; with neither true the line is omitted.
            String nachpruefung = "";
            if(this.inspection.IsReinspectionNecessary()){
                nachpruefung = StringUtils.join(" | ", "", this.activity.getResources().getString(StringIds.nachpruefung_erforderlich) + ": " + this.activity.getResources().getString(StringIds.boolean_ja));
            }
            if(this.inspection.IsCompleted()){
                nachpruefung = StringUtils.join(" | ", nachpruefung, this.activity.getResources().getString(StringIds.pruefung_als_abgeschlossen_markieren) + ": " + this.activity.getResources().getString(StringIds.boolean_ja));
            }
            if(!StringUtils.isEmpty(nachpruefung)){
                document.add(createLeadingParagraph(nachpruefung));
            }

            document.add(createBodyParagraph(" \n "));


            // Salutation and body text come from the inspection and are printed at 11 point, with
            // a blank paragraph between them.
            Phrase salutationParagraph = createLeadingParagraph(inspection.GetReportSalutation());
            salutationParagraph.getFont().setSize(11);
            document.add(salutationParagraph);

            document.add(createBodyParagraph(" "));

            Phrase contentParagraph = createLeadingParagraph(inspection.GetReportContent());
            contentParagraph.getFont().setSize(11);
            document.add(contentParagraph);

            document.add(createLeadingParagraph(" "));

            // signature fields for inspector and customer
            PdfPTable signTable = new PdfPTable(2);
            int[] colWidth = {50, 50};
            signTable.setWidthPercentage(100);
            signTable.setWidths(colWidth);

            PdfPCell inspectorSignCell = new PdfPCell();
            boolean isInpectorSignSet = false;
            // The inspector image is the signature file, or the signature photo when that file is
            // null or missing on disk.
            File signFile = FileStorage.getSignFile(inspection);
            if(signFile == null || !signFile.exists()){
                signFile = FileStorage.getSignPhotoFile(inspection);
            }
            if(signFile != null && signFile.exists()) {
                try {
                    Image signImage = Image.getInstance(signFile.getPath());
                    // Fits the image inside 120 by 75 points, keeping its aspect ratio.
                    signImage.scaleToFit(120, 75);
                    signImage.setAlignment(Element.ALIGN_LEFT);
                    signImage.setSpacingAfter(10);
                    inspectorSignCell.addElement(signImage);
                    isInpectorSignSet = true;
                } catch (UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                    logError("Failed writing cover sheet inspection sign file "+ signFile, ex);
                    markPhotoError();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logError("Failed writing cover sheet inspection sign file "+ signFile, ex);
                    markPhotoError();
                } catch (Error ex) {
                    ex.printStackTrace();
                    logError("Failed writing cover sheet inspection sign file "+ signFile, ex);
                    markCriticalError();
                }
            }
            // Without an image, six blank lines keep the separator, name and caption at about the
            // height they have with a signature.
            if(!isInpectorSignSet){
                inspectorSignCell.addElement(createLeadingParagraph("\n\n\n\n\n\n"));
            }

            LineSeparator separator = new LineSeparator();
            // The signature line covers 30 percent of the cell width, left-aligned here and
            // right-aligned on the customer side.
            separator.setPercentage(30);
            separator.setAlignment(Element.ALIGN_LEFT);
            inspectorSignCell.addElement(separator);

            String inspectorLabel = activity.getResources().getString(StringIds.pruefer);
            String inspectorSign = inspection.GetInspector();
            if(!StringUtils.isEmpty(inspectorSign)){
                Phrase signPhrase = createLeadingParagraph(inspectorSign);
                signPhrase.getFont().setSize(11);
                inspectorSignCell.addElement(signPhrase);
            }
            // The role caption is printed under the line even when no inspector name is set.
            Paragraph textParagraph = createCaptionParagraph(inspectorLabel);
            textParagraph.setSpacingAfter(35);
            setParagraphColor(textParagraph, textGrey);
            inspectorSignCell.addElement(textParagraph);

            PdfPCell customerSignCell = new PdfPCell();
            boolean isCustomerSignSet = false;
            // The right-hand cell's image is the customer signature (getCustomerSignFile), or its photo
            // when that file is missing.
            signFile = FileStorage.getCustomerSignFile(inspection);
            // Same fallback as for the inspector: the customer signature photo replaces a missing
            // customer signature file.
            if(signFile == null || !signFile.exists()){
                signFile = FileStorage.getCustomerSignPhotoFile(inspection);
            }
            if(signFile != null && signFile.exists()) {
                try {
                    Image signImage = Image.getInstance(signFile.getPath());
                    signImage.scaleToFit(120, 75);
                    signImage.setAlignment(Element.ALIGN_RIGHT);
                    signImage.setSpacingAfter(10);
                    customerSignCell.addElement(signImage);
                    isCustomerSignSet = true;
                } catch (UnsatisfiedLinkError ex) {
                    ex.printStackTrace();
                    logError("Failed writing cover sheet inspection sign file "+ signFile, ex);
                    markPhotoError();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    logError("Failed writing cover sheet inspection sign file "+ signFile, ex);
                    markPhotoError();
                } catch (Error ex) {
                    ex.printStackTrace();
                    logError("Failed writing cover sheet inspection sign file "+ signFile, ex);
                    markCriticalError();
                }
            }
            // the customer signature area is only shown with a signature image or a customer name
            if(isCustomerSignSet || !StringUtils.isEmpty(inspection.GetReportCustomer())){
                if(!isCustomerSignSet){
                    customerSignCell.addElement(createLeadingParagraph("\n\n\n\n\n\n"));
                }
                LineSeparator separator1 = new LineSeparator();
                separator1.setPercentage(30);
                separator1.setAlignment(Element.ALIGN_RIGHT);
                customerSignCell.addElement(separator1);

                String customerLabel = activity.getResources().getString(StringIds.kunde);
                String customerSign = inspection.GetReportCustomer();
                if(!StringUtils.isEmpty(customerSign)){
                    Paragraph signParagraph = createLeadingParagraph(customerSign);
                    signParagraph.getFont().setSize(11);
                    alignRight(signParagraph);
                    customerSignCell.addElement(signParagraph);
                }
                Paragraph textRightParagraph = createCaptionParagraph(customerLabel);
                textRightParagraph.setSpacingAfter(35);
                alignRight(textRightParagraph);
                setParagraphColor(textRightParagraph, textGrey);
                customerSignCell.addElement(textRightParagraph);
            }

            // Both signature cells are borderless, and both are added even when the customer side
            // is empty, which completes the two-column row.
            inspectorSignCell.setBorderWidth(0);
            customerSignCell.setBorderWidth(0);

            signTable.addCell(inspectorSignCell);
            signTable.addCell(customerSignCell);
            document.add(signTable);

            // The comment paragraph starts empty and gets an italic "anmerkung" label phrase and
            // then the comment text, all at 11 point.
            if(showComment && !StringUtils.isEmpty(inspection.GetComment())){
                Paragraph anmerkungParagraph = createLeadingParagraph(null);
                anmerkungParagraph.getFont().setSize(11);
                Phrase p = createBodyPhrase(activity.getResources().getString(StringIds.anmerkung)+": ");
                makeItalic(p);
                p.getFont().setSize(11);
                anmerkungParagraph.add(p);

                Phrase anmerkungPhrase = createBodyPhrase(inspection.GetComment());
                anmerkungPhrase.getFont().setSize(11);
                anmerkungParagraph.add(anmerkungPhrase);

                anmerkungParagraph.setSpacingAfter(10);
                document.add(anmerkungParagraph);
            }

            // The reinspection status is printed on every successfully built cover sheet, as
            // boolean_ja or boolean_nein.
            String necessary = "";
            if(inspection.IsReinspectionNecessary()){
                necessary = activity.getResources().getString(StringIds.boolean_ja);
            }else{
                necessary = activity.getResources().getString(StringIds.boolean_nein);
            }

            Paragraph reinspectionParagraph = createLeadingParagraph(null);
            Phrase p = createBodyPhrase(activity.getResources().getString(StringIds.nachpruefung_erforderlich)+": ");
            makeItalic(p);
            p.getFont().setSize(11);
            reinspectionParagraph.add(p);

            Phrase necessaryPhrase = createBodyPhrase(necessary);
            necessaryPhrase.getFont().setSize(11);
            reinspectionParagraph.add(necessaryPhrase);

            reinspectionParagraph.setSpacingAfter(20);
            document.add(reinspectionParagraph);

            // Enclosure names for the "anlagen" line. Directory, calculation and overview require
            // at least one selected object. The photo entry requires a mode other than incoming
            // only plus hasPointPhotos, and the shelf entry depends only on showShelfAttachments.
            // The names are chained with ", ", and the line is omitted when the list is empty.
            ArrayList<String> attachmentCats = new ArrayList<>();

            if(hasItems()){
                attachmentCats.add(this.activity.getResources().getString(StringIds.pruefobjektverzeichnis));
                if(isCalculationEnabled()) {
                    attachmentCats.add(this.activity.getResources().getString(StringIds.pdf_assessment_calculation));
                }
                if(isOverviewEnabled()) {
                    attachmentCats.add(this.activity.getResources().getString(StringIds.pdf_uebersicht_titel));
                }
            }
            // Evaluated before the mode check, so the full walk of the selection runs even in
            // incoming-only mode.
            boolean hasPointPhotos = hasPointPhotos();
            if(!isOutcomingDisabled() && hasPointPhotos) {
                attachmentCats.add(
                        ChecklistActivity.getAppContext().getResources().getString(StringIds.anhang_fotos)
                );
            }
            if(isShelfAttachmentsEnabled()) {
                attachmentCats.add(
                        ChecklistActivity.getAppContext().getResources().getString(StringIds.pdf_spezielleanhaenge_regal)
                );
            }
            // The italic label and the joined names share one paragraph at 11 point.
            if(attachmentCats.size() > 0) {
                Paragraph anlagenParagraph = createLeadingParagraph(null);
                Phrase p1 = createBodyPhrase(activity.getResources().getString(StringIds.anlagen) + ": ");
                makeItalic(p1);
                p1.getFont().setSize(11);
                anlagenParagraph.add(p1);

                Phrase anlagenPhrase = createBodyPhrase(StringUtils.join(", ", attachmentCats));
                anlagenPhrase.getFont().setSize(11);
                anlagenParagraph.add(anlagenPhrase);

                document.add(anlagenParagraph);
            }

            // Sets 3 percent; generatePdf moves it to 10 right after this method returns.
            if (progress != null) {
                progress.setProgress(3);
            }
        }catch(DocumentException ex){
            getLogger().error("PDF Creation Error " + ex.toString());
            ex.printStackTrace();
            logError("Failed cover sheet", ex);
        }catch(IOException ex){
            getLogger().error("PDF Creation Error " + ex.toString());
            ex.printStackTrace();
            logError("Failed writing cover shett", ex);
        }finally {
            // Runs after success and after any error. Exceptions other than iText or I/O errors
            // still propagate to generatePdf after this close.
            closeDocumentAndStream(document, stream, "cover sheet", true);
        }

        return new PdfReport(file, PdfReport.ReportSection.DECKBLATT);
    }

    /**
     * Writes the content body into the open document. It adds a heading, then, per selected object
     * in sorted order, its detail block, one table of shown points per title group and optional
     * signatures; a photo appendix and the shelf legend page follow at the end. It records each
     * object's page number in report's entries for the directory. Progress moves from
     * progressStart across progressRange by objects, title groups and code groups. Returns whether
     * anything was written; on cancel it closes the document and stream itself and returns false.
     */
    public boolean addOverview(ChecklistActivity activity, Document document, Inspection inspection, ProgressListener progress,
                               FileOutputStream stream, int progressStart, int progressRange, PdfReport report, PdfWriter writer) throws DocumentException {
        boolean hasContent;
        // With showOverview off, no object tables, entries or photo appendix are written; only the
        // shelf page can still follow.
        if (showOverview) {
            ArrayList<InspectionItem> items = new ArrayList<>();
            for (InspectionItem item : inspection.GetInspectionItems()) {
                if (selectedIds != null && !selectedIds.contains(item.GetId())) {
                    continue;
                }
                activity.getDatabaseHelper().refreshInspectionItem(item, false);
                items.add(item);
            }
            // Sorts objects by code, then title, then each static/extra field value, all
            // lower-cased. Date fields use their string form, and an empty or missing value
            // becomes "ZZZZZZZ". Keys are compared pairwise, case-insensitively, on what
            // StringUtils.truncate(…, 8) leaves. For example, "Regal-0001a" and "regal-0001b" both
            // give "regal-00", so the code ties and the title decides. "ZZZZZZZ" compares like
            // "zzzzzzz", which puts empty values after most values that begin with a letter or
            // digit. A shorter key list is padded with the same placeholder.
            Collections.sort(items, new Comparator<InspectionItem>() {
                @Override
                public int compare(InspectionItem i1, InspectionItem i2) {
                    ArrayList<String> list1 = new ArrayList<String>();
                    ArrayList<String> list2 = new ArrayList<String>();
                    if (StringUtils.isEmpty(i1.GetCode())) {
                        list1.add("ZZZZZZZ");
                    } else {
                        list1.add(i1.GetCode().toLowerCase());
                    }
                    if (StringUtils.isEmpty(i2.GetCode())) {
                        list2.add("ZZZZZZZ");
                    } else {
                        list2.add(i2.GetCode().toLowerCase());
                    }
                    if (StringUtils.isEmpty(i1.GetTitle())) {
                        list1.add("ZZZZZZZ");
                    } else {
                        list1.add(i1.GetTitle().toLowerCase());
                    }
                    if (StringUtils.isEmpty(i2.GetTitle())) {
                        list2.add("ZZZZZZZ");
                    } else {
                        list2.add(i2.GetTitle().toLowerCase());
                    }
                    for (UUID id : i1.GetStaticAndExtraFields()) {
                        LabelValue val = InspectionPdfBuilder.this.activity.getDatabaseHelper().getLabelValue(id);
                        if (val != null && !StringUtils.isEmpty(val.GetValue())) {
                            if (val.IsDate() && val.GetValue_AsDate() != null) {
                                list1.add(val.GetDateValue_AsString().toLowerCase());
                            } else {
                                list1.add(val.GetValue().toLowerCase());
                            }
                        } else {
                            list1.add("ZZZZZZZ");
                        }
                    }
                    for (UUID id : i2.GetStaticAndExtraFields()) {
                        LabelValue val = InspectionPdfBuilder.this.activity.getDatabaseHelper().getLabelValue(id);
                        if (val != null && !StringUtils.isEmpty(val.GetValue())) {
                            if (val.IsDate() && val.GetValue_AsDate() != null) {
                                list2.add(val.GetDateValue_AsString().toLowerCase());
                            } else {
                                list2.add(val.GetValue().toLowerCase());
                            }
                        } else {
                            list2.add("ZZZZZZZ");
                        }
                    }
                    // n and x advance together, so n is simply the index of the key pair being
                    // compared.
                    int n = 0;
                    for (int x = 0; x < Math.max(list1.size(), list2.size()); x++) {
                        String item1 = "ZZZZZZZ";
                        if (list1.size() > n) {
                            item1 = list1.get(n);
                        }
                        String item2 = "ZZZZZZZ";
                        if (list2.size() > n) {
                            item2 = list2.get(n);
                        }
                        if (!item1.equals(item2)) {
                            int res = StringUtils.truncate(item1, 8).compareToIgnoreCase(StringUtils.truncate(item2, 8));
                            if (res != 0) {
                                return res;
                            }
                        }
                        n++;
                    }
                    return 0;
                }
            });
            // On cancel the document and stream are closed here; createContent then passes them to
            // closeDocumentAndStream a second time.
            if (progress != null && CancelCheck.isCancelled(progress)) {
                closeDocumentAndStream(document, stream, "overview", true);
                return false;
            }
            // An empty selection writes nothing in this block and leaves hasContent false unless
            // the shelf page follows.
            if (items.size() > 0) {
                // photos is handed to addAttachmentSummary or addPhotoGrid for each shown point of
                // every object, and its contents are printed after the last object.
                ArrayList<AttachableFile> photos = new ArrayList<>();
                // Each object's share of the range; for example, 80 points over 4 objects gives 20
                // per object.
                float progressPerItem = (float) progressRange / items.size();
                hasContent = false;
                boolean titleAdded = false;
                int itemIndex = 0;
                for (InspectionItem item : items) {
                    if (progress != null && CancelCheck.isCancelled(progress)) {
                        closeDocumentAndStream(document, stream, "overview", true);
                        return false;
                    }
                    ArrayList<InspectionList> lists = new ArrayList<>();
                    activity.getDatabaseHelper().refreshInspectionItem(item, false);
                    if (pageBreakPerItem) {
                        document.newPage();
                    }
                    // The heading is written once, before the first object and after its page
                    // break when pageBreakPerItem is set. It marks the part as having content even
                    // if that object turns out to have no visible list.
                    if (!titleAdded) {
                        document.add(createHeadingParagraph(activity.getResources().getString(StringIds.pdf_uebersicht_titel)));
                        hasContent = true;
                        titleAdded = true;
                    }
                    // addInspectionItem is static and places the object's block as one table kept
                    // together on a page.
                    addInspectionItem(document, item, activity, progress, showComment, showAttachments);
                    // The entry is created the first time an object is seen and gets the writer's
                    // page number right after its block is placed. concatenate numbers content
                    // pages from 1 within this part, so the two numbers agree. Objects without
                    // visible lists still get an entry and a row in the directory.
                    if (!report.getEntries().containsKey(item.GetId())) {
                        report.addEntry(new ItemEntry(item));
                    }
                    report.getEntries().get(item.GetId()).setNumber(writer.getPageNumber());
                    // A list takes part only if selected, and each one is refreshed before its
                    // sections are read.
                    for (InspectionList list : item.GetInspectionLists()) {
                        if (selectedIds != null && !selectedIds.contains(list.GetId())) {
                            continue;
                        }
                        activity.getDatabaseHelper().refreshInspectionList(list, false);
                        lists.add(list);
                    }

                    // keep only lists with at least one visible section
                    ArrayList<InspectionList> visibleLists = new ArrayList<>();
                    for (InspectionList list : lists) {
                        ArrayList<InspectionSection> visibleSections = new ArrayList<>();
                        for (InspectionSection section : list.GetInspectionSections()) {
                            for (InspectionPoint point : section.GetInspectionPoints()) {
                                // Per section: with a filter set, the first point that passes
                                // makes the section visible. With no filter, a section with at
                                // least one point is visible when showPointPhotos is on; otherwise
                                // no section is, whichever branch runs, and the object gets the
                                // no_inspectionlists note. A section without points is never
                                // visible.
                                if (!filterDeadline && !filterDanger && !filterAssessed) {
                                    if (!showPointPhotos) {
                                        if (selectedIds != null) {
                                            break;
                                        }
                                        continue;
                                    }
                                    visibleSections.add(section);
                                    break;
                                }
                                if (filterDeadline && point.GetDeadline() == null || filterAssessed && point.GetAssessmentId() == null
                                        || filterDanger && (point.GetAssessmentId() == null
                                        || activity.getDatabaseHelper().getAssessment(point.GetAssessmentId()).GetDangermentGrade() <= 0)) {
                                    continue;
                                }
                                visibleSections.add(section);
                                break;
                            }
                        }
                        if (visibleSections.size() <= 0) {
                            continue;
                        }
                        visibleLists.add(list);
                    }
                    // The note replaces this object's tables and its signature block, because
                    // continue moves to the next object; itemIndex is not advanced for it, so
                    // later progress values use a smaller index.
                    if (visibleLists.size() <= 0) {
                        Paragraph noListsParagraph = createLeadingParagraph(this.activity.getResources().getString(StringIds.no_inspectionlists));
                        noListsParagraph.setSpacingBefore(15);
                        noListsParagraph.setIndentationLeft(5);
                        document.add(noListsParagraph);
                        continue;
                    }
                    if (progress != null && CancelCheck.isCancelled(progress)) {
                        closeDocumentAndStream(document, stream, "overview", true);
                        return false;
                    }

                    // group the lists by their title labels and field labels
                    HashMap<String, ArrayList<InspectionList>> listsByTitle = new HashMap<>();
                    for (InspectionList list : visibleLists) {
                        // Group key: the list's title labels and its formatted field values,
                        // joined with ":\n", with "-" for empty values. For example, values "A",
                        // empty, "C" build "A / - / C / ", and the trailing " / " is cut to give
                        // "A / - / C". Lists with equal keys share one table.
                        String titleLabels = list.GetTitleLabelValues();
                        String fieldLabels = "";
                        for (UUID id : list.GetStaticAndExtraFields()) {
                            LabelValue value = activity.getDatabaseHelper().getLabelValue(id);
                            fieldLabels = StringUtils.isEmpty(StringUtils.formatValue(value, this.activity)) ? fieldLabels + "- / "
                                    : fieldLabels + StringUtils.formatValue(value, this.activity) + " / ";
                        }
                        if (fieldLabels.endsWith(" / ")) {
                            fieldLabels = fieldLabels.substring(0, fieldLabels.length() - 3);
                        }
                        // The key also becomes the heading of the table's second column.
                        String key = StringUtils.join(":\n", titleLabels, fieldLabels);
                        if (!listsByTitle.containsKey(key)) {
                            listsByTitle.put(key, new ArrayList<InspectionList>());
                        }
                        ArrayList<InspectionList> group = listsByTitle.get(key);
                        group.add(list);
                        listsByTitle.put(key, group);
                    }
                    ArrayList<String> titles = new ArrayList<>();
                    titles.addAll(listsByTitle.keySet());
                    // Plain String order, so the groups print in a fixed, case-sensitive sequence
                    // instead of HashMap order.
                    Collections.sort(titles);
                    // Point numbers run on across all tables of one object and restart at 1 for
                    // the next object.
                    int pointNumber = 0;
                    for (String title : titles) {
                        ArrayList<InspectionList> group = listsByTitle.get(title);
                        // Same scheme as the object comparator, but the keys are code, then field
                        // values, then title.
                        Collections.sort(group, new Comparator<InspectionList>() {
                            @Override
                            public int compare(InspectionList l1, InspectionList l2) {
                                ArrayList<String> list1 = new ArrayList<String>();
                                ArrayList<String> list2 = new ArrayList<String>();
                                if (StringUtils.isEmpty(l1.GetCode())) {
                                    list1.add("ZZZZZZZ");
                                } else {
                                    list1.add(l1.GetCode().toLowerCase());
                                }
                                if (StringUtils.isEmpty(l2.GetCode())) {
                                    list2.add("ZZZZZZZ");
                                } else {
                                    list2.add(l2.GetCode().toLowerCase());
                                }
                                for (UUID id : l1.GetStaticAndExtraFields()) {
                                    LabelValue val = InspectionPdfBuilder.this.activity.getDatabaseHelper().getLabelValue(id);
                                    if (val != null && !StringUtils.isEmpty(val.GetValue())) {
                                        if (val.IsDate() && val.GetValue_AsDate() != null) {
                                            list1.add(val.GetDateValue_AsString().toLowerCase());
                                        } else {
                                            list1.add(val.GetValue().toLowerCase());
                                        }
                                    } else {
                                        list1.add("ZZZZZZZ");
                                    }
                                }
                                for (UUID id : l2.GetStaticAndExtraFields()) {
                                    LabelValue val = InspectionPdfBuilder.this.activity.getDatabaseHelper().getLabelValue(id);
                                    if (val != null && !StringUtils.isEmpty(val.GetValue())) {
                                        if (val.IsDate() && val.GetValue_AsDate() != null) {
                                            list2.add(val.GetDateValue_AsString().toLowerCase());
                                        } else {
                                            list2.add(val.GetValue().toLowerCase());
                                        }
                                    } else {
                                        list2.add("ZZZZZZZ");
                                    }
                                }
                                if (StringUtils.isEmpty(l1.GetTitle())) {
                                    list1.add("ZZZZZZZ");
                                } else {
                                    list1.add(l1.GetTitle().toLowerCase());
                                }
                                if (StringUtils.isEmpty(l2.GetTitle())) {
                                    list2.add("ZZZZZZZ");
                                } else {
                                    list2.add(l2.GetTitle().toLowerCase());
                                }
                                int n = 0;
                                for (int x = 0; x < Math.max(list1.size(), list2.size()); x++) {
                                    String item1 = "ZZZZZZZ";
                                    if (list1.size() > n) {
                                        item1 = list1.get(n);
                                    }
                                    String item2 = "ZZZZZZZ";
                                    if (list2.size() > n) {
                                        item2 = list2.get(n);
                                    }
                                    if (!item1.equals(item2)) {
                                        int res = StringUtils.truncate(item1, 8).compareToIgnoreCase(StringUtils.truncate(item2, 8));
                                        if (res != 0) {
                                            return res;
                                        }
                                    }
                                    n++;
                                }
                                return 0;
                            }
                        });

                        // group the lists by code and field values
                        LinkedHashMap<String, ArrayList<InspectionList>> listsByCode = new LinkedHashMap<>();
                        for (InspectionList list : group) {
                            // Row key: the code, then " - " before the first field value and " / "
                            // before later ones, with "-" for empty values. For example, code R1
                            // with values A and empty gives "R1 - A / -". The LinkedHashMap keeps
                            // the sorted list order for the groups.
                            String code = StringUtils.isEmpty(list.GetCode()) ? "" : list.GetCode();
                            boolean firstField = true;
                            for (UUID id : list.GetStaticAndExtraFields()) {
                                String fieldSeparator = firstField ? " - " : " / ";
                                LabelValue value = activity.getDatabaseHelper().getLabelValue(id);
                                if (StringUtils.isEmpty(value.GetValue())) {
                                    code = StringUtils.join(fieldSeparator, code, "-");
                                } else {
                                    code = StringUtils.join(fieldSeparator, code, value.GetValue());
                                }
                                firstField = false;
                            }
                            if (!listsByCode.containsKey(code)) {
                                listsByCode.put(code, new ArrayList<InspectionList>());
                            }
                            ArrayList<InspectionList> codeGroup = listsByCode.get(code);
                            codeGroup.add(list);
                            listsByCode.put(code, codeGroup);
                        }
                        // titles is never empty, because the item has at least one visible list.
                        float progressPerTitle = progressPerItem / titles.size();
                        if (progress != null && CancelCheck.isCancelled(progress)) {
                            closeDocumentAndStream(document, stream, "overview", true);
                            return false;
                        }
                        // Five columns with relative widths 6/22/55/16/1: running number, row key,
                        // point text, answer, and a narrow colour strip.
                        int[] colWidths = {6, 22, 55, 16, 1};
                        PdfPTable table = new PdfPTable(5);
                        table.setSpacingBefore(20);
                        table.setWidths(colWidths);
                        table.setWidthPercentage(100);
                        // The header row is repeated at the top of each page the table runs onto.
                        table.setHeaderRows(1);

                        PdfPCell numberHeaderCell = new PdfPCell();
                        Paragraph numberHeader = createLeadingParagraph("#");
                        alignCenter(numberHeader);
                        resetParagraphStyle(numberHeader);
                        numberHeaderCell.addElement(numberHeader);
                        numberHeaderCell.setPaddingBottom(10);
                        numberHeaderCell.setBorderWidthLeft(0);
                        numberHeaderCell.setBorderWidthTop(0);
                        numberHeaderCell.setBorderWidthBottom(1);
                        numberHeaderCell.setBorderColor(borderGrey);
                        table.addCell(numberHeaderCell);

                        PdfPCell titleHeaderCell = new PdfPCell();
                        // The group key heads the second column, so each table shows which title
                        // group it covers.
                        Paragraph titleHeader = createLeadingParagraph(title);
                        alignCenter(titleHeader);
                        resetParagraphStyle(titleHeader);
                        titleHeaderCell.addElement(titleHeader);
                        titleHeaderCell.setBorderColor(borderGrey);
                        titleHeaderCell.setPaddingBottom(10);
                        titleHeaderCell.setBorderWidthLeft(0);
                        titleHeaderCell.setBorderWidthTop(0);
                        titleHeaderCell.setBorderWidthBottom(1);
                        table.addCell(titleHeaderCell);

                        PdfPCell pointHeaderCell = new PdfPCell();
                        Paragraph pointHeader = createLeadingParagraph(activity.getResources().getString(StringIds.pruefpunkt));
                        alignCenter(pointHeader);
                        resetParagraphStyle(pointHeader);
                        pointHeaderCell.addElement(pointHeader);
                        pointHeaderCell.setPaddingBottom(10);
                        pointHeaderCell.setBorderWidthTop(0);
                        pointHeaderCell.setBorderWidthLeft(0);
                        pointHeaderCell.setBorderWidthRight(0);
                        pointHeaderCell.setBorderWidthBottom(1);
                        pointHeaderCell.setBorderColor(borderGrey);
                        table.addCell(pointHeaderCell);

                        PdfPCell answerHeaderCell = new PdfPCell();
                        Paragraph answerHeader = createLeadingParagraph(activity.getResources().getString(StringIds.antwort));
                        alignCenter(answerHeader);
                        resetParagraphStyle(answerHeader);
                        answerHeaderCell.addElement(answerHeader);
                        answerHeaderCell.setPaddingBottom(10);
                        answerHeaderCell.setBorderWidthRight(0);
                        answerHeaderCell.setBorderWidthTop(0);
                        answerHeaderCell.setBorderWidthBottom(1);
                        answerHeaderCell.setBorderColor(borderGrey);
                        table.addCell(answerHeaderCell);

                        PdfPCell colorHeaderCell = new PdfPCell();
                        colorHeaderCell.setPaddingBottom(10);
                        colorHeaderCell.setBorderWidthRight(0);
                        colorHeaderCell.setBorderWidthLeft(0);
                        colorHeaderCell.setBorderWidthTop(0);
                        colorHeaderCell.setBorderWidthBottom(1);
                        colorHeaderCell.setBorderColor(borderGrey);
                        table.addCell(colorHeaderCell);

                        // The per-item share is divided by the title count, then by the code
                        // count: 20 points over 2 titles and 4 codes gives 10, then 2.5 per code.
                        float progressPerCode = progressPerTitle / listsByCode.keySet().size();
                        // firstRow drops the top rule on the table's first data row, where the
                        // header's 1-point bottom border already separates it. firstOfCode prints
                        // the row key in normal colour on the first row of a code group and in
                        // borderGrey on later rows.
                        boolean firstRow = true;
                        int codeIndex = 0;
                        for (String code : listsByCode.keySet()) {
                            if (progress != null && CancelCheck.isCancelled(progress)) {
                                closeDocumentAndStream(document, stream, "overview", true);
                                return false;
                            }
                            boolean firstOfCode = true;
                            for (InspectionList list : listsByCode.get(code)) {
                                for (InspectionSection section : list.GetInspectionSections()) {
                                    if (progress != null && CancelCheck.isCancelled(progress)) {
                                        closeDocumentAndStream(document, stream, "overview", true);
                                        return false;
                                    }
                                    // The grey title row is added only when the section has a
                                    // point that the row filter below will also show, so no
                                    // section title is printed above a section without rows.
                                    if (showSectionHeaders) {
                                        boolean hasVisiblePoint = false;
                                        for (InspectionPoint point : section.GetInspectionPoints()) {
                                            if (!filterDeadline && !filterDanger && !filterAssessed) {
                                                if (!showPointPhotos) {
                                                    continue;
                                                }
                                            } else {
                                                if (filterDeadline && point.GetDeadline() == null
                                                        || filterAssessed && point.GetAssessmentId() == null) {
                                                    continue;
                                                }
                                                if (filterDanger) {
                                                    if (point.GetAssessmentId() == null) {
                                                        continue;
                                                    }
                                                    if (activity.getDatabaseHelper().getAssessment(point.GetAssessmentId()).GetDangermentGrade() <= 0) {
                                                        continue;
                                                    }
                                                }
                                            }
                                            hasVisiblePoint = true;
                                            break;
                                        }
                                        if (hasVisiblePoint) {
                                            // The five cells fill one full row, with the section
                                            // title in the point column; the negative top padding
                                            // pulls the text up toward the upper edge of the cell.
                                            float paddingTop = -2;
                                            float paddingBottom = 5;
                                            PdfPCell sectionCell1 = new PdfPCell();
                                            sectionCell1.setBorder(0);
                                            sectionCell1.setBackgroundColor(backgroundGrey);
                                            sectionCell1.setPaddingTop(paddingTop);
                                            sectionCell1.setPaddingBottom(paddingBottom);
                                            table.addCell(sectionCell1);
                                            PdfPCell sectionCell2 = new PdfPCell();
                                            sectionCell2.setBorder(0);
                                            sectionCell2.setBackgroundColor(backgroundGrey);
                                            sectionCell2.setPaddingTop(paddingTop);
                                            sectionCell2.setPaddingBottom(paddingBottom);
                                            table.addCell(sectionCell2);
                                            PdfPCell sectionTitleCell = new PdfPCell();
                                            sectionTitleCell.setBorder(0);
                                            sectionTitleCell.setBackgroundColor(backgroundGrey);
                                            sectionTitleCell.setPaddingTop(paddingTop);
                                            sectionTitleCell.setPaddingBottom(paddingBottom);
                                            sectionTitleCell.addElement(createBodyPhrase(section.GetTitle()));
                                            table.addCell(sectionTitleCell);
                                            PdfPCell sectionCell4 = new PdfPCell();
                                            sectionCell4.setBorder(0);
                                            sectionCell4.setBackgroundColor(backgroundGrey);
                                            sectionCell4.setPaddingTop(paddingTop);
                                            sectionCell4.setPaddingBottom(paddingBottom);
                                            table.addCell(sectionCell4);
                                            PdfPCell sectionCell5 = new PdfPCell();
                                            sectionCell5.setBorder(0);
                                            sectionCell5.setBackgroundColor(backgroundGrey);
                                            sectionCell5.setPaddingTop(paddingTop);
                                            sectionCell5.setPaddingBottom(paddingBottom);
                                            table.addCell(sectionCell5);
                                        }
                                    }
                                    for (InspectionPoint point : section.GetInspectionPoints()) {
                                        // Same rule as the section check: with no filter set,
                                        // points show only when showPointPhotos is on; with
                                        // filters, a point must pass each active one.
                                        if (!filterDeadline && !filterDanger && !filterAssessed ? !showPointPhotos
                                                : filterDeadline && point.GetDeadline() == null
                                                || filterAssessed && point.GetAssessmentId() == null || filterDanger
                                                && (point.GetAssessmentId() == null
                                                || activity.getDatabaseHelper().getAssessment(point.GetAssessmentId()).GetDangermentGrade() <= 0)) {
                                            continue;
                                        }
                                        pointNumber++;
                                        float paddingTop = -2;
                                        float paddingBottom = 5;

                                        PdfPCell numberCell = new PdfPCell();
                                        Paragraph numberParagraph = createLeadingParagraph("" + pointNumber);
                                        alignCenter(numberParagraph);
                                        resetParagraphStyle(numberParagraph);
                                        numberCell.addElement(numberParagraph);
                                        numberCell.setBorderWidthLeft(0);
                                        if (firstRow) {
                                            numberCell.setBorderWidthTop(0);
                                        } else {
                                            numberCell.setBorderWidthTop(0.5f);
                                        }
                                        numberCell.setBorderWidthBottom(0);
                                        numberCell.setBorderColor(borderGrey);
                                        numberCell.setPaddingTop(paddingTop);
                                        numberCell.setPaddingBottom(paddingBottom);
                                        table.addCell(numberCell);

                                        PdfPCell codeCell = new PdfPCell();
                                        codeCell.setBorderColor(borderGrey);
                                        if (firstRow) {
                                            codeCell.setBorderWidthTop(0);
                                        } else {
                                            codeCell.setBorderWidthTop(0.5f);
                                        }
                                        codeCell.setBorderWidthLeft(0);
                                        codeCell.setBorderWidthBottom(0);
                                        if (firstOfCode) {
                                            Paragraph codeParagraph = createLeadingParagraph(code);
                                            alignCenter(codeParagraph);
                                            codeCell.addElement(codeParagraph);
                                        } else {
                                            Paragraph codeParagraph = createLeadingParagraph(code);
                                            alignCenter(codeParagraph);
                                            setParagraphColor(codeParagraph, borderGrey);
                                            codeCell.addElement(codeParagraph);
                                        }
                                        codeCell.setPaddingTop(paddingTop);
                                        codeCell.setPaddingBottom(paddingBottom);
                                        table.addCell(codeCell);

                                        PdfPCell pointCell = new PdfPCell();
                                        if (!StringUtils.isEmpty(point.GetTitle())) {
                                            pointCell.addElement(createLeadingParagraph(point.GetTitle()));
                                        }
                                        if (!StringUtils.isEmpty(point.GetComment())) {
                                            // Comment, measure, responsible person and deadline
                                            // each add a "label: value" paragraph with a grey
                                            // label, and only when the value is set.
                                            Phrase label = createBodyPhrase(activity.getResources().getString(StringIds.bemerkung) + ": ");
                                            setPhraseColor(label, textGrey);
                                            Paragraph detail = createLeadingParagraph(null);
                                            detail.setLeading(0, 1.1f);
                                            detail.add(label);
                                            detail.setSpacingBefore(baseSpacing);
                                            detail.add(createBodyPhrase(point.GetComment()));
                                            pointCell.addElement(detail);
                                        }
                                        if (!StringUtils.isEmpty(point.GetMeasure())) {
                                            Phrase label = createBodyPhrase(activity.getResources().getString(StringIds.massnahme) + ": ");
                                            setPhraseColor(label, textGrey);
                                            Paragraph detail = createLeadingParagraph(null);
                                            detail.setLeading(0, 1.1f);
                                            detail.add(label);
                                            detail.setSpacingBefore(baseSpacing);
                                            detail.add(createBodyPhrase(point.GetMeasure()));
                                            pointCell.addElement(detail);
                                        }
                                        if (!StringUtils.isEmpty(point.GetResponsible())) {
                                            Phrase label = createBodyPhrase(activity.getResources().getString(StringIds.verantwortlich) + ": ");
                                            setPhraseColor(label, textGrey);
                                            Paragraph detail = createLeadingParagraph(null);
                                            detail.setLeading(0, 1.1f);
                                            detail.add(label);
                                            detail.setSpacingBefore(baseSpacing);
                                            detail.add(createBodyPhrase(point.GetResponsible()));
                                            pointCell.addElement(detail);
                                        }
                                        if (point.GetDeadline() != null) {
                                            Phrase label = createBodyPhrase(activity.getResources().getString(StringIds.frist) + ": ");
                                            setPhraseColor(label, textGrey);
                                            Paragraph detail = createLeadingParagraph(null);
                                            detail.setLeading(0, 1.1f);
                                            detail.add(label);
                                            detail.setSpacingBefore(baseSpacing);
                                            // The deadline prints as DateFormatter's date, " - ",
                                            // then its time.
                                            detail.add(createBodyPhrase(DateFormatter.formatDate(point.GetDeadline()) + " - "
                                                    + DateFormatter.formatTime(point.GetDeadline())));
                                            pointCell.addElement(detail);
                                        }
                                        // addAttachmentSummary is called, with the shared photos
                                        // list, in every mode except incoming only.
                                        Boolean filter = this.outcomingFilter;
                                        if (filter == null || filter) {
                                            addAttachmentSummary(point, pointCell, photos, activity);
                                        }
                                        pointCell.setBorderColor(borderGrey);
                                        if (firstRow) {
                                            pointCell.setBorderWidthTop(0);
                                        } else {
                                            pointCell.setBorderWidthTop(0.5f);
                                        }
                                        pointCell.setBorderWidthBottom(0);
                                        pointCell.setBorderWidthLeft(0);
                                        pointCell.setBorderWidthRight(0);
                                        pointCell.setPaddingLeft(5);
                                        pointCell.setPaddingTop(paddingTop);
                                        pointCell.setPaddingBottom(paddingBottom);
                                        table.addCell(pointCell);

                                        PdfPCell answerCell = new PdfPCell();
                                        Assessment assessment;
                                        if (point.GetAssessmentId() != null) {
                                            assessment = activity.getDatabaseHelper().getAssessment(point.GetAssessmentId());
                                            Paragraph answerParagraph;
                                            // For a matrix assessment list the answer is the
                                            // assessment's X and Y positions, as "X / Y";
                                            // otherwise it is the localized assessment title. An
                                            // unanswered point leaves the cell empty.
                                            if (activity.getDatabaseHelper().getAssessmentList(point.GetAssessmentListId()).IsMatrix()) {
                                                answerParagraph = createLeadingParagraph(assessment.GetXPos() + " / " + assessment.GetYPos());
                                                alignCenter(answerParagraph);
                                            } else {
                                                answerParagraph = createLeadingParagraph(StringUtils.localize(assessment.GetTitle(), activity));
                                                alignCenter(answerParagraph);
                                            }
                                            answerCell.addElement(answerParagraph);
                                        } else {
                                            assessment = null;
                                        }
                                        answerCell.setBorderColor(borderGrey);
                                        if (firstRow) {
                                            answerCell.setBorderWidthTop(0);
                                        } else {
                                            answerCell.setBorderWidthTop(0.5f);
                                        }
                                        answerCell.setBorderWidthRight(0);
                                        answerCell.setBorderWidthBottom(0);
                                        answerCell.setPaddingTop(paddingTop);
                                        answerCell.setPaddingBottom(paddingBottom);
                                        table.addCell(answerCell);

                                        PdfPCell colorCell = new PdfPCell();
                                        if (assessment != null) {
                                            String color = assessment.GetColor();
                                            // Stored colors may lack the leading "#", so
                                            // Color.decode is always handed a "#"-prefixed string
                                            // here.
                                            if (!color.startsWith("#")) {
                                                color = "#" + color;
                                            }
                                            colorCell.setBackgroundColor(Color.decode(color));
                                        }
                                        colorCell.setBorderColor(borderGrey);
                                        colorCell.setPaddingTop(paddingTop);
                                        colorCell.setPaddingBottom(paddingBottom);
                                        colorCell.setBorderWidthRight(0);
                                        colorCell.setBorderWidthLeft(0);
                                        if (firstRow) {
                                            colorCell.setBorderWidthTop(0);
                                        } else {
                                            colorCell.setBorderWidthTop(0.5f);
                                        }
                                        colorCell.setBorderWidthBottom(0);
                                        colorCell.setBorderWidthRight(0);
                                        table.addCell(colorCell);

                                        // The condition holds only when outcomingFilter is false,
                                        // that is in incoming-only mode. Then addPhotoGrid lays
                                        // the point's photos out inline in the table, in place of
                                        // the summary that the other modes put into the point
                                        // cell.
                                        Boolean incomingFilter = this.outcomingFilter;
                                        if (incomingFilter != null && !incomingFilter && !this.outcomingFilter) {
                                            addPhotoGrid(point, table, this.outcomingFilter, includeCoverSheet, photos, activity);
                                        }
                                        // After the first printed row, later rows in this table
                                        // get a 0.5-point top rule, and the key turns grey within
                                        // the code group.
                                        firstRow = false;
                                        firstOfCode = false;
                                    }
                                }
                            }
                            // For example, with start 15, 20 per object, 10 per title and 2.5 per
                            // code, the second object (index 1), first title (index 0), after its
                            // second code gives 15 + 5 + 0 + 20 = 40. Each term is truncated to
                            // int separately.
                            codeIndex++;
                            // Reports the start plus completed codes, completed titles and
                            // completed items.
                            if (progress != null) {
                                progress.setProgress(progressStart + (int) (codeIndex * progressPerCode) + (int) (titles.indexOf(title) * progressPerTitle)
                                        + (int) (itemIndex * progressPerItem));
                            }
                        }
                        // The table goes into the document once all its rows exist.
                        document.add(table);
                    }
                    // Per-object signature table, laid out like the cover sheet's. The left side
                    // holds the inspector image or blank space, the line, the name and the
                    // caption. The customer side is filled only when there is a customer image or
                    // a report customer name.
                    if (showSignatures) {
                        PdfPTable signTable = new PdfPTable(2);
                        signTable.setSpacingBefore(10);
                        signTable.setWidthPercentage(100);
                        signTable.setWidths(new int[]{50, 50});

                        PdfPCell inspectorSignCell = new PdfPCell();
                        File signFile = FileStorage.getSignFile(inspection);
                        if (signFile == null || !signFile.exists()) {
                            signFile = FileStorage.getSignPhotoFile(inspection);
                        }
                        // Assigned on every path, including each catch, so that the compiler sees
                        // it as definitely set before the check below.
                        boolean isInspectorSignSet;
                        if (signFile != null && signFile.exists()) {
                            try {
                                Image signImage = Image.getInstance(signFile.getPath());
                                signImage.scaleToFit(120, 75);
                                signImage.setAlignment(Element.ALIGN_LEFT);
                                signImage.setSpacingAfter(10);
                                inspectorSignCell.addElement(signImage);
                                isInspectorSignSet = true;
                            } catch (UnsatisfiedLinkError ex) {
                                ex.printStackTrace();
                                logError("Failed writing cover sheet inspection sign file " + signFile, ex);
                                markPhotoError();
                                isInspectorSignSet = false;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                logError("Failed writing cover sheet inspection sign file " + signFile, ex);
                                markPhotoError();
                                isInspectorSignSet = false;
                            } catch (Error ex) {
                                ex.printStackTrace();
                                logError("Failed writing cover sheet inspection sign file " + signFile, ex);
                                markCriticalError();
                                isInspectorSignSet = false;
                            }
                        } else {
                            isInspectorSignSet = false;
                        }
                        if (!isInspectorSignSet) {
                            inspectorSignCell.addElement(createLeadingParagraph("\n\n\n\n\n\n"));
                        }
                        LineSeparator separator = new LineSeparator();
                        separator.setPercentage(30);
                        separator.setAlignment(Element.ALIGN_LEFT);
                        inspectorSignCell.addElement(separator);
                        String inspectorLabel = activity.getResources().getString(StringIds.pruefer);
                        String inspectorSign = inspection.GetInspector();
                        if (!StringUtils.isEmpty(inspectorSign)) {
                            Phrase signPhrase = createLeadingParagraph(inspectorSign);
                            signPhrase.getFont().setSize(11);
                            inspectorSignCell.addElement(signPhrase);
                        }
                        Paragraph textParagraph = createCaptionParagraph(inspectorLabel);
                        textParagraph.setSpacingAfter(35);
                        setParagraphColor(textParagraph, textGrey);
                        inspectorSignCell.addElement(textParagraph);

                        PdfPCell customerSignCell = new PdfPCell();
                        File customerSignFile = FileStorage.getCustomerSignFile(inspection);
                        if (customerSignFile == null || !customerSignFile.exists()) {
                            customerSignFile = FileStorage.getCustomerSignPhotoFile(inspection);
                        }
                        boolean isCustomerSignSet;
                        if (customerSignFile != null && customerSignFile.exists()) {
                            try {
                                Image signImage = Image.getInstance(customerSignFile.getPath());
                                signImage.scaleToFit(120, 75);
                                signImage.setAlignment(Element.ALIGN_RIGHT);
                                signImage.setSpacingAfter(10);
                                customerSignCell.addElement(signImage);
                                isCustomerSignSet = true;
                            } catch (UnsatisfiedLinkError ex) {
                                ex.printStackTrace();
                                logError("Failed writing cover sheet inspection sign file " + customerSignFile, ex);
                                markPhotoError();
                                isCustomerSignSet = false;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                logError("Failed writing cover sheet inspection sign file " + customerSignFile, ex);
                                markPhotoError();
                                isCustomerSignSet = false;
                            } catch (Error ex) {
                                ex.printStackTrace();
                                logError("Failed writing cover sheet inspection sign file " + customerSignFile, ex);
                                markCriticalError();
                                isCustomerSignSet = false;
                            }
                        } else {
                            isCustomerSignSet = false;
                        }
                        if (isCustomerSignSet || !StringUtils.isEmpty(inspection.GetReportCustomer())) {
                            if (!isCustomerSignSet) {
                                customerSignCell.addElement(createLeadingParagraph("\n\n\n\n\n\n"));
                            }
                            LineSeparator separator1 = new LineSeparator();
                            separator1.setPercentage(30);
                            separator1.setAlignment(Element.ALIGN_RIGHT);
                            customerSignCell.addElement(separator1);
                            String customerLabel = activity.getResources().getString(StringIds.kunde);
                            String customerSign = inspection.GetReportCustomer();
                            if (!StringUtils.isEmpty(customerSign)) {
                                Paragraph signParagraph = createLeadingParagraph(customerSign);
                                signParagraph.getFont().setSize(11);
                                alignRight(signParagraph);
                                customerSignCell.addElement(signParagraph);
                            }
                            Paragraph textRightParagraph = createCaptionParagraph(customerLabel);
                            textRightParagraph.setSpacingAfter(35);
                            alignRight(textRightParagraph);
                            setParagraphColor(textRightParagraph, textGrey);
                            customerSignCell.addElement(textRightParagraph);
                        }
                        inspectorSignCell.setBorderWidth(0);
                        customerSignCell.setBorderWidth(0);
                        signTable.addCell(inspectorSignCell);
                        signTable.addCell(customerSignCell);
                        document.add(signTable);
                    }
                    // Counted after the signature table; an object that received the no-lists note
                    // never reaches this.
                    itemIndex++;
                    if (progress != null) {
                        // For example, with start 15 and 20 per object, progress reads 55 after
                        // the second object.
                        progress.setProgress(progressStart + (int) (itemIndex * progressPerItem));
                    }
                }
                // Photos gathered for the whole part are printed on a fresh page after the last
                // object, under their own heading.
                if (photos.size() > 0) {
                    document.newPage();
                    document.add(createHeadingParagraph(activity.getResources().getString(StringIds.anhang_fotos)));
                    document.add(createLeadingParagraph(" "));
                    addAttachmentPages(photos, document, activity);
                }
            } else {
                hasContent = false;
            }
        } else {
            hasContent = false;
        }
        // The shelf legend page is added whenever the option is set, even with showOverview off or
        // after no object was written, and it makes hasContent true.
        if (showShelfAttachments) {
            document.newPage();
            document.add(createHeadingParagraph(activity.getResources().getString(StringIds.pdf_spezielleanhaenge_regal)));
            Paragraph classification = createSectionParagraph(activity.getResources().getString(StringIds.pdf_spezielleanhaenge_regal_classification));
            resetParagraphStyle(classification);
            classification.setSpacingAfter(30);
            document.add(classification);
            // copy the shelf image from the assets to a file for the pdf
            try {
                // The asset is copied into a file in FileStorage's directory because
                // Image.getInstance is given a path. The copy uses a 1 KB buffer until read
                // reports no more bytes. Any failure is swallowed, and the page continues without
                // the picture.
                InputStream assetStream = activity.getAssets().open("pdf_regal_traeger.png");
                File imageFile = new File(FileStorage.getDirectory(), "pdf_regal_traeger.png");
                OutputStream fileStream = new FileOutputStream(imageFile);
                byte[] buffer = new byte[1024];
                while (true) {
                    int read = assetStream.read(buffer);
                    if (read <= 0) {
                        break;
                    }
                    fileStream.write(buffer, 0, read);
                }
                fileStream.close();
                assetStream.close();
                Image shelfImage = Image.getInstance(imageFile.getPath());
                shelfImage.scaleToFit(300, 300);
                shelfImage.setAlignment(Element.ALIGN_CENTER);
                document.add(shelfImage);
            } catch (Exception ex) {
            }

            // Five columns at 85 percent width, centred: a colour swatch, a row label and columns
            // A, B and C. The first row holds the headings with their legends and repeats on page
            // breaks. Three rows follow, one per answer colour, with the threshold texts printed
            // as literals.
            PdfPTable table = new PdfPTable(5);
            table.setSpacingBefore(30);
            table.setSpacingAfter(30);
            table.setWidths(new int[]{3, 25, 24, 24, 24});
            table.setWidthPercentage(85);
            table.setHorizontalAlignment(Element.ALIGN_CENTER);
            table.setHeaderRows(1);

            // Corner cell above the swatch column, left without content.
            PdfPCell cell = new PdfPCell();
            cell.setBorderWidthTop(0);
            cell.setBorderWidthLeft(0);
            cell.setBorderWidthRight(0);
            cell.setPaddingBottom(10);
            table.addCell(cell);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorderWidthTop(0);
            cell1.setBorderWidthLeft(0);
            cell1.setPaddingBottom(10);
            cell1.setHorizontalAlignment(Element.ALIGN_MIDDLE);
            cell1.setVerticalAlignment(Element.ALIGN_MIDDLE);
            Paragraph stateParagraph = createLeadingParagraph(activity.getResources().getString(StringIds.pdf_spezielleanhaenge_regal_zustand));
            resetParagraphStyle(stateParagraph);
            alignCenter(stateParagraph);
            cell1.addElement(stateParagraph);
            table.addCell(cell1);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorderWidthTop(0);
            cell2.setPaddingBottom(10);
            cell2.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell2.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph paragraphA = createLeadingParagraph("A");
            resetParagraphStyle(paragraphA);
            alignCenter(paragraphA);
            cell2.addElement(paragraphA);
            Paragraph legendA = createCaptionParagraph(activity.getResources().getString(StringIds.pdf_legende_a_erklaerung));
            alignCenter(legendA);
            cell2.addElement(legendA);
            table.addCell(cell2);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorderWidthTop(0);
            cell3.setPaddingBottom(10);
            cell3.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell3.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph paragraphB = createLeadingParagraph("B");
            resetParagraphStyle(paragraphB);
            alignCenter(paragraphB);
            cell3.addElement(paragraphB);
            Paragraph legendB = createCaptionParagraph(activity.getResources().getString(StringIds.pdf_legende_b_erklaerung));
            alignCenter(legendB);
            cell3.addElement(legendB);
            table.addCell(cell3);

            PdfPCell cell4 = new PdfPCell();
            cell4.setBorderWidthTop(0);
            cell4.setBorderWidthRight(0);
            cell4.setPaddingBottom(10);
            cell4.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell4.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph paragraphC = createLeadingParagraph("C");
            resetParagraphStyle(paragraphC);
            alignCenter(paragraphC);
            cell4.addElement(paragraphC);
            Paragraph legendC = createCaptionParagraph(activity.getResources().getString(StringIds.pdf_legende_c_erklaerung));
            alignCenter(legendC);
            cell4.addElement(legendC);
            table.addCell(cell4);

            PdfPCell cell5 = new PdfPCell();
            cell5.setBorderWidthTop(0);
            cell5.setBorderWidthLeft(0);
            cell5.setBorderWidthRight(0);
            cell5.setPaddingBottom(10);
            // The swatch colours of this page are literals; the same three are used again in the
            // legend table below.
            cell5.setBackgroundColor(Color.decode("#599B0C"));
            table.addCell(cell5);

            PdfPCell cell6 = new PdfPCell();
            cell6.setBorderWidthTop(0);
            cell6.setBorderWidthLeft(0);
            cell6.setPaddingBottom(10);
            cell6.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell6.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph greenParagraph = createLeadingParagraph(activity.getResources().getString(StringIds.listen_antwort_gruen));
            resetParagraphStyle(greenParagraph);
            alignCenter(greenParagraph);
            cell6.addElement(greenParagraph);
            table.addCell(cell6);

            PdfPCell cell7 = new PdfPCell();
            cell7.setBorderWidthTop(0);
            cell7.setPaddingBottom(10);
            cell7.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell7.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph greenA = createLeadingParagraph("< 3 mm");
            alignCenter(greenA);
            cell7.addElement(greenA);
            table.addCell(cell7);

            PdfPCell cell8 = new PdfPCell();
            cell8.setBorderWidthTop(0);
            cell8.setPaddingBottom(10);
            cell8.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell8.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph greenB = createLeadingParagraph("< 5 mm");
            alignCenter(greenB);
            cell8.addElement(greenB);
            table.addCell(cell8);

            PdfPCell cell9 = new PdfPCell();
            cell9.setBorderWidthTop(0);
            cell9.setBorderWidthRight(0);
            cell9.setPaddingBottom(10);
            cell9.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell9.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph greenC = createLeadingParagraph("< 10 mm");
            alignCenter(greenC);
            cell9.addElement(greenC);
            table.addCell(cell9);

            PdfPCell cell10 = new PdfPCell();
            cell10.setBorderWidthTop(0);
            cell10.setBorderWidthLeft(0);
            cell10.setBorderWidthRight(0);
            cell10.setPaddingBottom(10);
            cell10.setBackgroundColor(Color.decode("#FF9900"));
            table.addCell(cell10);

            PdfPCell cell11 = new PdfPCell();
            cell11.setBorderWidthTop(0);
            cell11.setBorderWidthLeft(0);
            cell11.setPaddingBottom(10);
            cell11.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell11.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph orangeParagraph = createLeadingParagraph(activity.getResources().getString(StringIds.listen_antwort_orange));
            resetParagraphStyle(orangeParagraph);
            alignCenter(orangeParagraph);
            cell11.addElement(orangeParagraph);
            table.addCell(cell11);

            PdfPCell cell12 = new PdfPCell();
            cell12.setBorderWidthTop(0);
            cell12.setPaddingBottom(10);
            cell12.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell12.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph orangeA = createLeadingParagraph(">= 3 mm");
            alignCenter(orangeA);
            cell12.addElement(orangeA);
            table.addCell(cell12);

            PdfPCell cell13 = new PdfPCell();
            cell13.setBorderWidthTop(0);
            cell13.setPaddingBottom(10);
            cell13.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell13.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph orangeB = createLeadingParagraph(">= 5 mm");
            alignCenter(orangeB);
            cell13.addElement(orangeB);
            table.addCell(cell13);

            PdfPCell cell14 = new PdfPCell();
            cell14.setBorderWidthTop(0);
            cell14.setBorderWidthRight(0);
            cell14.setPaddingBottom(10);
            cell14.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell14.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph orangeC = createLeadingParagraph(">= 10 mm");
            alignCenter(orangeC);
            cell14.addElement(orangeC);
            table.addCell(cell14);

            PdfPCell cell15 = new PdfPCell();
            cell15.setBorderWidthTop(0);
            cell15.setBorderWidthLeft(0);
            cell15.setBorderWidthRight(0);
            cell15.setPaddingBottom(10);
            cell15.setBackgroundColor(Color.decode("#D7243A"));
            table.addCell(cell15);

            PdfPCell cell16 = new PdfPCell();
            cell16.setBorderWidthTop(0);
            cell16.setBorderWidthLeft(0);
            cell16.setPaddingBottom(10);
            cell16.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell16.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph redParagraph = createLeadingParagraph(activity.getResources().getString(StringIds.listen_antwort_rot));
            resetParagraphStyle(redParagraph);
            alignCenter(redParagraph);
            cell16.addElement(redParagraph);
            table.addCell(cell16);

            PdfPCell cell17 = new PdfPCell();
            cell17.setBorderWidthTop(0);
            cell17.setPaddingBottom(10);
            cell17.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell17.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph redA = createLeadingParagraph(">= 6 mm");
            alignCenter(redA);
            cell17.addElement(redA);
            table.addCell(cell17);

            PdfPCell cell18 = new PdfPCell();
            cell18.setBorderWidthTop(0);
            cell18.setPaddingBottom(10);
            cell18.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell18.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph redB = createLeadingParagraph(">= 10 mm");
            alignCenter(redB);
            cell18.addElement(redB);
            table.addCell(cell18);

            PdfPCell cell19 = new PdfPCell();
            cell19.setBorderWidthTop(0);
            cell19.setBorderWidthRight(0);
            cell19.setPaddingBottom(10);
            cell19.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell19.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph redC = createLeadingParagraph(">= 20 mm");
            alignCenter(redC);
            cell19.addElement(redC);
            table.addCell(cell19);

            document.add(table);
            document.add(createBodyParagraph(activity.getResources().getString(StringIds.pdf_spezielleanhaenge_regal_satz)));

            // Two columns with widths 3/97: a swatch and "label: explanation". Each colour row is
            // followed by a row of two empty cells as spacing, except after the last.
            PdfPTable legendTable = new PdfPTable(2);
            legendTable.setSpacingBefore(10);
            legendTable.setWidths(new int[]{3, 97});
            legendTable.setWidthPercentage(100);
            // Set inside this block, so any run that reaches the shelf page reports content.
            hasContent = true;
            legendTable.setHorizontalAlignment(Element.ALIGN_CENTER);

            PdfPCell greenColorCell = new PdfPCell();
            greenColorCell.setBorderWidth(0);
            greenColorCell.setPaddingBottom(10);
            greenColorCell.setBackgroundColor(Color.decode("#599B0C"));
            legendTable.addCell(greenColorCell);
            PdfPCell greenTextCell = new PdfPCell();
            greenTextCell.setBorderWidth(0);
            greenTextCell.setPaddingBottom(10);
            Paragraph greenText = createLeadingParagraph(null);
            Phrase greenLabel = createBodyPhrase(activity.getResources().getString(StringIds.listen_antwort_gruen) + ": ");
            resetPhraseStyle(greenLabel);
            greenText.add(greenLabel);
            greenText.add(createBodyPhrase(activity.getResources().getString(StringIds.pdf_spezielleanhaenge_regal_gruen)));
            greenTextCell.addElement(greenText);
            greenTextCell.setPaddingLeft(15);
            legendTable.addCell(greenTextCell);
            legendTable.addCell(emptyCell());
            legendTable.addCell(emptyCell());

            PdfPCell orangeColorCell = new PdfPCell();
            orangeColorCell.setBorderWidth(0);
            orangeColorCell.setPaddingBottom(10);
            orangeColorCell.setBackgroundColor(Color.decode("#FF9900"));
            legendTable.addCell(orangeColorCell);
            PdfPCell orangeTextCell = new PdfPCell();
            orangeTextCell.setBorderWidth(0);
            orangeTextCell.setPaddingBottom(10);
            Paragraph orangeText = createLeadingParagraph(null);
            Phrase orangeLabel = createBodyPhrase(activity.getResources().getString(StringIds.listen_antwort_orange) + ": ");
            resetPhraseStyle(orangeLabel);
            orangeText.add(orangeLabel);
            orangeText.add(createBodyPhrase(activity.getResources().getString(StringIds.pdf_spezielleanhaenge_regal_orange)));
            orangeTextCell.addElement(orangeText);
            orangeTextCell.setPaddingLeft(15);
            legendTable.addCell(orangeTextCell);
            legendTable.addCell(emptyCell());
            legendTable.addCell(emptyCell());

            PdfPCell redColorCell = new PdfPCell();
            redColorCell.setBorderWidth(0);
            redColorCell.setPaddingBottom(10);
            redColorCell.setBackgroundColor(Color.decode("#D7243A"));
            legendTable.addCell(redColorCell);
            PdfPCell redTextCell = new PdfPCell();
            redTextCell.setBorderWidth(0);
            redTextCell.setPaddingBottom(10);
            Paragraph redText = createLeadingParagraph(null);
            Phrase redLabel = createBodyPhrase(activity.getResources().getString(StringIds.listen_antwort_rot) + ": ");
            resetPhraseStyle(redLabel);
            redText.add(redLabel);
            redText.add(createBodyPhrase(activity.getResources().getString(StringIds.pdf_spezielleanhaenge_regal_rot)));
            redTextCell.setPaddingLeft(15);
            redTextCell.addElement(redText);
            legendTable.addCell(redTextCell);
            document.add(legendTable);
        }
        // True when the overview heading was written or the shelf page was added; false otherwise.
        return hasContent;
    }

    /**
     * Writes the directory part "<inspection id>_verzeichnis.pdf" from the overview's entries. It
     * holds one row per object with counts of points per answer colour and its page number, then a
     * totals row, and with showCalculation the count tables per assessment list. Failures are
     * logged and the file is still returned; concatenate leaves out a part it cannot read.
     */
    public PdfReport createDirectory(Inspection inspection, ArrayList<ItemEntry> entries, ChecklistActivity activity, ProgressListener progress, PdfWriter writer) {
        // A null or empty list returns null before any file is created, and generatePdf then adds
        // no directory.
        if (entries == null || entries.size() <= 0) {
            return null;
        }
        File file = new File(FileStorage.getDirectory(), inspection.GetId()+"_verzeichnis.pdf");
        // A4 with 50-point side margins, 60 at the top and 70 at the bottom, the same as the
        // content part.
        Document document = new Document(PageSize.A4, 50, 50, 60, 70);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            PdfWriter tocWriter = PdfWriter.getInstance(document, stream);
            tocWriter.setPageEvent(AppSettings.getInstance().createPageEvent(inspection, PdfReport.ReportSection.VERZEICHNIS, activity));
            document.open();

            Paragraph heading = createHeadingParagraph(activity.getResources().getString(StringIds.pruefobjektverzeichnis));
            heading.setSpacingAfter(20);
            document.add(heading);

            // Six columns with widths 38/10/10/10/17/15: object label, the three fixed answer
            // colours, other colours, and page. The label, "sonstige" and page headings span two
            // rows and the colour heading spans the three colour columns, so the second header row
            // holds just the three legend cells.
            PdfPTable table = new PdfPTable(6);
            table.setWidths(new int[]{38, 10, 10, 10, 17, 15});
            table.setWidthPercentage(100);
            table.setHeaderRows(2);

            PdfPCell regaleCell = new PdfPCell();
            regaleCell.setRowspan(2);
            regaleCell.setBorderWidth(0);
            regaleCell.setPaddingLeft(0);
            regaleCell.setHorizontalAlignment(Element.ALIGN_BOTTOM);
            regaleCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            Paragraph regaleParagraph = createBodyParagraph(activity.getResources().getString(StringIds.regale));
            resetParagraphStyle(regaleParagraph);
            regaleCell.addElement(regaleParagraph);
            table.addCell(regaleCell);

            PdfPCell bewertungenCell = new PdfPCell();
            bewertungenCell.setColspan(3);
            bewertungenCell.setBorderWidth(0);
            bewertungenCell.setHorizontalAlignment(Element.ALIGN_BOTTOM);
            bewertungenCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            Paragraph bewertungenParagraph = createBodyParagraph(activity.getResources().getString(StringIds.po_verzeichnis_bewertungen_gruenorangerot));
            alignCenter(bewertungenParagraph);
            resetParagraphStyle(bewertungenParagraph);
            bewertungenCell.addElement(bewertungenParagraph);
            table.addCell(bewertungenCell);

            PdfPCell sonstigeCell = new PdfPCell();
            sonstigeCell.setBorderWidth(0);
            sonstigeCell.setHorizontalAlignment(Element.ALIGN_BOTTOM);
            sonstigeCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            Paragraph sonstigeParagraph = createBodyParagraph(activity.getResources().getString(StringIds.po_verzeichnis_bewertungen_sonstige));
            alignCenter(sonstigeParagraph);
            resetParagraphStyle(sonstigeParagraph);
            sonstigeCell.addElement(sonstigeParagraph);
            sonstigeCell.setRowspan(2);
            table.addCell(sonstigeCell);

            PdfPCell seiteCell = new PdfPCell();
            seiteCell.setBorderWidth(0);
            seiteCell.setHorizontalAlignment(Element.ALIGN_BOTTOM);
            seiteCell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            Paragraph seiteParagraph = createBodyParagraph(activity.getResources().getString(StringIds.seite));
            alignCenter(seiteParagraph);
            resetParagraphStyle(seiteParagraph);
            seiteCell.addElement(seiteParagraph);
            seiteCell.setRowspan(2);
            table.addCell(seiteCell);

            PdfPCell legendeGruenCell = new PdfPCell();
            legendeGruenCell.setBorderWidth(0);
            legendeGruenCell.setPaddingBottom(10);

            Paragraph legendeParagraphGruen = new Paragraph();
            // Each legend cell starts with an "I " chunk in the colour's font, followed by the
            // answer name at 10 point; the count cells below use the same form.
            Chunk chunkGruenStart = new Chunk("I ", createColoredFont(Color.decode("#84D922")));
            Chunk chunkGruenEnd = new Chunk(this.activity.getResources().getString(StringIds.listen_antwort_gruen), createSizedFont(10));
            legendeParagraphGruen.add(chunkGruenStart);
            legendeParagraphGruen.add(chunkGruenEnd);
            legendeGruenCell.addElement(legendeParagraphGruen);
            table.addCell(legendeGruenCell);

            PdfPCell legendeOrangeCell = new PdfPCell();
            legendeOrangeCell.setBorderWidth(0);
            legendeOrangeCell.setPaddingBottom(10);

            Paragraph legendeParagraphOrange = new Paragraph();
            Chunk chunkOrangeStart = new Chunk("I ", createColoredFont(Color.decode("#FF9900")));
            Chunk chunkOrangeEnd = new Chunk(this.activity.getResources().getString(StringIds.listen_antwort_orange), createSizedFont(10));
            legendeParagraphOrange.add(chunkOrangeStart);
            legendeParagraphOrange.add(chunkOrangeEnd);
            legendeOrangeCell.addElement(legendeParagraphOrange);
            table.addCell(legendeOrangeCell);

            PdfPCell legendeRotCell = new PdfPCell();
            legendeRotCell.setBorderWidth(0);
            legendeRotCell.setPaddingBottom(10);

            Phrase legendePhraseRot = new Phrase();
            Chunk chunkRotStart = new Chunk("I ", createColoredFont(Color.decode("#D7243A")));
            Chunk chunkRotEnd = new Chunk(this.activity.getResources().getString(StringIds.listen_antwort_rot), createSizedFont(10));
            legendePhraseRot.add(chunkRotStart);
            legendePhraseRot.add(chunkRotEnd);
            legendeRotCell.addElement(legendePhraseRot);
            table.addCell(legendeRotCell);


            // make an array of unique colors which are used by the entries
            Color tableColor = lightBorderGrey;
            // The three fixed colours, each listed with and without "#". Colours are compared
            // after their "#" is removed, so the bare forms are the ones that match. All other
            // colours fall into the other-colours column. Object rows start on lightBorderGrey.
            List<String> fixedColors = Arrays.asList("#D7243A", "#FF9900", "#84D922", "D7243A", "FF9900", "84D922");
            // Same ordering as the overview's object sort: code, then title, then field values.
            Collections.sort(entries, new Comparator<ItemEntry>() {
                @Override
                public int compare(ItemEntry i1, ItemEntry i2) {
                    ArrayList<String> list1 = new ArrayList<String>();
                    ArrayList<String> list2 = new ArrayList<String>();
                    if (StringUtils.isEmpty(i1.getItem().GetCode())) {
                        list1.add("ZZZZZZZ");
                    } else {
                        list1.add(i1.getItem().GetCode().toLowerCase());
                    }
                    if (StringUtils.isEmpty(i2.getItem().GetCode())) {
                        list2.add("ZZZZZZZ");
                    } else {
                        list2.add(i2.getItem().GetCode().toLowerCase());
                    }
                    if (StringUtils.isEmpty(i1.getItem().GetTitle())) {
                        list1.add("ZZZZZZZ");
                    } else {
                        list1.add(i1.getItem().GetTitle().toLowerCase());
                    }
                    if (StringUtils.isEmpty(i2.getItem().GetTitle())) {
                        list2.add("ZZZZZZZ");
                    } else {
                        list2.add(i2.getItem().GetTitle().toLowerCase());
                    }
                    for (UUID id : i1.getItem().GetStaticAndExtraFields()) {
                        LabelValue val = InspectionPdfBuilder.this.activity.getDatabaseHelper().getLabelValue(id);
                        if (val != null && !StringUtils.isEmpty(val.GetValue())) {
                            if (val.IsDate() && val.GetValue_AsDate() != null) {
                                list1.add(val.GetDateValue_AsString().toLowerCase());
                            } else {
                                list1.add(val.GetValue().toLowerCase());
                            }
                        } else {
                            list1.add("ZZZZZZZ");
                        }
                    }
                    for (UUID id : i2.getItem().GetStaticAndExtraFields()) {
                        LabelValue val = InspectionPdfBuilder.this.activity.getDatabaseHelper().getLabelValue(id);
                        if (val != null && !StringUtils.isEmpty(val.GetValue())) {
                            if (val.IsDate() && val.GetValue_AsDate() != null) {
                                list2.add(val.GetDateValue_AsString().toLowerCase());
                            } else {
                                list2.add(val.GetValue().toLowerCase());
                            }
                        } else {
                            list2.add("ZZZZZZZ");
                        }
                    }
                    int n = 0;
                    for (int x = 0; x < Math.max(list1.size(), list2.size()); x++) {
                        String item1 = "ZZZZZZZ";
                        if (list1.size() > n) {
                            item1 = list1.get(n);
                        }
                        String item2 = "ZZZZZZZ";
                        if (list2.size() > n) {
                            item2 = list2.get(n);
                        }
                        if (!item1.equals(item2)) {
                            int res = StringUtils.truncate(item1, 8).compareToIgnoreCase(StringUtils.truncate(item2, 8));
                            if (res != 0) {
                                return res;
                            }
                        }
                        n++;
                    }
                    return 0;
                }
            });
            ArrayList<String> usedColors = new ArrayList<>();

            // now all entries are sorted - put the data in
            final HashMap<String, Integer> colorDangers = new HashMap<>();
            // First pass: collects the distinct non-fixed colours of counted points and, for each
            // colour, the danger grade of the first assessment seen with it. A point counts when
            // it passes the active filters, or, with no filter, when showPointPhotos or
            // selectedIds is set.
            for (ItemEntry entry : entries) {
                for (InspectionList list : entry.getItem().GetInspectionLists()) {
                    if (selectedIds != null && !selectedIds.contains(list.GetId())) {
                        continue;
                    }
                    for (InspectionSection section : list.GetInspectionSections()) {
                        for (InspectionPoint point : section.GetInspectionPoints()) {
                            boolean valid = false;
                            // apply the filter
                            if(filterDeadline || filterDanger || filterAssessed){
                                if(filterDeadline && point.GetDeadline() == null){
                                    continue;
                                }
                                if(filterAssessed && point.GetAssessmentId() == null){
                                    continue;
                                }
                                if(filterDanger){
                                    if(point.GetAssessmentId() == null){
                                        continue;
                                    }
                                    Assessment assessment = activity.getDatabaseHelper().getAssessment(point.GetAssessmentId());
                                    if(assessment.GetDangermentGrade() <= 0){
                                        continue;
                                    }
                                }
                                valid = true;
                            }else{
                                if((showPointPhotos || selectedIds != null)) {
                                    valid = true;
                                }
                            }
                            if(!valid) {
                                continue;
                            }
                            // Only assessed points contribute colours. Stripping "#" makes the
                            // same colour with or without the prefix one entry.
                            if (point.GetAssessmentId() != null) {
                                Assessment assessment = activity.getDatabaseHelper().getAssessment(point.GetAssessmentId());
                                String color = assessment.GetColor();
                                if (color.startsWith("#")) {
                                    color = color.replace("#", "");
                                }
                                if (!fixedColors.contains(color) && !usedColors.contains(color)) {
                                    usedColors.add(color);
                                    if (!colorDangers.containsKey(color)) {
                                        colorDangers.put(color, assessment.GetDangermentGrade());
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The other colours are ordered by that grade, lowest first; for example, grades 3, 1
            // and 2 give the order 1, 2, 3. This order fixes the sub-columns in every row and in
            // the totals.
            Collections.sort(usedColors, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Each colour in usedColors has a grade, because both are filled in the same
                    // step.
                    return colorDangers.get(o1).compareTo(colorDangers.get(o2));
                }
            });
            // Totals over the whole directory for fixed and other colours, the assessment lists
            // met, and counts per section title, point title and assessment id for the calculation
            // tables.
            HashMap<String, Integer> otherColorTotals = new HashMap<>();
            HashMap<String, Integer> fixedColorTotals = new HashMap<>();
            HashMap<String, Integer> otherColorGrades = new HashMap<>();
            HashMap<String, Integer> fixedColorGrades = new HashMap<>();
            HashMap<UUID, AssessmentList> assessmentLists = new HashMap<>();
            // For example, two objects that each have section "S" with point "P" answered with
            // assessment X give pointCountsPerSection["S"]["P"][X] = 2. Points merge by their
            // titles, not by their ids.
            HashMap<String, HashMap<String, HashMap<UUID, Integer>>> pointCountsPerSection = new HashMap<>();
            // Section titles in first-seen order. A title is added for each section of a selected
            // list, even one without counted points.
            ArrayList<String> titles = new ArrayList<>();
            ArrayList<String> pointTitles = new ArrayList<>();
            boolean first = true;
            // Second pass: one table row per entry, in sorted order, filling the counts as it
            // goes.
            for (ItemEntry entry : entries) {
                PdfPCell itemNumberCell = new PdfPCell();
                itemNumberCell.setBorderWidth(0);
                itemNumberCell.setBackgroundColor(tableColor);
                itemNumberCell.setPaddingTop(-1);
                itemNumberCell.setBorderWidthBottom(0.0f);
                itemNumberCell.setBorderWidthLeft(0.0f);
                itemNumberCell.setBorderWidthRight(0.0f);
                // Only the first object row gets a 1-point top rule under the header.
                itemNumberCell.setBorderWidthTop(first ? 1 : 0);
                itemNumberCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                itemNumberCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
                itemNumberCell.setPaddingLeft(10);
                String label = "";
                // The label uses only the first static/extra field's value, when that field
                // exists.
                for (UUID id : entry.getItem().GetStaticAndExtraFields()) {
                    LabelValue labelValue = activity.getDatabaseHelper().getLabelValue(id);
                    if (labelValue != null) {
                        label = labelValue.GetValue();
                    }
                    break;
                }
                // Printed as code, title and that first value joined with " - ".
                itemNumberCell.addElement(createLeadingParagraph(StringUtils.join(" - ", entry.getItem().GetCode(), entry.getItem().GetTitle(), label)));
                table.addCell(itemNumberCell);

                // Per-object counts and grades. The grade maps are final because the comparators
                // below read them.
                HashMap<String, Integer> otherCounts = new HashMap<>();
                HashMap<String, Integer> fixedCounts = new HashMap<>();
                final HashMap<String, Integer> otherGrades = new HashMap<>();
                final HashMap<String, Integer> fixedGrades = new HashMap<>();
                for (InspectionList list : entry.getItem().GetInspectionLists()) {
                    if (selectedIds != null && !selectedIds.contains(list.GetId())) {
                        continue;
                    }
                    for (InspectionSection section : list.GetInspectionSections()) {
                        if (!titles.contains(section.GetTitle())) {
                            titles.add(section.GetTitle());
                        }
                        for (InspectionPoint point : section.GetInspectionPoints()) {
                            boolean valid = false;
                            // apply the filter
                            if(filterDeadline || filterDanger || filterAssessed){
                                if(filterDeadline && point.GetDeadline() == null){
                                    continue;
                                }
                                if(filterAssessed && point.GetAssessmentId() == null){
                                    continue;
                                }
                                if(filterDanger){
                                    if(point.GetAssessmentId() == null){
                                        continue;
                                    }
                                    Assessment assessment = activity.getDatabaseHelper().getAssessment(point.GetAssessmentId());
                                    if(assessment.GetDangermentGrade() <= 0){
                                        continue;
                                    }
                                }
                                valid = true;
                            }else{
                                if((showPointPhotos || selectedIds != null)) {
                                    valid = true;
                                }
                            }
                            if(!valid) {
                                continue;
                            }
                            if (point.GetAssessmentId() != null) {
                                // Nested counters are created on first use, then the count for
                                // this assessment id is raised by one and stored back.
                                if (!pointCountsPerSection.containsKey(section.GetTitle())) {
                                    pointCountsPerSection.put(section.GetTitle(), new HashMap<String, HashMap<UUID, Integer>>());
                                }
                                HashMap<String, HashMap<UUID, Integer>> sectionCounts = pointCountsPerSection.get(section.GetTitle());
                                if (!pointTitles.contains(point.GetTitle())) {
                                    pointTitles.add(point.GetTitle());
                                }
                                if (!sectionCounts.containsKey(point.GetTitle())) {
                                    sectionCounts.put(point.GetTitle(), new HashMap<UUID, Integer>());
                                }
                                HashMap<UUID, Integer> assessmentCounts = sectionCounts.get(point.GetTitle());
                                if (!assessmentCounts.containsKey(point.GetAssessmentId())) {
                                    assessmentCounts.put(point.GetAssessmentId(), 0);
                                }
                                int assessmentCount = assessmentCounts.get(point.GetAssessmentId()) + 1;
                                assessmentCounts.put(point.GetAssessmentId(), assessmentCount);
                                sectionCounts.put(point.GetTitle(), assessmentCounts);
                                pointCountsPerSection.put(section.GetTitle(), sectionCounts);
                                // Each assessment list is fetched once and cached for the
                                // calculation tables.
                                if (!assessmentLists.containsKey(point.GetAssessmentListId())) {
                                    assessmentLists.put(point.GetAssessmentListId(), activity.getDatabaseHelper().getAssessmentList(point.GetAssessmentListId()));
                                }
                                Assessment assessment = activity.getDatabaseHelper().getAssessment(point.GetAssessmentId());
                                String color = assessment.GetColor();
                                if (color.startsWith("#")) {
                                    color = color.replace("#", "");
                                }
                                // Fixed colours add to this object's and the overall fixed counts,
                                // other colours to the other-colour counts. A colour's grade is
                                // stored the first time the colour is seen.
                                if (fixedColors.contains(color)) {
                                    if (!fixedGrades.containsKey(color)) {
                                        fixedGrades.put(color, assessment.GetDangermentGrade());
                                    }
                                    if (!fixedColorGrades.containsKey(color)) {
                                        fixedColorGrades.put(color, assessment.GetDangermentGrade());
                                    }
                                    if (!fixedColorTotals.containsKey(color)) {
                                        fixedColorTotals.put(color, 1);
                                    } else {
                                        fixedColorTotals.put(color, fixedColorTotals.get(color) + 1);
                                    }
                                    if (!fixedCounts.containsKey(color)) {
                                        fixedCounts.put(color, 1);
                                    } else {
                                        fixedCounts.put(color, fixedCounts.get(color) + 1);
                                    }
                                } else {
                                    if (!otherGrades.containsKey(color)) {
                                        otherGrades.put(color, assessment.GetDangermentGrade());
                                    }
                                    if (!otherColorGrades.containsKey(color)) {
                                        otherColorGrades.put(color, assessment.GetDangermentGrade());
                                    }
                                    if (!otherColorTotals.containsKey(color)) {
                                        otherColorTotals.put(color, 1);
                                    } else {
                                        otherColorTotals.put(color, otherColorTotals.get(color) + 1);
                                    }
                                    if (!otherCounts.containsKey(color)) {
                                        otherCounts.put(color, 1);
                                    } else {
                                        otherCounts.put(color, otherCounts.get(color) + 1);
                                    }
                                }
                            }
                        }
                    }
                }
                ArrayList<String> fixedColorsInItem = new ArrayList<>();
                ArrayList<String> otherColorsInItem = new ArrayList<>();
                for (String color : fixedCounts.keySet()) {
                    fixedColorsInItem.add(color);
                }
                for (String color : otherCounts.keySet()) {
                    otherColorsInItem.add(color);
                }
                // Orders the object's fixed and other colours by danger grade, lowest first.
                Collections.sort(fixedColorsInItem, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return fixedGrades.get(o1).compareTo(fixedGrades.get(o2));
                    }
                });
                Collections.sort(otherColorsInItem, new Comparator<String>() {
                    @Override
                    public int compare(String o1, String o2) {
                        return otherGrades.get(o1).compareTo(otherGrades.get(o2));
                    }
                });
                PdfPCell woCellGreenCount = new PdfPCell();
                woCellGreenCount.setPaddingTop(-3);
                woCellGreenCount.setPaddingBottom(5);
                woCellGreenCount.setBorderWidthBottom(0.0f);
                woCellGreenCount.setBorderWidthLeft(0.0f);
                woCellGreenCount.setBorderWidthRight(0.0f);
                woCellGreenCount.setBorderWidthTop(first ? 1 : 0);
                woCellGreenCount.setHorizontalAlignment(Element.ALIGN_CENTER);
                woCellGreenCount.setBackgroundColor(tableColor);
                // The cell shows "I " in that colour and the count only when the object has points
                // of that colour; otherwise it stays empty but still fills its column.
                if (fixedColorsInItem.contains("84D922") || fixedColorsInItem.contains("#84D922")) {
                    String value = "84D922";
                    // The bare key is the one stored, so the first lookup finds it; the "#" form
                    // is only a second try.
                    if (fixedCounts.containsKey(value)) {
                        value = "" + fixedCounts.get(value);
                    } else {
                        value = "" + fixedCounts.get("#84D922");
                    }
                    Paragraph p = new Paragraph();
                    Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode("#84D922")));
                    Chunk chunkText = new Chunk(value, createSizedFont(10));
                    p.add(chunkBullet);
                    p.add(chunkText);
                    woCellGreenCount.addElement(p);
                }
                table.addCell(woCellGreenCount);

                PdfPCell woCellOrangeCount = new PdfPCell();
                woCellOrangeCount.setPaddingTop(-3);
                woCellOrangeCount.setPaddingBottom(5);
                woCellOrangeCount.setBorderWidthBottom(0.0f);
                woCellOrangeCount.setBorderWidthLeft(0.0f);
                woCellOrangeCount.setBorderWidthRight(0.0f);
                woCellOrangeCount.setBorderWidthTop(first ? 1 : 0);
                woCellOrangeCount.setHorizontalAlignment(Element.ALIGN_CENTER);
                woCellOrangeCount.setBackgroundColor(tableColor);
                if (fixedColorsInItem.contains("FF9900") || fixedColorsInItem.contains("#FF9900")) {
                    String value = "FF9900";
                    if (fixedCounts.containsKey(value)) {
                        value = "" + fixedCounts.get(value);
                    } else {
                        value = "" + fixedCounts.get("#FF9900");
                    }

                    Paragraph p = new Paragraph();
                    Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode("#FF9900")));
                    Chunk chunkText = new Chunk(value, createSizedFont(10));
                    p.add(chunkBullet);
                    p.add(chunkText);
                    woCellOrangeCount.addElement(p);
                }
                table.addCell(woCellOrangeCount);

                PdfPCell woCellRedCount = new PdfPCell();
                woCellRedCount.setBorderWidthBottom(0.0f);
                woCellRedCount.setBorderWidthLeft(0.0f);
                woCellRedCount.setBorderWidthRight(0.0f);
                woCellRedCount.setBorderWidthTop(first ? 1 : 0);
                woCellRedCount.setPaddingTop(-3);
                woCellRedCount.setPaddingBottom(5);
                woCellRedCount.setHorizontalAlignment(Element.ALIGN_CENTER);
                woCellRedCount.setBackgroundColor(tableColor);
                if (fixedColorsInItem.contains("D7243A") || fixedColorsInItem.contains("#D7243A")) {
                    String value = "D7243A";
                    if (fixedCounts.containsKey(value)) {
                        value = "" + fixedCounts.get(value);
                    } else {
                        value = "" + fixedCounts.get("#D7243A");
                    }

                    Paragraph p = new Paragraph();
                    Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode("#D7243A")));
                    Chunk chunkText = new Chunk(value, createSizedFont(10));
                    p.add(chunkBullet);
                    p.add(chunkText);
                    woCellRedCount.addElement(p);
                }
                table.addCell(woCellRedCount);

                PdfPCell woCellColors = new PdfPCell();
                woCellColors.setPaddingTop(3);
                woCellColors.setBorderWidthBottom(0.0f);
                woCellColors.setBorderWidthLeft(0.0f);
                woCellColors.setBorderWidthRight(0.0f);
                woCellColors.setBorderWidthTop(first ? 1 : 0);
                woCellColors.setHorizontalAlignment(Element.ALIGN_CENTER);
                woCellColors.setBackgroundColor(tableColor);

                // Nested table with a swatch column and a count column for each other colour used
                // anywhere in the directory, so columns line up across rows. For example, 3
                // colours give base 100/3 = 33 and widths 2, 31, 2, 31, 2, 31. Swatch and count
                // are filled only for colours this object has.
                if (usedColors.size() > 0) {
                    PdfPTable table2 = new PdfPTable(usedColors.size() * 2);
                    table2.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table2.setWidthPercentage(80);
                    int[] colWidthsToc = new int[usedColors.size() * 2];
                    int colWidthBase = 100 / usedColors.size();
                    int nn = 0;
                    for (String color : usedColors) {
                        colWidthsToc[nn] = 2;
                        nn++;
                        colWidthsToc[nn] = colWidthBase - 2;
                        nn++;
                    }
                    table2.setWidths(colWidthsToc);
                    for (String color : usedColors) {
                        PdfPCell colorCell = new PdfPCell();
                        colorCell.setPaddingTop(-1);
                        colorCell.setBorderWidth(0);
                        if (otherColorsInItem.contains(color) || otherColorsInItem.contains("#" + color)) {
                            if (color.startsWith("#")) {
                                colorCell.setBackgroundColor(Color.decode(color));
                            } else {
                                colorCell.setBackgroundColor(Color.decode("#" + color));
                            }
                        }
                        table2.addCell(colorCell);

                        PdfPCell colorCountCell = new PdfPCell();
                        colorCountCell.setPaddingTop(-1);
                        colorCountCell.setBorderWidth(0);
                        Color black = Color.black;
                        colorCountCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        colorCountCell.setVerticalAlignment(Element.ALIGN_CENTER);
                        if (otherColorsInItem.contains(color) || otherColorsInItem.contains("#" + color)) {
                            Paragraph p = createLeadingParagraph("" + otherCounts.get(color));
                            setParagraphColor(p, black);
                            p.setAlignment(Element.ALIGN_CENTER);
                            colorCountCell.addElement(p);
                        }
                        table2.addCell(colorCountCell);
                    }
                    woCellColors.addElement(table2);
                }
                table.addCell(woCellColors);

                PdfPCell woCellTotal = new PdfPCell();
                woCellTotal.setBorderWidthBottom(0.0f);
                woCellTotal.setBorderWidthLeft(0.0f);
                woCellTotal.setBorderWidthRight(0.0f);
                woCellTotal.setBorderWidthTop(first ? 1 : 0);
                woCellTotal.setBackgroundColor(tableColor);
                woCellTotal.setPaddingTop(-1);
                woCellTotal.setHorizontalAlignment(Element.ALIGN_CENTER);
                woCellTotal.setVerticalAlignment(Element.ALIGN_CENTER);
                // The page number set by addOverview, or a blank when the object has none.
                if (entry.getNumber() != null) {
                    Paragraph p = createLeadingParagraph("" + entry.getNumber());
                    alignCenter(p);
                    woCellTotal.addElement(p);
                } else {
                    Paragraph p = createLeadingParagraph(" ");
                    alignCenter(p);
                    woCellTotal.addElement(p);
                }
                table.addCell(woCellTotal);

                // Row backgrounds alternate between lightBorderGrey and white.
                if (tableColor.equals(lightBorderGrey)) {
                    tableColor = Color.white;
                } else {
                    tableColor = lightBorderGrey;
                }
                if (first) {
                    first = false;
                }
            }


            PdfPCell sumLabelCell = new PdfPCell();
            sumLabelCell.setBorderWidth(0.0f);
            sumLabelCell.setBorderWidthTop(1);
            sumLabelCell.setPaddingTop(5);
            sumLabelCell.setHorizontalAlignment(Element.ALIGN_CENTER);
            sumLabelCell.setVerticalAlignment(Element.ALIGN_CENTER);
            sumLabelCell.setPaddingLeft(10);
            // Totals row: the number of objects, then the overall fixed-colour counts and
            // other-colour totals, under a 1-point top rule.
            Paragraph p = createLeadingParagraph(activity.getResources().getString(StringIds.gesamt) + ": " + entries.size());
            resetParagraphStyle(p);
            sumLabelCell.addElement(p);
            table.addCell(sumLabelCell);

            PdfPCell sumCellGreenCount = new PdfPCell();
            sumCellGreenCount.setPaddingTop(-1);
            sumCellGreenCount.setBorderWidthBottom(0.0f);
            sumCellGreenCount.setBorderWidthLeft(0.0f);
            sumCellGreenCount.setBorderWidthRight(0.0f);
            sumCellGreenCount.setBorderWidthTop(1);
            sumCellGreenCount.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (fixedColorTotals.containsKey("84D922") || fixedColorTotals.containsKey("#84D922")) {
                String value = "84D922";
                if (fixedColorTotals.containsKey(value)) {
                    value = "" + fixedColorTotals.get(value);
                } else {
                    value = "" + fixedColorTotals.get("#84D922");
                }

                Paragraph p1 = new Paragraph();
                Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode("#84D922")));
                Chunk chunkText = new Chunk(value, createSizedFont(10));
                p1.add(chunkBullet);
                p1.add(chunkText);
                sumCellGreenCount.addElement(p1);
            }
            table.addCell(sumCellGreenCount);

            PdfPCell sumCellOrangeCount = new PdfPCell();
            sumCellOrangeCount.setPaddingTop(-1);
            sumCellOrangeCount.setBorderWidthBottom(0.0f);
            sumCellOrangeCount.setBorderWidthLeft(0.0f);
            sumCellOrangeCount.setBorderWidthRight(0.0f);
            sumCellOrangeCount.setBorderWidthTop(1);
            sumCellOrangeCount.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (fixedColorTotals.containsKey("FF9900") || fixedColorTotals.containsKey("#FF9900")) {
                String value = "FF9900";
                if (fixedColorTotals.containsKey(value)) {
                    value = "" + fixedColorTotals.get(value);
                } else {
                    value = "" + fixedColorTotals.get("#FF9900");
                }
                Paragraph p1 = new Paragraph();
                Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode("#FF9900")));
                Chunk chunkText = new Chunk(value, createSizedFont(10));
                p1.add(chunkBullet);
                p1.add(chunkText);
                sumCellOrangeCount.addElement(p1);
            }
            table.addCell(sumCellOrangeCount);

            PdfPCell sumCellRedCount = new PdfPCell();
            sumCellRedCount.setBorderWidthBottom(0.0f);
            sumCellRedCount.setBorderWidthLeft(0.0f);
            sumCellRedCount.setBorderWidthRight(0.0f);
            sumCellRedCount.setBorderWidthTop(1);
            sumCellRedCount.setPaddingTop(-1);
            sumCellRedCount.setHorizontalAlignment(Element.ALIGN_CENTER);
            if (fixedColorTotals.containsKey("D7243A") || fixedColorTotals.containsKey("#D7243A")) {
                String value = "D7243A";
                if (fixedColorTotals.containsKey(value)) {
                    value = "" + fixedColorTotals.get(value);
                } else {
                    value = "" + fixedColorTotals.get("#D7243A");
                }
                Paragraph p2 = new Paragraph();
                Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode("#D7243A")));
                Chunk chunkText = new Chunk(value, createSizedFont(10));
                p2.add(chunkBullet);
                p2.add(chunkText);
                sumCellRedCount.addElement(p2);
            }
            table.addCell(sumCellRedCount);

            PdfPCell sumCellColorsCount = new PdfPCell();
            sumCellColorsCount.setBorderWidth(0.0f);
            sumCellColorsCount.setBorderWidthTop(1);

            sumCellColorsCount.setPaddingTop(5);
            sumCellColorsCount.setHorizontalAlignment(Element.ALIGN_CENTER);

            // Same column layout as the object rows, so the totals sit under their colours.
            if(usedColors.size() > 0) {
                if (usedColors.size() > 0) {
                    PdfPTable table3 = new PdfPTable(usedColors.size() * 2);
                    table3.setHorizontalAlignment(Element.ALIGN_CENTER);
                    table3.setWidthPercentage(80);
                    int[] colWidthsToc = new int[usedColors.size() * 2];
                    int colWidthBase = 100 / usedColors.size();
                    int nn = 0;
                    for (String color : usedColors) {
                        colWidthsToc[nn] = 2;
                        nn++;
                        colWidthsToc[nn] = colWidthBase - 2;
                        nn++;
                    }
                    table3.setWidths(colWidthsToc);
                    for (String color : usedColors) {
                        PdfPCell sumColorCell = new PdfPCell();
                        sumColorCell.setPaddingTop(5);
                        sumColorCell.setBorderWidth(0);
                        // usedColors holds the colour being iterated, so every swatch is filled
                        // here; the count appears when otherColorTotals has that colour.
                        if (usedColors.contains(color) || usedColors.contains("#" + color)) {
                            if (color.startsWith("#")) {
                                sumColorCell.setBackgroundColor(Color.decode(color));
                            } else {
                                sumColorCell.setBackgroundColor(Color.decode("#" + color));
                            }
                        }
                        table3.addCell(sumColorCell);

                        PdfPCell colorCountCell = new PdfPCell();
                        colorCountCell.setPaddingTop(-1);
                        colorCountCell.setBorderWidth(0);
                        Color black = Color.black;
                        colorCountCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        colorCountCell.setVerticalAlignment(Element.ALIGN_CENTER);
                        if (usedColors.contains(color) || usedColors.contains("#" + color)) {
                            if (otherColorTotals.containsKey(color)) {
                                Paragraph p3 = createLeadingParagraph("" + otherColorTotals.get(color));
                                setParagraphColor(p3, black);
                                resetParagraphStyle(p3);
                                p3.setAlignment(Element.ALIGN_CENTER);
                                colorCountCell.addElement(p3);
                            } else if (otherColorTotals.containsKey("#" + color)) {
                                Paragraph p3 = createLeadingParagraph("" + otherColorTotals.get("#" + color));
                                setParagraphColor(p3, black);
                                resetParagraphStyle(p3);
                                p3.setAlignment(Element.ALIGN_CENTER);
                                colorCountCell.addElement(p3);
                            }
                        }
                        table3.addCell(colorCountCell);
                    }
                    sumCellColorsCount.addElement(table3);
                }
            }
            table.addCell(sumCellColorsCount);

            PdfPCell sumCellTotal = new PdfPCell();
            sumCellTotal.setBorderWidth(0.0f);
            sumCellTotal.setBorderWidthTop(1);
            sumCellTotal.setPaddingTop(5);
            sumCellTotal.setHorizontalAlignment(Element.ALIGN_CENTER);
            sumCellTotal.setVerticalAlignment(Element.ALIGN_CENTER);
            Paragraph pp = createLeadingParagraph(" ");
            alignCenter(pp);
            sumCellTotal.addElement(pp);
            table.addCell(sumCellTotal);

            // The directory table goes into the document in one piece, after its totals row.
            document.add(table);

            // Calculation tables start on a new page: one table per assessment list met, in title
            // order.
            if(showCalculation) {

                document.newPage();
                Paragraph kalkulationTitle = createHeadingParagraph(activity.getResources().getString(StringIds.pdf_assessment_calculation));
                kalkulationTitle.setSpacingAfter(20);
                document.add(kalkulationTitle);


                ArrayList<AssessmentList> lists = new ArrayList<>();
                for (UUID listId : assessmentLists.keySet()) {
                    lists.add(assessmentLists.get(listId));
                }
                // Titles are compared with String.compareTo, so the order is case-sensitive.
                Collections.sort(lists, new Comparator<AssessmentList>() {
                    @Override
                    public int compare(AssessmentList o1, AssessmentList o2) {
                        return o1.GetTitle(InspectionPdfBuilder.this.activity).compareTo(o2.GetTitle(InspectionPdfBuilder.this.activity));
                    }
                });

                for (AssessmentList list : lists) {
                    // Running total per assessment id for this list's total row.
                    HashMap<UUID, Integer> listColorAssessment = new HashMap<>();

                    Paragraph antwort = createTitleParagraph(this.activity.getResources().getString(StringIds.antwort)+": "+list.GetTitle(this.activity));
                    antwort.setSpacingBefore(10);
                    antwort.setSpacingAfter(0);
                    document.add(antwort);


                    // The first column gets 45 and the list's assessments share the other 55
                    // equally; for example, 4 assessments get 13.75 each.
                    PdfPTable table2 = new PdfPTable(list.GetAssessments().size() + 1);
                    float[] colWidths = new float[list.GetAssessments().size() + 1];
                    float colWidthC = 55f / list.GetAssessments().size();
                    colWidths[0] = 45;
                    int n = 1;
                    for (Assessment bewertung : list.GetAssessmentsSorted()) {
                        colWidths[n] = colWidthC;
                        n++;
                    }
                    table2.setWidths(colWidths);
                    table2.setWidthPercentage(100);
                    table2.setHeaderRows(1);

                    PdfPCell cell2 = new PdfPCell();
                    cell2.setBorderWidth(0);
                    cell2.setPaddingBottom(10);
                    cell2.setPaddingLeft(0);
                    cell2.setBorderWidthBottom(1.0f);
                    Paragraph pruefPunkt = createBodyParagraph(activity.getResources().getString(StringIds.pruefpunkt));
                    resetParagraphStyle(pruefPunkt);
                    cell2.addElement(pruefPunkt);
                    table2.addCell(cell2);

                    // Header cells follow GetAssessmentsSorted, and the id list keeps that order
                    // so rows can test whether an assessment belongs to this list.
                    ArrayList<UUID> assessmentIds = new ArrayList<>();
                    ArrayList<Assessment> sortedAssessments = list.GetAssessmentsSorted();
                    for (Assessment Assessment1 : sortedAssessments) {
                        assessmentIds.add(Assessment1.GetId());
                        cell2 = new PdfPCell();
                        cell2.setBorderWidth(0);
                        cell2.setPaddingBottom(5);
                        cell2.setBorderWidthBottom(1.0f);
                        String color = Assessment1.GetColor();
                        if (!color.startsWith("#")) {
                            color = "#" + color;
                        }
                        Paragraph p1 = new Paragraph();
                        Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode(color)));
                        Chunk chunkText = new Chunk(StringUtils.localize(Assessment1.GetTitle(), this.activity), createSizedFont(9));
                        p1.add(chunkBullet);
                        p1.add(chunkText);
                        cell2.addElement(p1);
                        table2.addCell(cell2);
                    }

                    // Rows go by section title in first-seen order, then by point title in
                    // first-seen order. A point row appears only when one of its counted
                    // assessments belongs to this list. The grey section row is printed once,
                    // before the first such point.
                    for (String title : titles) {
                        if (!pointCountsPerSection.containsKey(title)) {
                            continue;
                        }
                        HashMap<String, HashMap<UUID, Integer>> ll = pointCountsPerSection.get(title);
                        if (ll == null || ll.keySet().size() <= 0) {
                            continue;
                        }
                        boolean makeTitle = true;
                        for (String pointTitle : pointTitles) {
                            if (ll.containsKey(pointTitle)) {
                                HashMap<UUID, Integer> ss = ll.get(pointTitle);
                                if (ss.keySet().size() > 0) {
                                    // only points answered with an assessment of this list
                                    ArrayList<Assessment> matchingAssessments = new ArrayList<>();
                                    // Assessments of other lists answering the same point title
                                    // are left out here; they show up in their own list's table.
                                    for (UUID assessmentId : ss.keySet()) {
                                        if (assessmentIds.contains(assessmentId)) {
                                            matchingAssessments.add(this.activity.getDatabaseHelper().getAssessment(assessmentId));
                                        }
                                    }
                                    if (matchingAssessments.size() <= 0) {
                                        continue;
                                    }
                                    // The section row is a grey title cell followed by one grey
                                    // blank cell per assessment, which completes the row.
                                    if (makeTitle) {
                                        cell2 = new PdfPCell();
                                        cell2.setBorderWidthTop(0);
                                        cell2.setBorderWidthLeft(0);
                                        cell2.setBorderWidthRight(0);
                                        cell2.setBorderWidthBottom(0.5f);
                                        cell2.setPaddingTop(0);
                                        cell2.setPaddingBottom(7);
                                        cell2.addElement(createLeadingParagraph(title));
                                        cell2.setBackgroundColor(backgroundGrey);
                                        table2.addCell(cell2);

                                        for (Assessment Assessment1 : sortedAssessments) {
                                            cell2 = new PdfPCell();
                                            cell2.setBorderWidthTop(0);
                                            cell2.setBorderWidthLeft(0);
                                            cell2.setBorderWidthRight(0);
                                            cell2.setBorderWidthBottom(0.5f);
                                            cell2.setPaddingTop(0);
                                            cell2.setPaddingBottom(7);
                                            cell2.setBackgroundColor(backgroundGrey);
                                            table2.addCell(cell2);
                                        }

                                        makeTitle = false;
                                    }

                                    cell2 = new PdfPCell();
                                    cell2.setBorderWidthTop(0);
                                    cell2.setBorderWidthLeft(0);
                                    cell2.setBorderWidthRight(0);
                                    cell2.setBorderWidthBottom(0.5f);
                                    cell2.setPaddingTop(0);
                                    cell2.setPaddingBottom(7);
                                    cell2.addElement(createLeadingParagraph(pointTitle));
                                    table2.addCell(cell2);

                                    // One cell per assessment in header order. The cell is blank
                                    // when no point with this title had that assessment; otherwise
                                    // it shows "I " in the assessment's colour and the count.
                                    for (Assessment Assessment1 : sortedAssessments) {
                                        if (!ss.containsKey(Assessment1.GetId())) {
                                            cell2 = new PdfPCell();
                                            cell2.setBorderWidthTop(0);
                                            cell2.setBorderWidthLeft(0);
                                            cell2.setBorderWidthRight(0);
                                            cell2.setBorderWidthBottom(0.5f);
                                            cell2.setPaddingTop(0);
                                            cell2.setPaddingBottom(7);
                                            table2.addCell(cell2);
                                            continue;
                                        }
                                        String color = Assessment1.GetColor();

                                        PdfPCell cell1 = new PdfPCell();
                                        cell1.setPaddingTop(0);
                                        cell1.setPaddingBottom(7);
                                        cell1.setBorderWidthTop(0);
                                        cell1.setBorderWidthLeft(0);
                                        cell1.setBorderWidthRight(0);
                                        cell1.setBorderWidthBottom(0.5f);
                                        if (!color.startsWith("#")) {
                                            color = "#" + color;
                                        }
                                        Paragraph p1 = new Paragraph();
                                        if (!listColorAssessment.containsKey(Assessment1.GetId())) {
                                            listColorAssessment.put(Assessment1.GetId(), 0);
                                        }
                                        // The count is added to the list's running total; for
                                        // example, counts 2 and 3 for assessment X in two rows
                                        // give a total of 5.
                                        listColorAssessment.put(Assessment1.GetId(), listColorAssessment.get(Assessment1.GetId()) + ss.get(Assessment1.GetId()));
                                        Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode(color)));
                                        Chunk chunkText = new Chunk("" + ss.get(Assessment1.GetId()), createSizedFont(10));
                                        p1.add(chunkBullet);
                                        p1.add(chunkText);
                                        cell1.addElement(p1);
                                        table2.addCell(cell1);
                                    }
                                }
                            }
                        }
                    }

                    // Totals row: per-assessment sums under a 1-point top rule; an assessment that
                    // was never counted gets an empty cell.
                    PdfPCell cell1 = new PdfPCell();
                    Paragraph gesamt = createLeadingParagraph(this.activity.getResources().getString(StringIds.gesamt));
                    resetParagraphStyle(gesamt);
                    cell1.addElement(gesamt);
                    cell1.setBorderWidthTop(1.0f);
                    cell1.setBorderWidthBottom(0);
                    cell1.setBorderWidthLeft(0);
                    cell1.setBorderWidthRight(0);
                    table2.addCell(cell1);

                    for (Assessment Assessment1 : sortedAssessments) {
                        cell1 = new PdfPCell();
                        cell1.setBorderWidthTop(1.0f);
                        cell1.setBorderWidthBottom(0);
                        cell1.setBorderWidthLeft(0);
                        cell1.setBorderWidthRight(0);
                        if (listColorAssessment.containsKey(Assessment1.GetId())) {
                            String color = Assessment1.GetColor();
                            if (!color.startsWith("#")) {
                                color = "#" + color;
                            }
                            Paragraph p1 = new Paragraph();
                            Chunk chunkBullet = new Chunk("I ", createColoredFont(Color.decode(color)));
                            Chunk chunkText = new Chunk("" + listColorAssessment.get(Assessment1.GetId()), createSizedFont(10));
                            p1.add(chunkBullet);
                            p1.add(chunkText);
                            cell1.addElement(p1);
                        }
                        table2.addCell(cell1);
                    }

                    document.add(table2);
                }
            }
        }catch(Exception ex){
            // On failure the stream is closed here; closeDocumentAndStream still runs afterwards,
            // and the file is returned either way.
            ex.printStackTrace();
            logError("Failed writing toc", ex);
            try {
                stream.close();
            }catch(Exception ex1){
                ex1.printStackTrace();
            }
        }

        // Runs after success and after a logged failure alike.
        closeDocumentAndStream(document, stream, "toc", true);

        return new PdfReport(file, PdfReport.ReportSection.VERZEICHNIS);
    }
    /**
     * Adds one object's block as a single-column table kept together on a page. It starts with a
     * "regal: code - title" heading, followed by a two-column details table. The left cell holds
     * fields, comment and reinspection status, and one cell follows per attachment thumbnail.
     * Attachment failures are logged and that attachment is skipped. A file name that is not
     * "<uuid>.<ext>" throws while parsing, outside the try, and the exception leaves this method.
     */
    public static void addInspectionItem(Document document, InspectionItem item, ChecklistActivity activity, ProgressListener progress, boolean showComment, boolean showAttachments) throws DocumentException {
        int count = 1;
        PdfPTable itemTable = new PdfPTable(1);
        itemTable.setWidthPercentage(100);
        // setKeepTogether makes iText move the whole block to the next page rather than split it,
        // where it fits on one page.
        itemTable.setKeepTogether(true);


        Paragraph titel = createLeadingParagraph(null);
        titel.setIndentationLeft(0);
        titel.setSpacingBefore(20);
        titel.setSpacingAfter(5);
        // Leading of 1.8 times the font size gives the heading extra line height.
        titel.setLeading(0, 1.8f);
        Phrase p1 = createTitlePhrase(activity.getResources().getString(StringIds.regal)+": ");
        setPhraseColor(p1, Color.BLACK);
        titel.add(p1);
        // Code and title joined with " - "; when the result is empty, only the label phrase is
        // printed.
        String itemTitel = StringUtils.join(" - ", item.GetCode(), item.GetTitle());
        if(!StringUtils.isEmpty(itemTitel)) {
            Phrase p2 = createTitlePhrase(itemTitel);
            setPhraseColor(p2, Color.BLACK);
            titel.add(p2);
        }

        PdfPCell cell = new PdfPCell();
        cell.setBorder(0);
        cell.addElement(titel);
        itemTable.addCell(cell);


        PdfPTable itemDetails = new PdfPTable(2);
        itemDetails.setWidths(new int[]{50, 50});
        itemDetails.setWidthPercentage(100);

        PdfPCell itemDetailsLeftCell = new PdfPCell();
        itemDetailsLeftCell.setBorder(0);
        // Each static/extra field is one labelled line, and ": " follows the label only when the
        // label is non-empty.
        for(UUID id : item.GetStaticAndExtraFields()){
            LabelValue val = activity.getDatabaseHelper().getLabelValue(id);
            String textRight = StringUtils.formatValue(val, activity);
            if(!StringUtils.isEmpty(textRight)){
                textRight += ": ";
            }
            addIndentedLabelCell(itemDetailsLeftCell, val.GetValue(), textRight, true, 0);
        }

        // The object comment is printed only with showComment and a non-empty comment, under a
        // grey "anmerkung" label.
        if(showComment && !StringUtils.isEmpty(item.GetComment())){
            Paragraph commentParagraph = createLeadingParagraph(null);
            Phrase p = createBodyPhrase(activity.getResources().getString(StringIds.anmerkung)+": ");
            setPhraseColor(p, textGrey);
            commentParagraph.add(p);
            commentParagraph.add(createBodyPhrase(item.GetComment()));
            commentParagraph.setSpacingBefore(baseSpacing);
            itemDetailsLeftCell.addElement(commentParagraph);
        }

        // The reinspection status is printed for every object, as boolean_ja or boolean_nein.
        String necessary = "";
        if(item.IsReinspectionNecessary()){
            necessary = activity.getResources().getString(StringIds.boolean_ja);
        }else{
            necessary = activity.getResources().getString(StringIds.boolean_nein);
        }
        Paragraph reinspectionParagraph = createLeadingParagraph(null);
        Phrase p = createBodyPhrase(activity.getResources().getString(StringIds.nachpruefung_erforderlich)+": ");
        resetPhraseStyle(p);
        reinspectionParagraph.add(p);
        Phrase necessaryPhrase = createBodyPhrase(necessary);
        resetPhraseStyle(necessaryPhrase);
        reinspectionParagraph.add(necessaryPhrase);
        reinspectionParagraph.setSpacingBefore(baseSpacing);
        itemDetailsLeftCell.addElement(reinspectionParagraph);

        itemDetails.addCell(itemDetailsLeftCell);

        // Thumbnails fill the cells after the left cell, two per row.
        if(showAttachments) {
            ArrayList<File> attachments = AttachmentFiles.getAttachmentFiles(item);
            if (attachments.size() > 0) {
                // count tracks the cells in itemDetails: the left cell plus one per attachment
                // actually added.
                count = 1;
                for (File file : attachments) {
                    // Attachments without a database record are skipped without a cell.
                    UUID fileId = UUID.fromString(file.getName().substring(file.getName().lastIndexOf("/") + 1, file.getName().lastIndexOf(".")));
                    FileAttachment photo = activity.getDatabaseHelper().getFileAttachment(fileId);
                    if (photo == null) {
                        continue;
                    }
                    int maxHeight = 170;
                    try {
                        PdfPCell photoCell = new PdfPCell();
                        Image photoImage = null;
                        int maxWidth = 100;
                        // Images and videos use a thumbnail from getThumbnailFile, turned by the
                        // negative of ImageLoader.getRotation and fitted inside 200 by 170 points.
                        // Other types show the fa_file_text_o drawable fitted inside 100 by 100.
                        if (photo.GetMimeType().startsWith("video") || photo.GetMimeType().startsWith("image")) {
                            photoImage = Image.getInstance(getThumbnailFile(file.getPath(), photo.GetMimeType()).getPath());
                            photoImage.setRotationDegrees(-ImageLoader.getRotation(activity, file.getPath()));
                            maxWidth = 200;
                        } else {
                            Bitmap bitmap = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.fa_file_text_o)).getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality value 100 does not change the bytes
                            // produced.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] bytes = stream.toByteArray();
                            photoImage = Image.getInstance(bytes);
                            maxHeight = 100;
                        }
                        photoImage.scaleToFit(maxWidth, maxHeight);
                        photoCell.setBorder(0);
                        photoImage.setAlignment(Element.ALIGN_CENTER);
                        photoCell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        photoCell.setVerticalAlignment(Element.ALIGN_CENTER);
                        photoCell.addElement(photoImage);
                        itemDetails.addCell(photoCell);
                        count++;
                    } catch (UnsatisfiedLinkError ex) {
                        // A failed attachment is skipped before count is raised, so the padding
                        // below stays correct.
                        ex.printStackTrace();
                        logError("Failed writing image " + file, ex);
                        markPhotoError();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logError("Failed writing image " + file, ex);
                        markPhotoError();
                    } catch (Error ex) {
                        ex.printStackTrace();
                        logError("Failed writing image " + file, ex);
                        markCriticalError();
                    }
                }
            }
        }

        // iText leaves out an incomplete last row, so an odd cell count gets a blank cell. For
        // example, two thumbnails make count 3, and a fourth cell completes the second row; one
        // thumbnail makes 2 and needs none.
        if(count % 2 != 0){
            PdfPCell emptyCell = new PdfPCell();
            emptyCell.setBorder(0);
            itemDetails.addCell(emptyCell);
        }
        PdfPCell itemDetailsCell = new PdfPCell();
        itemDetailsCell.setBorder(0);
        itemDetailsCell.addElement(itemDetails);
        itemTable.addCell(itemDetailsCell);

        // The block table is added to the document once both the heading and the details are in
        // place.
        document.add(itemTable);
    }
    /**
     * Opens the content part "<inspection id>_massnahmenplan.pdf", stores its writer in pdfWriter
     * and fills it through addOverview. Returns a one-element list when addOverview reports
     * content, and an empty list when it does not, on error and on cancel. The file is written in
     * every case, and generatePdf deletes it by name.
     */
    public ArrayList<PdfReport> createContent(Inspection inspection, ChecklistActivity activity, ProgressListener progress) {
        ArrayList<PdfReport> reports = new ArrayList<PdfReport>();

        // The report object exists before any writing, so addOverview can record entries in it.
        File outcomingFile = new File(FileStorage.getDirectory(), inspection.GetId()+"_massnahmenplan.pdf");
        PdfReport outcomingReport = new PdfReport(outcomingFile, PdfReport.ReportSection.MASSNAHMENPLAN);

        Document document = new Document(PageSize.A4, 50, 50, 60, 70);
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(outcomingFile);
            // The writer is kept in the field, and the MASSNAHMENPLAN page event is attached
            // before the document opens.
            pdfWriter = PdfWriter.getInstance(document, stream);
            pdfWriter.setPageEvent(AppSettings.getInstance().createPageEvent(inspection, PdfReport.ReportSection.MASSNAHMENPLAN, activity));
            document.open();
            // Progress 15 marks the start of the content; a cancel here closes the document itself
            // and returns before addOverview runs.
            if(progress != null){
                progress.setProgress(15);
                if(CancelCheck.isCancelled(progress)){
                    closeDocumentAndStream(document, stream, "content", true);
                    return new ArrayList<>();
                }
            }
            // Content progress spans 15 to 95, which matches the 95 generatePdf sets after this
            // step.
            if (addOverview(activity, document, inspection, progress, stream, 15, 80, outcomingReport, pdfWriter)) {
                reports.add(outcomingReport);
            }
        } catch (DocumentException ex) {
            ex.printStackTrace();
            logError("Failed writing table", ex);
        } catch (Exception ex) {
            ex.printStackTrace();
            logError("Failed writing table", ex);
        }

        // After a cancel inside addOverview, which already closed them, this call gets the same
        // document and stream a second time.
        closeDocumentAndStream(document, stream, "content", false);

        return reports;
    }
    /**
     * Merges the readable part files in list order into destPdf and stamps a grey 8-point footer
     * on each page. Content (MASSNAHMENPLAN) pages are numbered in Arabic within their own part.
     * All other pages get Roman numerals counted from the first page, out of the cover plus
     * directory page count. Each part's page count is stored on its report through setPage.
     */
    public static void concatenate(List<PdfReport> reports, File destPdf, boolean hasSignature, ChecklistActivity activity) {
        Document document = new Document();
        FileOutputStream stream = null;

        try {
            // LinkedHashMap keeps the reports in list order; a part that fails to open is logged
            // and left out of the map.
            Map<PdfReport, PdfReader> pdfsMap = new LinkedHashMap<PdfReport, PdfReader>();

            for(PdfReport report : reports){
                try {
                    PdfReader reader = new PdfReader(report.getFile().getPath());
                    report.setPage(reader.getNumberOfPages());
                    pdfsMap.put(report, reader);
                }catch(Exception ex){
                    ex.printStackTrace();
                    logError("Failed concat pdf "+report.getFile(), ex);
                }
            }

            // The output stream is opened only after all parts have been read.
            stream = new FileOutputStream(destPdf);

            PdfWriter writer = PdfWriter.getInstance(document, stream);
            document.open();
            PdfContentByte cb = writer.getDirectContent();
            // Font for the footer text, drawn straight onto each page's content.
            BaseFont baseFont = createBaseFont();
            int tocNumber = 0;
            int signatureNumber = 0;
            for(PdfReport report : pdfsMap.keySet()){
                PdfReader reader = pdfsMap.get(report);
                if(report.getSection() == PdfReport.ReportSection.DECKBLATT){
                    tocNumber = reader.getNumberOfPages();
                }
                if(report.getSection() == PdfReport.ReportSection.VERZEICHNIS){
                    signatureNumber = reader.getNumberOfPages();
                }
            }
            // currentPageNumber counts pages across all parts, content pages included.
            int currentPageNumber = 0;
            for(PdfReport report : pdfsMap.keySet()){
                PdfReader reader = pdfsMap.get(report);
                // currentPage is raised before getImportedPage because reader pages are numbered
                // from 1.
                for (int currentPage = 0; currentPage < reader.getNumberOfPages(); ) {
                    currentPageNumber++;
                    document.newPage();
                    currentPage++;
                    PdfImportedPage page = writer.getImportedPage(reader, currentPage);
                    // Each source page is drawn unscaled at the origin of a fresh page of the
                    // default Document size.
                    cb.addTemplate(page, 0, 0);

                    // Content pages show their page within the content part, out of that part's
                    // page count.
                    if(report.getSection() == PdfReport.ReportSection.MASSNAHMENPLAN) {
                        cb.beginText();
                        cb.setFontAndSize(baseFont, 8);
                        cb.setColorFill(Color.gray);
                        Integer from = currentPage;
                        Integer to = reader.getNumberOfPages();
                        String fromString = from + "";
                        String toString = to + "";
                        // The footer is right-aligned at x 543.5, y 20, or 50 points further left
                        // when hasSignature is set.
                        float x =  543.5f;
                        float y =  20;
                        if(hasSignature){
                            x = 493.5f;
                        }
                        // The x position moves left by 0.125 per character of each number; for
                        // example, page 3 of 12 gives 543.5 - 0.125 - 0.25 = 543.125.
                        x -= fromString.length() * 0.125f;
                        x -= toString.length() * 0.125f;
                        String text = activity.getResources().getString(StringIds.seite)+" " + from + " "+activity.getResources().getString(StringIds.von)+" " + to;
                        cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, text, x, y, 0);
                        cb.endText();
                    }else{
                        cb.beginText();
                        cb.setFontAndSize(baseFont, 8);
                        cb.setColorFill(Color.gray);

                        // Roman numbering uses the running page count, so it stays correct because
                        // cover and directory come first in the list.
                        Integer from = currentPageNumber;
                        Integer to = tocNumber+signatureNumber;

                        String toString = RomanNumerals.toRoman(to);
                        String fromString = RomanNumerals.toRoman(from);
                        float x =  543.5f;
                        float y =  20;
                        if(hasSignature){
                            x = 493.5f;
                        }
                        // Same shift per numeral character; for example, page II of V moves x left
                        // by 0.125 + 0.25 = 0.375.
                        x -= toString.length() * 0.125f;
                        x -= fromString.length() * 0.125f;
                        String text = activity.getResources().getString(StringIds.seite)+" " + fromString + " "+activity.getResources().getString(StringIds.von)+" " + toString;
                        cb.showTextAligned(PdfContentByte.ALIGN_RIGHT, text, x, y, 0);
                        cb.endText();
                    }
                }
                // Each reader is closed once its pages are copied.
                reader.close();
            }
            // A failure while closing the writer is ignored, so the stream is still flushed and
            // closed.
            try {
                writer.close();
            }catch(Exception ex){

            }
            stream.flush();
            document.close();
            stream.close();
        } catch (Exception ex) {
            getLogger().error("Cant Concat Files "+ex.toString());
            ex.printStackTrace();
            logError("Failed concat pdf files", ex);
        }finally{
            // Closes the document in case the merge failed before the explicit close above.
            if(document.isOpen()){
                document.close();
            }
        }
        // Runs after success and after a logged failure alike.
        closeDocumentAndStream(document, stream, "concatenated", true);
    }
}
