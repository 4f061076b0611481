/*
 * Page event that draws a header and a footer onto each finished page of an inspection PDF. For
 * the DECKBLATT section, onEndPage first draws a three-column header holding the customer logo, a
 * caption and the contractor logo. For every section it then draws a footer table with a gray
 * caption, the report date, up to three lines of contractor company and inspection name, and the
 * contractor logo when one loads. Logos are found through AttachmentFiles and the activity's
 * database helper. Image failures are logged and flagged through PdfReportHelper rather than
 * thrown.
 */
package app.export;

import app.resources.StringIds;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPRow;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfWriter;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.AttachmentFiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.UUID;

public class PdfHeaderFooter extends PdfPageEventHelper {
    protected Inspection inspection;
    /**
     * Only DECKBLATT adds the header table; every other section gets the footer alone.
     */
    protected PdfReport.ReportSection section;
    private Logger logger;
    /**
     * Provides the database helper for logo lookups and the string resources for captions.
     */
    protected ChecklistActivity activity;

    public PdfHeaderFooter(Inspection inspection, PdfReport.ReportSection section, ChecklistActivity activity){
        this.inspection = inspection;
        this.section = section;
        this.activity = activity;
    }

    /**
     * Created lazily on first use and then reused by every later call on this handler.
     */
    protected Logger getLogger(){
        if (this.logger == null){
            this.logger = new Logger(PdfHeaderFooter.class);
        }
        return this.logger;
    }

    /**
     * Nothing is drawn when a page starts; all content is placed in onEndPage.
     */
    @Override
    public void onStartPage(PdfWriter writer, Document document) {
    }

    /**
     * Draws straight onto writer.getDirectContent, outside the document flow, so both tables sit
     * in the page margins and do not move the body content.
     */
    @Override
    public void onEndPage(PdfWriter writer, Document document) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            Rectangle rect = document.getPageSize();

            if (this.section == PdfReport.ReportSection.DECKBLATT) {
                // Relative widths give the caption column 40 percent of the header and each logo
                // column 30 percent.
                int[] cellWidthsFileSerialNumber = new int[]{30, 40, 30};
                PdfPTable tableFileSerialNumber = new PdfPTable(3);
                tableFileSerialNumber.setWidths(cellWidthsFileSerialNumber);

                // A newline plus a space in 5-point font gives the placeholder cell a small,
                // nonzero height.
                Phrase customerEmptyLogo = new Phrase("\n ");
                customerEmptyLogo.getFont().setSize(5);

                // Empty placeholder cell, used wherever a logo is missing
                PdfPCell logoCustomer = new PdfPCell(customerEmptyLogo);

                logoCustomer.setBorder(PdfPCell.NO_BORDER);

                // A null or missing customer logo file falls back to the placeholder. Every path
                // below adds exactly one cell, so the three header cells always complete one row.
                File logoFile = AttachmentFiles.getLogoFile(this.inspection.GetCustomer(), this.activity.getDatabaseHelper());
                if (logoFile != null && logoFile.exists()) {
                    try {
                        // The file name without its extension must be a UUID. The substring starts
                        // after the last slash (getName has none, so at index 0) and ends at the
                        // last dot. A name with no dot, or one not in UUID form, throws, and the
                        // Exception catch then adds the placeholder.
                        UUID id = UUID.fromString(logoFile.getName().substring(logoFile.getName().lastIndexOf("/") + 1, logoFile.getName().lastIndexOf(".")));
                        FileAttachment attachment = this.activity.getDatabaseHelper().getFileAttachment(id);
                        // A logo file with no matching attachment record gets the placeholder,
                        // because the thumbnail lookup needs the record's MIME type.
                        if (attachment == null){
                            tableFileSerialNumber.addCell(logoCustomer);
                        } else {
                            File thumbnail = PdfReportHelper.getThumbnailFile(logoFile.getPath(), attachment.GetMimeType());
                            Image pictureImage = Image.getInstance(thumbnail.getPath());
                            // scaleToFit keeps the aspect ratio within 120 by 75 points. For
                            // example, a 600 by 300 image is scaled by min(0.2, 0.25) = 0.2 to 120
                            // by 60.
                            pictureImage.scaleToFit(120, 75);
                            PdfPCell customerLogoCell;
                            // The logo is loaded for every page but shown only on page 1. Later
                            // pages get an empty cell in the same column, so the header layout
                            // stays the same.
                            if (writer.getPageNumber() == 1) {
                                customerLogoCell = new PdfPCell(pictureImage);

                            } else {
                                customerLogoCell = new PdfPCell();
                            }
                            customerLogoCell.setBorder(PdfPCell.NO_BORDER);
                            customerLogoCell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
                            customerLogoCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                            tableFileSerialNumber.addCell(customerLogoCell);
                        }
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        tableFileSerialNumber.addCell(logoCustomer);
                        PdfReportHelper.logError("Invalid file format error for customer logo", e);
                        PdfReportHelper.markPhotoError();
                    } catch (Exception e) {
                        e.printStackTrace();
                        tableFileSerialNumber.addCell(logoCustomer);
                        PdfReportHelper.logError("Invalid file format exception for customer logo", e);
                        PdfReportHelper.markPhotoError();
                    } catch (Error e) {
                        e.printStackTrace();
                        tableFileSerialNumber.addCell(logoCustomer);
                        PdfReportHelper.logError("Invalid file format error for customer logo", e);
                        PdfReportHelper.markCriticalError();
                    }
                } else {
                    tableFileSerialNumber.addCell(logoCustomer);
                }

                Paragraph caption = null;
                // The pruefprotokoll heading appears only on page 1; other pages get an empty
                // middle cell.
                if (writer.getPageNumber() == 1) {
                    caption = PdfReportHelper.createHeadingParagraph(this.activity.getResources().getString(StringIds.pruefprotokoll));
                    caption.setLeading(0, 1.5f);
                }

                PdfPCell cellFileSerialNumber2 = null;
                if (caption != null) {
                    cellFileSerialNumber2 = new PdfPCell(caption);
                    cellFileSerialNumber2.setLeading(0, 1.5f);
                } else {
                    cellFileSerialNumber2 = new PdfPCell();
                }
                cellFileSerialNumber2.setBorder(PdfPCell.NO_BORDER);
                cellFileSerialNumber2.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
                cellFileSerialNumber2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);

                tableFileSerialNumber.addCell(cellFileSerialNumber2);

                // Same lookup for the contractor logo, aligned right. When it is missing or fails,
                // the customer placeholder cell is reused.
                logoFile = AttachmentFiles.getLogoFile(this.inspection.GetContractor(), this.activity.getDatabaseHelper());
                if (logoFile != null && logoFile.exists()) {
                    try {
                        UUID id = UUID.fromString(logoFile.getName().substring(logoFile.getName().lastIndexOf("/") + 1, logoFile.getName().lastIndexOf(".")));
                        FileAttachment attachment = this.activity.getDatabaseHelper().getFileAttachment(id);

                        if(attachment == null){
                            tableFileSerialNumber.addCell(logoCustomer);
                        } else {
                            File thumbnail = PdfReportHelper.getThumbnailFile(logoFile.getPath(), attachment.GetMimeType());
                            Image pictureImage = Image.getInstance(thumbnail.getPath());
                            pictureImage.scaleToFit(120, 75);
                            PdfPCell contractorLogoCell;
                            if (writer.getPageNumber() == 1) {
                                contractorLogoCell = new PdfPCell(pictureImage);
                            } else {
                                contractorLogoCell = new PdfPCell();
                            }
                            contractorLogoCell.setBorder(PdfPCell.NO_BORDER);
                            contractorLogoCell.setVerticalAlignment(PdfPCell.ALIGN_CENTER);
                            contractorLogoCell.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
                            tableFileSerialNumber.addCell(contractorLogoCell);
                        }
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        tableFileSerialNumber.addCell(logoCustomer);
                        PdfReportHelper.logError("Invalid file format error for contractor logo", e);
                        PdfReportHelper.markPhotoError();
                    } catch (Exception e) {
                        e.printStackTrace();
                        tableFileSerialNumber.addCell(logoCustomer);
                        PdfReportHelper.logError("Invalid file format exception for contractor logo", e);
                        PdfReportHelper.markPhotoError();
                    } catch (Error e) {
                        e.printStackTrace();
                        tableFileSerialNumber.addCell(logoCustomer);
                        PdfReportHelper.logError("Invalid file format error for contractor logo", e);
                        PdfReportHelper.markCriticalError();
                    }
                } else {
                    tableFileSerialNumber.addCell(logoCustomer);
                }

                // The total width must be set before getTotalHeight and writeSelectedRows, because
                // row heights depend on it. The table spans the page width between the side
                // margins.
                tableFileSerialNumber.setTotalWidth(rect.getWidth() - document.leftMargin() - document.rightMargin());
                // The y value is the table's top edge: page height minus the top margin plus the
                // table height. This puts the table's bottom on the top margin line, so the header
                // fills the margin above the body. Rows 0 to -1 select all rows.
                tableFileSerialNumber.writeSelectedRows(0, -1, document.leftMargin(), rect.getHeight() - document.topMargin() + tableFileSerialNumber.getTotalHeight(), writer.getDirectContent());

                for (PdfPRow rowc : (ArrayList<PdfPRow>) tableFileSerialNumber.getRows()) {
                    PdfPCell[] cellsc = rowc.getCells();
                    for (PdfPCell rowCell : cellsc) {
                        rowCell.setBorder(Rectangle.NO_BORDER);
                    }
                }
            }

            // Default footer layout: caption, date and name columns at relative widths 40/20/40.
            // It is used whenever the contractor logo is missing or fails to load.
            int[] cellWidths = new int[]{40, 20, 40};
            Image pictureImage = null;
            int currentNumberOfColumns = 3;

            // The contractor logo is looked up again for the footer, independently of the header,
            // and scaled to fit within 40 by 40 points.
            File logoFile = AttachmentFiles.getLogoFile(this.inspection.GetContractor(), this.activity.getDatabaseHelper());

            if(logoFile != null && logoFile.exists()) {
                try {
                    UUID id = UUID.fromString(logoFile.getName().substring(logoFile.getName().lastIndexOf("/") + 1, logoFile.getName().lastIndexOf(".")));
                    FileAttachment attachment = this.activity.getDatabaseHelper().getFileAttachment(id);

                    if (attachment != null) {
                        File thumbnail = PdfReportHelper.getThumbnailFile(logoFile.getPath(), attachment.GetMimeType());
                        pictureImage = Image.getInstance(thumbnail.getPath());
                        pictureImage.scaleToFit(40, 40);
                        // A loaded contractor logo gets a fourth column in the footer
                        currentNumberOfColumns = 4;
                        cellWidths = new int[]{40, 20, 30, 10};
                    }
                } catch (UnsatisfiedLinkError e) {
                    e.printStackTrace();
                    PdfReportHelper.logError("Invalid file format error for contractor logo", e);
                    PdfReportHelper.markPhotoError();
                } catch (Exception e) {
                    e.printStackTrace();
                    PdfReportHelper.logError("Invalid file format exception for contractor logo", e);
                    PdfReportHelper.markPhotoError();
                } catch (Error e) {
                    e.printStackTrace();
                    PdfReportHelper.logError("Invalid file format error for contractor logo", e);
                    PdfReportHelper.markCriticalError();
                }
            }

            PdfPTable table = new PdfPTable(currentNumberOfColumns);

            // The widths array length has to equal the column count, which is why both are changed
            // together above.
            table.setWidths(cellWidths);

            PdfPCell cell1 = new PdfPCell();
            cell1.setBorder(Rectangle.NO_BORDER);
            cell1.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
            cell1.setVerticalAlignment(PdfPCell.ALIGN_CENTER);

            PdfPCell cell2 = new PdfPCell();
            cell2.setBorder(Rectangle.NO_BORDER);
            cell2.setHorizontalAlignment(PdfPCell.ALIGN_CENTER);
            cell2.setVerticalAlignment(PdfPCell.ALIGN_CENTER);

            PdfPCell cell3 = new PdfPCell();
            cell3.setBorder(Rectangle.NO_BORDER);
            cell3.setHorizontalAlignment(PdfPCell.ALIGN_RIGHT);
            cell3.setVerticalAlignment(PdfPCell.ALIGN_CENTER);

            Paragraph paragraph = PdfReportHelper.createCaptionParagraph(this.activity.getResources().getString(StringIds.pdf_erstellt_mit));
            PdfReportHelper.setParagraphColor(paragraph, java.awt.Color.gray);
            cell1.addElement(paragraph);

            // With no report date the middle cell stays empty, but it is still added, so the row
            // keeps its column positions.
            if (this.inspection.GetReportDate() != null) {
                paragraph = PdfReportHelper.createCaptionParagraph(format.format(this.inspection.GetReportDate()));
                PdfReportHelper.alignCenter(paragraph);
                PdfReportHelper.setParagraphColor(paragraph, java.awt.Color.gray);
                cell2.addElement(paragraph);
            }

            // Builds the right-hand lines from the company and the inspection name, split at about
            // 35 characters, giving at most three lines. A company longer than 35 characters takes
            // two lines, and the name is then cut to a single line of 34 characters plus "...".
            // Otherwise the company takes one line and the name may take two.
            ArrayList<String> contractorStrings = new ArrayList<>();
            String contractorV1Addr = StringUtils.normalize(this.inspection.GetContractor().GetCompany());
            String inspectionV2Addr = StringUtils.normalize(this.inspection.GetName());
            if (!StringUtils.isEmpty(contractorV1Addr) && contractorV1Addr.length() > 35) {
                // Above 70 characters, the second line is characters 35 to 68 plus "..."; from 36
                // to 70 characters it is the whole rest. For example, a 50-character company gives
                // lines of 35 and 15 characters, and an 80-character one gives 35, then 34 plus
                // "...".
                if (contractorV1Addr.length() > 70) {
                    contractorStrings.add(contractorV1Addr.substring(0, 35));
                    contractorStrings.add(contractorV1Addr.substring(35, 69) + "...");
                } else {
                    contractorStrings.add(contractorV1Addr.substring(0, 35));
                    contractorStrings.add(contractorV1Addr.substring(35));
                }

                if (!StringUtils.isEmpty(inspectionV2Addr)) {
                    if (inspectionV2Addr.length() > 35) {
                        contractorStrings.add(inspectionV2Addr.substring(0, 34) + "...");
                    } else{
                        contractorStrings.add(inspectionV2Addr);
                    }
                }
            } else if (!StringUtils.isEmpty(contractorV1Addr)) {
                contractorStrings.add(contractorV1Addr);
                if (!StringUtils.isEmpty(inspectionV2Addr)) {
                    if (inspectionV2Addr.length() > 35) {
                        if (inspectionV2Addr.length() > 70) {
                            contractorStrings.add(inspectionV2Addr.substring(0, 35));
                            contractorStrings.add(inspectionV2Addr.substring(35, 69) + "...");
                        } else {
                            contractorStrings.add(inspectionV2Addr.substring(0, 35));
                            contractorStrings.add(inspectionV2Addr.substring(35));
                        }
                    } else {
                        contractorStrings.add(inspectionV2Addr);
                    }
                }
            } else {
                // With no company at all, the name alone fills up to two lines.
                if (!StringUtils.isEmpty(inspectionV2Addr)) {
                    if (inspectionV2Addr.length() > 35) {
                        if (inspectionV2Addr.length() > 70) {
                            contractorStrings.add(inspectionV2Addr.substring(0, 35));
                            contractorStrings.add(inspectionV2Addr.substring(35, 69) + "...");
                        } else {
                            contractorStrings.add(inspectionV2Addr.substring(0, 35));
                            contractorStrings.add(inspectionV2Addr.substring(35));
                        }
                    } else {
                        contractorStrings.add(inspectionV2Addr);
                    }
                }
            }

            // Empty strings are skipped. Each line is kept together and drawn with leading of 1.1
            // times the font size.
            for (String s : contractorStrings) {
                if (!StringUtils.isEmpty(s)) {
                    paragraph = PdfReportHelper.createCaptionParagraph(StringUtils.normalize(s));
                    PdfReportHelper.alignRight(paragraph);
                    PdfReportHelper.setParagraphColor(paragraph, java.awt.Color.gray);
                    paragraph.setKeepTogether(true);
                    paragraph.setLeading(0, 1.1f);
                    cell3.addElement(paragraph);
                }
            }

            // Cells are added left to right; when the logo cell is present, it fills the fourth
            // column after the name lines.
            table.addCell(cell1);
            table.addCell(cell2);
            table.addCell(cell3);

            getLogger().debug("Image: " + pictureImage);

            if (pictureImage != null) {
                PdfPCell logoCell = new PdfPCell(pictureImage);
                logoCell.setPaddingLeft(5);
                logoCell.setPaddingTop(5);
                logoCell.setBorder(Rectangle.NO_BORDER);
                logoCell.setHorizontalAlignment(PdfPCell.ALIGN_LEFT);
                logoCell.setVerticalAlignment(PdfPCell.ALIGN_TOP);
                table.addCell(logoCell);
            }

            table.setTotalWidth(rect.getWidth() - document.leftMargin() - document.rightMargin());
            // Here y is the table's top edge, set to the bottom margin, so the footer hangs in the
            // margin below the body.
            table.writeSelectedRows(0, -1, document.leftMargin(), document.bottomMargin(), writer.getDirectContent());
        } catch(Exception e){
            getLogger().error("PDF Creation Error " + e.toString());
            e.printStackTrace();
            PdfReportHelper.logError("Failed writing header footer", e);
        }
    }
}
