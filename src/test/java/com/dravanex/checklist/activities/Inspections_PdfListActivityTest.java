package com.dravanex.checklist.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.export.PdfReportHelper;
import app.export.dialog.ExportOptions;
import app.export.dialog.ListDialog;
import app.resources.StringIds;

import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.data.AssessmentList;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionPoint;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.StartUpChecks;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.database.DbTestActivity;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PDF report made through the PDF list's dialogs, for a saved inspection "Lager Nord" with
 * two objects (R1 with the checklist L1 of two answered points and one open point and the
 * checklist L2 of one answered point, R2 without any), a photo on a point and the inspector's
 * signature. The PDF is read back with PDFBox.
 */
@RunWith(RobolectricTestRunner.class)
public class Inspections_PdfListActivityTest {

    private ActivityController<DbTestActivity> dataScreen;
    private ActivityController<Inspections_PdfListActivity> screen;
    private Inspection inspection;

    @Before
    public void setUp() throws Exception {
        dataScreen = Robolectric.buildActivity(DbTestActivity.class).create();
        FileStorage.init(dataScreen.get());
        inspection = saveInspection(dataScreen.get().getDatabaseHelper(), dataScreen.get());
        screen = Robolectric.buildActivity(Inspections_PdfListActivity.class).setup();
    }

    @After
    public void tearDown() {
        ExportOptions.filterBySelection = false;
        ExportOptions.selectInspectionLists = false;
        ExportOptions.reportTaskOption = null;
        ExportOptions.reportOption6 = false;
        ListDialog.selectedIds.clear();
        screen.destroy();
        dataScreen.destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is read with the host's real BitmapFactory
    public void reportHoldsCoverMeasurePlanAndDirectoryAndIsOffered() throws Exception {
        File report = makeReportThroughDialogs();

        String text = pdfText(report);
        assertTrue(text, text.contains("Lager Nord"));
        assertTrue(text, text.contains("R1"));
        assertTrue(text, text.contains("R2"));
        assertTrue(text, text.contains("in Ordnung"));
        assertTrue(text, text.contains("Mangel"));
        // without a filter the open point is printed too
        assertTrue(text, text.contains("Verankerung"));
        // Arabic numbers on the measure plan, Roman ones on cover sheet and directory
        assertTrue(text, text.contains("Seite 1 von"));
        assertTrue(text, text.contains("Seite I von II"));
        // the signature on the cover sheet and the photo in the appendix
        assertEquals(2, imageCount(report));
        assertFalse(PdfReportHelper.isPhotoError());

        // marked exported: the objects carry the report date
        InspectionItem shelf = screen.get().getDatabaseHelper().getInspectionItem(inspection.GetInspectionItems().iterator().next().GetId());
        assertNotNull(shelf.GetReportDate());

        // the success dialog opens the report in a viewer
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());

        // ... or sends it
        screen.get().onReportFinished(inspection);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
    }

    @Test
    public void answeredOnlyOptionLeavesOpenPointsOut() throws Exception {
        // the option "only answered points" ticked in the screen's options dialog
        AlertDialog options = screen.get().showOptionsDialog();
        ListView rows = options.getListView();
        int row = -1;
        String label = screen.get().getString(StringIds.gesetzter_auswahl);
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(String.valueOf(rows.getItemAtPosition(i)))) {
                row = i;
            }
        }
        shadowOf(rows).performItemClick(row);
        assertTrue(ExportOptions.filterBySelection);
        options.dismiss();

        String text = pdfText(makeReportThroughDialogs());
        assertTrue(text, text.contains("Stuetze"));
        assertTrue(text, text.contains("Traeger"));
        assertFalse(text, text.contains("Verankerung"));
    }

    @Test
    public void singleChecklistsChosenInTheSecondDialogAreTheOnlyOnesReported() throws Exception {
        ExportOptions.selectInspectionLists = true;
        AlertDialog items = tapInspection();
        ((CheckBox) items.findViewById(R.id.all_checkbox)).setChecked(true);
        items.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the PDF_INSPECTIONLISTS dialog: R1's two checklists under their object, R2 without any
        AlertDialog lists = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = (ListView) lists.findViewById(R.id.list_view);
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItemAtPosition(i);
            if (row instanceof InspectionList && "Sichtpruefung".equals(((InspectionList) row).GetTitle())) {
                rows.getAdapter().getView(i, null, rows).performClick();
            }
        }
        String text = pdfText(confirmAndWait(lists));
        assertTrue(text, text.contains("Beschriftung"));
        assertFalse(text, text.contains("Stuetze"));
    }

    @Test
    public void trafficLightAnswersCountInTheirOwnColumnsOfTheDirectory() throws Exception {
        // R1's checklist L1 answered green, orange and red from the bundled traffic-light list
        StartUpChecks.importAssessmentLists(dataScreen.get(), null, 0, 100);
        AppDatabaseHelper db = dataScreen.get().getDatabaseHelper();
        AssessmentList lights = db.getAssessmentList(UUID.fromString("defa3ab9-b3f1-4f02-8a54-4a4defd8aa5b"));
        List<Assessment> answers = new ArrayList<>(lights.GetAssessments());
        for (InspectionItem item : db.getInspection(inspection.GetId()).GetInspectionItems()) {
            for (InspectionList list : db.getInspectionListsForItem(item)) {
                if ("L1".equals(list.GetCode())) {
                    for (InspectionPoint point : db.getInspectionList(list.GetId()).GetInspectionSections().iterator().next().GetInspectionPoints()) {
                        point.SetAssessmentId(answers.remove(0).GetId());
                        db.saveInspectionPoint(point, false);
                    }
                }
            }
        }
        String text = pdfText(makeReportThroughDialogs());
        assertTrue(text, text.contains("I 1 I 1 I 1"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoFileWithoutItsRecordKeepsTheNextPointInItsRow() throws Exception {
        // incoming only: the point photos are drawn into the point table; "Stuetze" also has a
        // photo file on disk whose record was never saved
        ExportOptions.reportOption6 = true;
        AppDatabaseHelper db = dataScreen.get().getDatabaseHelper();
        for (InspectionItem item : db.getInspection(inspection.GetId()).GetInspectionItems()) {
            for (InspectionList list : db.getInspectionListsForItem(item)) {
                for (InspectionSection section : db.getInspectionList(list.GetId()).GetInspectionSections()) {
                    for (InspectionPoint point : section.GetInspectionPoints()) {
                        if ("Stuetze".equals(point.GetTitle())) {
                            UUID lost = UUID.randomUUID();
                            point.AddFileAttachment(lost);
                            db.saveInspectionPoint(point, false);
                            writeImage(new File(FileStorage.getAttachmentDir(point), lost + ".jpg"), "jpg");
                        }
                    }
                }
            }
        }
        String text = pdfText(makeReportThroughDialogs());
        assertTrue(text, text.contains("Traeger"));
    }

    /**
     * Picks the inspection, selects all objects in the PDF_INSPECTIONITEMS dialog, confirms and
     * waits for the report task to end with its success dialog.
     */
    private File makeReportThroughDialogs() throws Exception {
        AlertDialog items = tapInspection();
        ((CheckBox) items.findViewById(R.id.all_checkbox)).setChecked(true);
        return confirmAndWait(items);
    }

    /**
     * Taps the inspection's row in the list, which opens the PDF_INSPECTIONITEMS dialog with its
     * objects.
     */
    private AlertDialog tapInspection() throws Exception {
        RecyclerView list = screen.get().getRecyclerView();
        View row = null;
        long end = System.currentTimeMillis() + 15000;
        while (row == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView label = (TextView) list.getChildAt(i).findViewById(R.id.pruefung_label);
                TextView sublabel = (TextView) list.getChildAt(i).findViewById(R.id.pruefung_sublabel);
                if ((label != null && "Lager Nord".equals(label.getText().toString()))
                        || (sublabel != null && "Lager Nord".equals(sublabel.getText().toString()))) {
                    row = list.getChildAt(i);
                }
            }
            Thread.sleep(20);
        }
        assertNotNull("no row for the inspection", row);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Confirms the dialog and waits for the report task to end with its success dialog. */
    private File confirmAndWait(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File report = Inspections_PdfListActivity.getReportFile(inspection);
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && ShadowDialog.getLatestDialog() != dialog && report.exists()) {
                return report;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no report " + report);
    }

    private static int imageCount(File pdf) throws Exception {
        int count = 0;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            for (PDPage page : doc.getPages()) {
                count += imagesIn(page.getResources());
            }
        }
        return count;
    }

    /** Image XObjects of the resources, also inside the imported pages' form XObjects. */
    private static int imagesIn(PDResources resources) throws Exception {
        int count = 0;
        for (COSName name : resources.getXObjectNames()) {
            PDXObject x = resources.getXObject(name);
            if (x instanceof PDImageXObject) {
                count++;
            } else if (x instanceof PDFormXObject && ((PDFormXObject) x).getResources() != null) {
                count += imagesIn(((PDFormXObject) x).getResources());
            }
        }
        return count;
    }

    private static String pdfText(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            return new PDFTextStripper().getText(doc);
        }
    }

    private static Inspection saveInspection(AppDatabaseHelper db, Context context) throws Exception {
        AssessmentList answers = new AssessmentList();
        answers.SetType(2);
        answers.SetDescription("ok / Mangel");
        Assessment ok = answer(answers, "in Ordnung", "#599B0C", 0);
        Assessment defect = answer(answers, "Mangel", "#D7243A", 2);
        ArrayList<AssessmentList> lists = new ArrayList<>();
        lists.add(answers);
        db.saveAssessmentLists(lists);
        db.saveAssessments(new ArrayList<>(answers.GetAssessments()));

        Inspection inspection = new Inspection();
        inspection.SetName("Lager Nord");
        inspection.SetCode("P-1");
        inspection.SetInspectionDateStart(new Date());
        inspection.InitializeDefaultContent(context);
        inspection.Set(Inspection.COL_INSPECTOR, "Erika Pruefer");

        InspectionItem shelf1 = new InspectionItem(inspection);
        shelf1.SetBezeichnung("Regal 1");
        shelf1.SetCode("R1");
        InspectionItem shelf2 = new InspectionItem(inspection);
        shelf2.SetBezeichnung("Regal 2");
        shelf2.SetCode("R2");
        inspection.AddFromXmlCreatedInspectionItem(shelf1);
        inspection.AddFromXmlCreatedInspectionItem(shelf2);

        InspectionList checklist = new InspectionList(shelf1, null);
        checklist.SetTitle("Regalpruefung");
        checklist.SetCode("L1");
        shelf1.AddInspectionList(checklist);
        InspectionSection frame = new InspectionSection(checklist);
        frame.SetTitle("Rahmen");
        frame.SetOrderId(1);
        checklist.AddInspectionSection(frame);
        InspectionPoint upright = point(frame, answers, "Stuetze", 1, ok);
        point(frame, answers, "Traeger", 2, defect).SetMeasure("austauschen");
        point(frame, answers, "Verankerung", 3, null);
        checklist.RefetchAllCachingFieldsTogether();

        InspectionList visual = new InspectionList(shelf1, null);
        visual.SetTitle("Sichtpruefung");
        visual.SetCode("L2");
        shelf1.AddInspectionList(visual);
        InspectionSection signs = new InspectionSection(visual);
        signs.SetTitle("Kennzeichnung");
        signs.SetOrderId(1);
        visual.AddInspectionSection(signs);
        point(signs, answers, "Beschriftung", 1, ok);
        visual.RefetchAllCachingFieldsTogether();

        FileAttachment photo = FileAttachment.GetFrom(new File(UUID.randomUUID() + ".jpg"), "image/jpeg");
        upright.AddFileAttachment(photo.GetId());
        UUID signId = UUID.randomUUID();
        inspection.SetSign(signId);

        db.saveFileAttachment(photo);
        db.saveInspection(inspection);

        // the photo and the drawn signature as the app stores them in the inspection's folder
        writeImage(new File(FileStorage.getAttachmentDir(upright), photo.GetId() + ".jpg"), "jpg");
        writeImage(new File(FileStorage.getInspectionPath(inspection), signId + ".png"), "png");
        assertEquals(1, AttachmentFiles.getAttachmentFiles(upright).size());
        assertTrue(FileStorage.getSignFile(inspection).exists());
        return inspection;
    }

    private static Assessment answer(AssessmentList list, String title, String color, int grade) {
        Assessment a = new Assessment();
        a.SetTitle(title);
        a.SetColor(color);
        a.SetDangermentGrade(grade);
        a.SetAssessmentList(list);
        list.AddAssessment(a);
        return a;
    }

    private static InspectionPoint point(InspectionSection section, AssessmentList list, String title, int order, Assessment answer) {
        InspectionPoint p = new InspectionPoint(section, list.GetId());
        p.SetTitle(title);
        p.SetOrderId(order);
        if (answer != null) {
            p.SetAssessmentId(answer.GetId());
        }
        section.AddInspectionPoint(p);
        return p;
    }

    private static void writeImage(File file, String format) throws Exception {
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 40; y++) {
                image.setRGB(x, y, x < 30 ? 0x336699 : 0xCC9933);
            }
        }
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(image, format, file));
    }
}
