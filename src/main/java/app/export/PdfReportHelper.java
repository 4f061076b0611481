package app.export;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.helper.ExceptionUtils;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.ImageLoader;

import java.awt.Color;

import app.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * Static helpers for building the inspection PDF. The error state is static and shared by every
 * report, so resetErrorState must run before a new export.
 */
public abstract class PdfReportHelper {
    protected static float baseSpacing = 3;
    public static final Color textGrey = Color.decode("#888888");
    public static final Color borderGrey = Color.decode("#C5C5C5");
    public static final Color lightBorderGrey = Color.decode("#D5D5D5");
    public static final Color backgroundGrey = Color.decode("#ECECED");
    /**
     * Accumulates across exports until resetErrorState clears it.
     */
    private static String errorLog = "";

    public static String getErrorLog() {
        return errorLog;
    }

    private static boolean criticalError = false;
    public static boolean isCriticalError() {
        return criticalError;
    }

    private static boolean photoError = false;
    public static boolean isPhotoError() {
        return photoError;
    }

    public static void resetErrorState() {
        errorLog = "";
        photoError = false;
        criticalError = false;
    }

    public static void logError(String message, Throwable e) {
        // Appends one line per failure: the message, the exception text and its stack trace.
        errorLog = errorLog + message + " - " + e.toString() + " - " + ExceptionUtils.getStackTraceString(e) + "\n";
    }

    private static Logger logger;
    protected static Logger getLogger() {
        if(logger == null) {
            // Created on first use and tagged with InspectionPdfBuilder, not this class.
            logger = new Logger(InspectionPdfBuilder.class);
        }
        return logger;
    }
    public static void markPhotoError() {
        photoError = true;
    }
    public static void markCriticalError() {
        criticalError = true;
    }


    /**
     * Every call builds a new Font, so style and size changes made through one paragraph leave
     * other paragraphs unchanged.
     */
    public static Font createDefaultFont() {
        Font font;
        font = new Font(createBaseFont());
        return font;
    }
    public static Paragraph createHeadingParagraph(String text) {
        Paragraph paragraph = new Paragraph(text, PdfReportHelper.createDefaultFont());
        paragraph.getFont().setStyle(Font.NORMAL);
        paragraph.getFont().setSize(19);
        // The leading is 3 pt fixed plus 3 times the font size. At size 19 that is 3 + 57 = 60 pt.
        paragraph.setLeading(3,3);
        return paragraph;
    }
    public static Paragraph createTitleParagraph(String text) {
        Paragraph paragraph = new Paragraph(text, PdfReportHelper.createDefaultFont());
        paragraph.getFont().setStyle(Font.NORMAL);
        paragraph.getFont().setSize(16);

        return paragraph;
    }
    public static Paragraph createSectionParagraph(String text) {
        Paragraph paragraph = new Paragraph(text, PdfReportHelper.createDefaultFont());
        paragraph.getFont().setStyle(Font.NORMAL);
        paragraph.getFont().setSize(14);

        return paragraph;
    }
    public static Paragraph createBodyParagraph(String text) {
        Paragraph paragraph = new Paragraph(text, PdfReportHelper.createDefaultFont());
        paragraph.getFont().setStyle(Font.NORMAL);
        paragraph.getFont().setSize(12);

        return paragraph;
    }
    public static Paragraph createCaptionParagraph(String text) {
        Paragraph paragraph = new Paragraph(text, PdfReportHelper.createDefaultFont());
        paragraph.getFont().setStyle(Font.NORMAL);
        paragraph.getFont().setSize(8);

        return paragraph;
    }
    public static Paragraph createLeadingParagraph(String text) {
        Paragraph paragraph = new Paragraph(text, PdfReportHelper.createDefaultFont());
        paragraph.getFont().setStyle(Font.NORMAL);
        paragraph.getFont().setSize(10);
        // The leading is 1.2 times the font size with no fixed part. That is 12 pt at size 10, and
        // 13.2 pt once callers raise the size to 11.
        paragraph.setLeading(0,1.2f);
        return paragraph;
    }

    public static Phrase createTitlePhrase(String text) {
        Phrase phrase = new Phrase(text, PdfReportHelper.createDefaultFont());
        phrase.getFont().setStyle(Font.NORMAL);
        phrase.getFont().setSize(16);

        return phrase;
    }
    public static Phrase createBodyPhrase(String text) {
        Phrase phrase = new Phrase(text, PdfReportHelper.createDefaultFont());
        phrase.getFont().setStyle(Font.NORMAL);
        phrase.getFont().setSize(10);

        return phrase;
    }

    public static BaseFont createBaseFont() {
        try{
            // IDENTITY_H with embedding on stores the font's glyphs in the PDF, so text is shown
            // with this font regardless of the viewer's fonts.
            return BaseFont.createFont("assets/fonts/Arial.ttf", BaseFont.IDENTITY_H, true);
        }
        catch (DocumentException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        // Reached only when the font asset cannot be read. The error is printed but not logged.
        return null;
    }

    /**
     * These helpers change the given object in place and return it, so calls can be chained.
     */
    public static Phrase makeItalic(Phrase phr) {
        phr.getFont().setStyle(Font.ITALIC);
        return phr;
    }

    public static Paragraph alignCenter(Paragraph par) {
        par.setAlignment(Element.ALIGN_CENTER);
        return par;
    }
    public static Paragraph alignRight(Paragraph par) {
        par.setAlignment(Element.ALIGN_RIGHT);
        return par;
    }

    /**
     * Empty text adds nothing. The size 11 set afterwards replaces the 10 from
     * createLeadingParagraph, and the spacing is baseSpacing / 3 = 1 pt.
     */
    public static void addRightAlignedCell(PdfPCell cell, String text) {
        if(StringUtils.isEmpty(text))
            return;
        Paragraph p = PdfReportHelper.createLeadingParagraph(text);
        alignRight(p);
        p.getFont().setSize(11);
        p.setSpacingAfter(baseSpacing / 3);
        cell.addElement(p);

    }
    public static void addRightAlignedPrefixedCell(PdfPCell cell, String text, String prefix) {
        if(StringUtils.isEmpty(text))
            return;
        // The prefix is joined without a separator; callers include any space they need.
        Paragraph p = PdfReportHelper.createLeadingParagraph(prefix + text);
        alignRight(p);
        p.getFont().setSize(11);
        p.setSpacingAfter(baseSpacing / 3);
        cell.addElement(p);
    }
    public static void addTextCell(PdfPCell cell, String text) {
        if(StringUtils.isEmpty(text))
            return;
        Paragraph p = PdfReportHelper.createLeadingParagraph(text);
        p.setSpacingAfter(baseSpacing / 3);
        p.getFont().setSize(11);
        cell.addElement(p);
    }
    public static void addPrefixedTextCell(PdfPCell cell, String text, String prefix) {
        if(StringUtils.isEmpty(text))
            return;
        Paragraph p = PdfReportHelper.createLeadingParagraph(prefix + text);
        p.setSpacingAfter(baseSpacing / 3);
        p.getFont().setSize(11);
        cell.addElement(p);
    }

    /**
     * With skipEmptyStrings false, the grey label is printed even when the text is empty. The
     * indent is in points.
     */
    public static void addIndentedLabelCell(PdfPCell cell, String text, String label, boolean skipEmptyStrings, int indent) {
        if(skipEmptyStrings && StringUtils.isEmpty(text))
            return;
        Paragraph p = PdfReportHelper.createLeadingParagraph("");
        Phrase labelPhrase = PdfReportHelper.createBodyPhrase(label);
        PdfReportHelper.setPhraseColor(labelPhrase, textGrey);
        p.add(labelPhrase);
        p.add(PdfReportHelper.createBodyPhrase(text));
        p.setIndentationLeft(indent);
        p.setSpacingAfter(0);
        try {
            cell.addElement(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Phrase setPhraseColor(Phrase phrase, Color color) {
        phrase.getFont().setColor(color);
        return phrase;
    }
    public static Paragraph setParagraphColor(Paragraph paragraph, Color color) {
        paragraph.getFont().setColor(color);
        return paragraph;
    }
    public static Font createColoredFont(Color color) {
        Font font = PdfReportHelper.createDefaultFont();
        font.setColor(color);
        return font;
    }
    public static Font createSizedFont(int size) {
        Font font = PdfReportHelper.createDefaultFont();
        font.setSize(size);
        return font;
    }
    public static Phrase resetPhraseStyle(Phrase phrase) {
        phrase.getFont().setStyle(Font.NORMAL);
        return phrase;
    }
    public static Paragraph resetParagraphStyle(Paragraph paragraph) {
        paragraph.getFont().setStyle(Font.NORMAL);
        return paragraph;
    }

    /**
     * The document is closed before the stream because closing it writes the rest of the PDF into
     * that stream. Each close has its own try, so a failed document close still closes the stream.
     * With reportError false, failures are swallowed without logging.
     */
    public static void closeDocumentAndStream(Document doc, FileOutputStream fos, String type, boolean reportError) {
        try{
            if(doc != null && doc.isOpen())
                doc.close();
        }
        catch(Exception e) {
            if(reportError) {
                e.printStackTrace();
                PdfReportHelper.logError("Failed closing " + type + " document", e);
            }
        }
        if(fos != null) {
            try{
                fos.flush();
                fos.close();
            }
            catch(Exception e) {
                if(reportError) {
                    e.printStackTrace();
                    PdfReportHelper.logError("Failed closing " + type + " fileoutputstream", e);
                }
            }
        }
    }


    /**
     * Returns the source file itself when it does not exist, and null when no bitmap can be made
     * (decode failure, or a mime type that is neither image nor video). Otherwise it returns a
     * copy in the temp directory.
     */
    public static File getThumbnailFile(String sourceFilePath, String mimeType) {
        File sourceFile = new File(sourceFilePath);
        // The cache key is only the file name, so two sources with the same name in different
        // folders share one temp file.
        File scaledFile = new File(FileStorage.getTempDirectory(), new File(sourceFilePath).getName());
        Bitmap thumbnail;
        if(!sourceFile.exists()) {
            getLogger().info("SourceFile doesnt exist! " + sourceFile);
            return sourceFile;
        }

        // Reuse an already written copy
        if(scaledFile.exists() && scaledFile.length() > 0)
            return scaledFile;


        if(mimeType.startsWith("image")) {
            try {
                thumbnail = BitmapFactory.decodeFile(sourceFilePath);
            } catch (Exception e) {
                thumbnail = null;
            }
        }
        else if(mimeType.startsWith("video")) {
            try {
                thumbnail = ThumbnailUtils.createVideoThumbnail(new File(sourceFilePath).getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
            } catch (Exception e) {
                thumbnail = null;
            }
        }
        else {
            thumbnail = null;
        }

        if(thumbnail == null) {
            return null;
        }
        else {
            return saveScaledBitmap(sourceFilePath, thumbnail, mimeType);
        }
    }

    public static File saveScaledBitmap(String sourceFilePath, Bitmap source, String mimeType) {
        File scaledFile;
        File srcFile;
        Bitmap thumbnailResized;

        srcFile = new File(sourceFilePath);
        scaledFile = new File(FileStorage.getTempDirectory(), new File(sourceFilePath).getName());

        // Larger bitmaps are downscaled by a larger factor
        int scale;
        // The scale is chosen from the larger side. 4032x3024 exceeds 4000, gives 8 and becomes
        // 504x378; 1200x900 gives 2 and becomes 600x450.
        if (source.getWidth() > 5000 || source.getHeight() > 5000)
            scale = 10;
        else if (source.getWidth() > 4000 || source.getHeight() > 4000)
            scale = 8;
        else if (source.getWidth() > 3000 || source.getHeight() > 3000)
            scale = 6;
        else if (source.getWidth() > 1500 || source.getHeight() > 1500)
            scale = 3;
        else if (source.getWidth() > 1000 || source.getHeight() > 1000)
            scale = 2;
        else
            scale = 1;

        // Images up to 1000 px on both sides are copied byte for byte. A video cannot be copied as
        // a picture, so its frame is always encoded, even at scale 1.
        if (scale <= 1 && !mimeType.startsWith("video")) {
            FileStorage.copy(srcFile, scaledFile);
        }
        else {
            // Integer division truncates, e.g. 1001/2 = 500. Passing false scales without
            // filtering.
            thumbnailResized = Bitmap.createScaledBitmap(source, source.getWidth() / scale, source.getHeight() / scale, false);
            FileOutputStream os = null;

            try {
                os = new FileOutputStream(scaledFile);

                // The format follows the source extension. PNG stays PNG (the quality value has no
                // effect for PNG), and everything else, video frames included, is written as JPEG
                // at 85 under the source's own file name.
                if(sourceFilePath.toLowerCase().endsWith("png")) {
                    thumbnailResized.compress(Bitmap.CompressFormat.PNG, 85, os);
                }
                else if(sourceFilePath.toLowerCase().endsWith("jpg") || sourceFilePath.toLowerCase().endsWith("jpeg")) {
                    thumbnailResized.compress(Bitmap.CompressFormat.JPEG, 85, os);
                }
                else {
                    thumbnailResized.compress(Bitmap.CompressFormat.JPEG, 85, os);
                }

                os.flush();
                os.close();
            }
            catch (FileNotFoundException e) {
                if(os != null)
                {
                    try {
                        os.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
            catch (IOException e) {
                if(os != null)
                {
                    try {
                        os.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                }
                e.printStackTrace();
            }
        }

        // The temp path is returned even when writing failed and the file is empty or missing.
        return scaledFile;
    }

    /**
     * Each attachment adds five cells in a fixed order: two spacers, the image cell, a spacer and
     * the assessment colour cell. In a five-column table every attachment fills one row.
     */
    public static void addPhotoGrid(IFileAttachmentable owner, final PdfPTable table, Boolean zweispaltig, final boolean refersToPicture, final ArrayList<AttachableFile> returnAttachablePictureList, final ChecklistActivity activity) {

        ArrayList<File> files = AttachmentFiles.getAttachmentFiles(owner);
        if (files.size() > 0) {
            try {
                for(final java.io.File source : files) {

                    // Attachment files are named after their attachment id
                    String name = source.getName().substring(source.getName().lastIndexOf("/") + 1, source.getName().lastIndexOf("."));
                    // A file name that is not a UUID throws here. This is outside the per-file
                    // try, so the outer catch ends the loop and the remaining files are not drawn.
                    java.util.UUID att = java.util.UUID.fromString(name);
                    FileAttachment attachment = activity.getDatabaseHelper().getFileAttachment(att);
                    if(attachment == null)
                        continue;

                    PdfPCell greyCell = new PdfPCell();
                    greyCell.setPaddingBottom(10);
                    greyCell.setBorderWidthLeft(0);
                    greyCell.setBorderWidthBottom(0);
                    greyCell.setBorderWidthTop(0);
                    greyCell.setBorderColor(borderGrey);
                    table.addCell(greyCell);


                    PdfPCell greyCell2 = new PdfPCell();
                    greyCell2.setBorderColor(borderGrey);
                    greyCell2.setPaddingBottom(10);
                    greyCell2.setBorderWidthBottom(0);
                    greyCell2.setBorderWidthTop(0);
                    greyCell2.setBorderWidthLeft(0);
                    table.addCell(greyCell2);

                    PdfPCell cell = new PdfPCell();
                    cell.setPaddingBottom(10);

                    cell.setBorderWidthTop(0);
                    cell.setBorderColor(borderGrey);

                    cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                    cell.setVerticalAlignment(Element.ALIGN_CENTER);
                    cell.setPaddingTop(10);
                    cell.setPaddingBottom(5f);
                    cell.setPaddingLeft(10);
                    cell.setPaddingRight(10);
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setBorderWidth(0);





                    try {

                        getLogger().info("MimeType: " + attachment.GetMimeType());
                        Image image = null;

                        int boxWidth;
                        int boxHeight;

                        // Only an explicit false gives the 200x170 box. Null and true both give
                        // 100x100.
                        if (zweispaltig != null && !zweispaltig) {
                            boxWidth = 200;
                            boxHeight = 170;
                        } else {
                            boxWidth = 100;
                            boxHeight = 100;
                        }

                        if(attachment.GetMimeType().startsWith("video") || attachment.GetMimeType().startsWith("image")) {
                            File tempImage = getThumbnailFile(source.getPath(), attachment.GetMimeType());
                            if (tempImage == null) {
                                getLogger().info("GetTempCopyFile is NULL!");
                                getLogger().info("Source " + source.getPath());
                                getLogger().info("FileAttachment " + attachment.toString());
                            }

                            image = Image.getInstance(tempImage.getPath());

                            // Rotation is read from the original file, because a re-encoded
                            // thumbnail does not keep the source's metadata.
                            int rotation = ImageLoader.getRotation(activity, source.getPath());
                            image.setRotationDegrees(-rotation);

                        }
                        else {
                            // Attachments that are neither image nor video show a generic file
                            // icon. They always use a 100x100 box, whatever the column setting.
                            Bitmap bm = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.fa_file_text_o)).getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            image = Image.getInstance(byteArray);
                            boxWidth = 100;
                            boxHeight = 100;
                        }


                        image.scaleToFit(boxWidth,boxHeight);
                        image.setAlignment(Element.ALIGN_CENTER);
                        cell.addElement(image);

                        if(refersToPicture) {

                            // The caption number is the list size after this add, so numbering
                            // continues across calls that share the list. With 3 entries already
                            // present, this file is captioned 4.
                            AttachableFile attachable = new AttachableFile(source.getPath()).setAttachment(owner);
                            returnAttachablePictureList.add(attachable);
                        }

                        if (refersToPicture) {
                            if(attachment.GetMimeType().startsWith("video")) {
                                Paragraph videoCaption = PdfReportHelper.createLeadingParagraph(activity.getResources().getString(R.string.video) + " " + (returnAttachablePictureList.size()) + " / " + attachment.GetExtension());
                                PdfReportHelper.alignCenter(videoCaption);
                                cell.addElement(videoCaption);

                            }
                            else if(attachment.GetMimeType().startsWith("image")) {
                                Paragraph imageCaption = PdfReportHelper.createLeadingParagraph(activity.getResources().getString(R.string.foto) + " " + (returnAttachablePictureList.size()) + " / " + attachment.GetExtension());
                                PdfReportHelper.alignCenter(imageCaption);
                                cell.addElement(imageCaption);
                            }
                            else {
                                Paragraph fileCaption = PdfReportHelper.createLeadingParagraph(activity.getResources().getString(R.string.datei) + " " + (returnAttachablePictureList.size()) + " / " + attachment.GetExtension());
                                PdfReportHelper.alignCenter(fileCaption);
                                cell.addElement(fileCaption);
                            }
                        }
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markPhotoError();
                    } catch (Exception e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markPhotoError();
                    } catch (Error e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markCriticalError();
                    }
                    table.addCell(cell);

                    PdfPCell greyCell5 = new PdfPCell();
                    greyCell5.setPaddingBottom(10);
                    greyCell5.setBorderWidthRight(0);
                    greyCell5.setBorderWidthTop(0);
                    greyCell5.setBorderWidthBottom(0);
                    greyCell5.setBorderColor(borderGrey);
                    table.addCell(greyCell5);

                    // The owner must be an InspectionPoint. Any other owner throws here after the
                    // image cells are added, and the outer catch stops the loop.
                    InspectionPoint point = (InspectionPoint) owner;

                    PdfPCell colorCell = new PdfPCell();
                    colorCell.setPaddingBottom(10);
                    colorCell.setBorderWidthRight(0);
                    colorCell.setBorderWidthLeft(0);
                    colorCell.setBorderWidthTop(0);
                    colorCell.setBorderWidthBottom(0);
                    colorCell.setBorderColor(borderGrey);
                    if(point.GetAssessmentId() != null) {

                        Assessment assessment = activity.getDatabaseHelper().getAssessment(point.GetAssessmentId());
                        if(assessment != null) {
                            // The stored colour may come with or without a leading '#', and both
                            // forms decode.
                            String hex = assessment.GetColor();
                            if(!hex.startsWith("#"))
                                hex = "#" + hex;
                            colorCell.setBackgroundColor(Color.decode(hex));
                        }
                    }

                    table.addCell(colorCell);


                }
            }catch (Exception e) {
                e.printStackTrace();
                PdfReportHelper.logError("Failed writing photos " + owner, e);
                PdfReportHelper.markPhotoError();
            }
        }


    }

    /**
     * Only a text line listing the files is added to the cell. Each counted file is still appended
     * to the shared list, so later attachment pages include it.
     */
    public static void addAttachmentSummary(IFileAttachmentable owner, PdfPCell table, final ArrayList<AttachableFile> returnAttachablePictureList, final ChecklistActivity activity) {

        ArrayList<File> files = AttachmentFiles.getAttachmentFiles(owner);

        if (files.size() > 0) {
            String summaryText = "";
            try {
                for(final java.io.File source : files) {

                    try {
                        String name = source.getName().substring(source.getName().lastIndexOf("/") + 1, source.getName().lastIndexOf("."));
                        java.util.UUID att = java.util.UUID.fromString(name);

                        FileAttachment attachment = activity.getDatabaseHelper().getFileAttachment(att);
                        if(attachment == null)
                            continue;

                        Image image = null;

                        if(attachment.GetMimeType().startsWith("video") || attachment.GetMimeType().startsWith("image")) {
                            File tempImage = getThumbnailFile(source.getPath(), attachment.GetMimeType());
                            image = Image.getInstance(tempImage.getPath());

                            int rotation = ImageLoader.getRotation(activity, source.getPath());
                            image.setRotationDegrees(-rotation);

                        }
                        else {
                            Bitmap bm = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.fa_file_text_o)).getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            image = Image.getInstance(byteArray);
                        }

                        int boxWidth;
                        int boxHeight;

                        boxWidth = 100;
                        boxHeight = 100;

                        image.scaleToFit(boxWidth,boxHeight);
                        image.setAlignment(Element.ALIGN_CENTER);

                        AttachableFile attachable = new AttachableFile(source.getPath()).setAttachment(owner);
                        // The number is taken from the shared list after the add, matching the
                        // numbering used in addPhotoGrid for the same list.
                        returnAttachablePictureList.add(attachable);

                        if(attachment.GetMimeType().startsWith("video")) {
                            summaryText = StringUtils.join(", ", new String[] { summaryText, activity.getResources().getString(R.string.video) + " " + (returnAttachablePictureList.size()) });
                        }
                        else if(attachment.GetMimeType().startsWith("image")) {
                            summaryText = StringUtils.join(", ", new String[] { summaryText, activity.getResources().getString(R.string.foto) + " " + (returnAttachablePictureList.size()) });
                        }
                        else {
                            summaryText = StringUtils.join(", ", new String[] { summaryText, activity.getResources().getString(R.string.datei) + " " + (returnAttachablePictureList.size()) });
                        }
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markPhotoError();
                    } catch (Exception e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markPhotoError();
                    } catch (Error e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markCriticalError();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
                PdfReportHelper.logError("Failed writing photos " + owner, e);
                PdfReportHelper.markPhotoError();
            }


            if(!StringUtils.isEmpty(summaryText)) {
                // A trailing separator is dropped before printing.
                if(summaryText.endsWith(", "))
                    summaryText = summaryText.substring(0, summaryText.length() - 2);

                Paragraph paragraph = new Paragraph();
                Phrase labelPhrase = PdfReportHelper.createBodyPhrase(activity.getResources().getString(R.string.anhang_fotos) + ": ");
                PdfReportHelper.setPhraseColor(labelPhrase, textGrey);
                paragraph.add(labelPhrase);
                paragraph.add(PdfReportHelper.createBodyPhrase(summaryText));
                table.addElement(paragraph);
            }
        }
    }
    /**
     * Lays out all collected attachments in a two-column, full-width table and adds it to the
     * document once, after the loop. Only DocumentException from adding the table is caught here;
     * per-file failures are handled inside the loop.
     */
    public static void addAttachmentPages(ArrayList<AttachableFile> attachables, final Document document, final ChecklistActivity activity) {

        if (attachables.size() > 0) {
            try {

                PdfPTable table = new PdfPTable(2);
                table.setWidths(new int[]{50, 50});
                table.setWidthPercentage(100);


                int counter = 0;
                for(final AttachableFile source : attachables) {

                    try {
                        PdfPCell cell = new PdfPCell();
                        String name = source.getName().substring(source.getName().lastIndexOf("/") + 1, source.getName().lastIndexOf("."));
                        java.util.UUID att = java.util.UUID.fromString(name);

                        FileAttachment attachment = activity.getDatabaseHelper().getFileAttachment(att);
                        if(attachment == null)
                            continue;

                        String labelText = "";

                        // The label walks point, section, list, item. Any failed lookup leaves the
                        // label empty and the picture is still printed, e.g. "A1 - Main // L2 -
                        // Roof" when all are found.
                        if(source.getAttachment() != null && source.getAttachment() instanceof InspectionPoint) {
                            try {
                                InspectionPoint point = activity.getDatabaseHelper().getInspectionPoint(source.getAttachment().GetId());
                                InspectionSection section = activity.getDatabaseHelper().getInspectionSection(point.GetParentId());
                                InspectionList list = activity.getDatabaseHelper().getInspectionList(section.GetParentId());
                                InspectionItem item = activity.getDatabaseHelper().getInspectionItem(list.GetParentId());

                                String gebaeudeText = null;

                                // Only the first field is used
                                for (UUID fieldId : item.GetStaticAndExtraFields())
                                {
                                    LabelValue lv = activity.getDatabaseHelper().getLabelValue(fieldId);
                                    if(lv != null)
                                        gebaeudeText = lv.GetValue();

                                    break;
                                }



                                labelText = StringUtils.join(" // ", new String[] {
                                        StringUtils.join(" - ", new String[] {
                                                item.GetCode(),
                                                gebaeudeText
                                        }),
                                        StringUtils.join(" - ", new String[] {
                                                list.GetCode(),
                                                list.GetSubtitle(activity)
                                        })
                                });
                            }
                            catch(Exception e) {
                                e.printStackTrace();
                            }
                        }

                        getLogger().info("MimeType: " + attachment.GetMimeType());

                        Image image = null;

                        if(attachment.GetMimeType().startsWith("video") || attachment.GetMimeType().startsWith("image")) {
                            File tempImage = getThumbnailFile(source.getPath(), attachment.GetMimeType());
                            image = Image.getInstance(tempImage.getPath());
                            // Media are fitted into 200x170, and the file icon into 100x100 below.
                            image.scaleToFit(200,170);

                            int rotation = ImageLoader.getRotation(activity, source.getPath());
                            image.setRotationDegrees(-rotation);

                        }
                        else {
                            Bitmap bm = ((BitmapDrawable)activity.getResources().getDrawable(R.drawable.fa_file_text_o)).getBitmap();
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bm.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            image = Image.getInstance(byteArray);
                            image.scaleToFit(100,100);

                        }

                        image.setAlignment(Element.ALIGN_CENTER);

                        cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                        cell.setVerticalAlignment(Element.ALIGN_CENTER);
                        cell.setPadding(7);

                        cell.addElement(image);
                        cell.setBorder(Rectangle.NO_BORDER);
                        cell.setBorderWidth(0);

                        // The counter only increases for files that reach this point. Skipped or
                        // failed files do not use up a number, so captions run 1..n over the
                        // pictures shown.
                        counter++;
                        if(attachment.GetMimeType().startsWith("video")) {
                            Paragraph videoCaption = PdfReportHelper.createBodyParagraph(activity.getResources().getString(R.string.video) + " " + (counter) + " / " + attachment.GetExtension());
                            PdfReportHelper.alignCenter(videoCaption);
                            cell.addElement(videoCaption);

                        }
                        else if(attachment.GetMimeType().startsWith("image")) {
                            Paragraph imageCaption = PdfReportHelper.createBodyParagraph(activity.getResources().getString(R.string.foto) + " " + (counter) + " / " + attachment.GetExtension());
                            PdfReportHelper.alignCenter(imageCaption);
                            cell.addElement(imageCaption);
                        }
                        else {
                            Paragraph fileCaption = PdfReportHelper.createBodyParagraph(activity.getResources().getString(R.string.datei) + " " + (counter) + " / " + attachment.GetExtension());
                            PdfReportHelper.alignCenter(fileCaption);
                            cell.addElement(fileCaption);
                        }

                        if(!StringUtils.isEmpty(labelText)) {
                            Paragraph textCaption = PdfReportHelper.createLeadingParagraph(labelText);
                            PdfReportHelper.setParagraphColor(textCaption, borderGrey);
                            PdfReportHelper.alignCenter(textCaption);
                            cell.addElement(textCaption);
                        }
                        table.addCell(cell);
                    } catch (UnsatisfiedLinkError e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markPhotoError();
                    } catch (Exception e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markPhotoError();
                    } catch (Error e) {
                        e.printStackTrace();
                        PdfReportHelper.logError("Failed writing image " + source, e);
                        PdfReportHelper.markCriticalError();
                    }
                }

                // Fill the last row of the two-column table
                if(counter % 2 != 0) {
                    PdfPCell cell = new PdfPCell();
                    cell.setBorder(Rectangle.NO_BORDER);
                    cell.setBorderWidth(0);
                    table.addCell(cell);
                }

                document.add(table);


            }catch (DocumentException e) {
                e.printStackTrace();
                PdfReportHelper.logError("Failed writing photos ", e);
                PdfReportHelper.markPhotoError();
            }


        }

    }
}
